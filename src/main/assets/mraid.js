// MRAID 2.0 bridge for ads shown in the ad SDK's MraidView: the SDK sets the state, sizes and
// positions through the mraid.set* / fire* calls below; the ad's requests go back to the SDK as
// mraid://<command>?... navigations.
(function () {
    var state = "loading", placementType = "inline", viewable = false;
    var maxSize = {width: 0, height: 0}, screenSize = {width: 0, height: 0};
    var expandProperties = {width: 0, height: 0, useCustomClose: false, isModal: true};
    var currentPosition = {x: 0, y: 0, width: 0, height: 0};
    var defaultPosition = {x: 0, y: 0, width: 0, height: 0};
    var listeners = {}, supportedFeatures = [];

    function fire(event, args) {
        (listeners[event] || []).slice().forEach(function (listener) {
            listener.apply(null, args || []);
        });
    }

    function call(command, params) {
        var query = Object.keys(params || {}).map(function (key) {
            return encodeURIComponent(key) + "=" + encodeURIComponent(params[key]);
        }).join("&");
        window.location = "mraid://" + command + (query ? "?" + query : "");
    }

    window.mraid = {
        getVersion: function () { return "2.0"; },
        getState: function () { return state; },
        getPlacementType: function () { return placementType; },
        isViewable: function () { return viewable; },
        getMaxSize: function () { return maxSize; },
        getScreenSize: function () { return screenSize; },
        getCurrentPosition: function () { return currentPosition; },
        getDefaultPosition: function () { return defaultPosition; },
        getExpandProperties: function () { return expandProperties; },
        setExpandProperties: function (properties) {
            for (var key in properties) expandProperties[key] = properties[key];
        },
        supports: function (feature) { return supportedFeatures.indexOf(feature) >= 0; },
        addEventListener: function (event, listener) {
            (listeners[event] = listeners[event] || []).push(listener);
        },
        removeEventListener: function (event, listener) {
            listeners[event] = (listeners[event] || []).filter(function (l) {
                return listener && l !== listener;
            });
        },
        open: function (url) { call("open", {url: url}); },
        close: function () { call("close"); },
        expand: function () { call("expand"); },
        playVideo: function (url) { call("playVideo", {url: url}); },
        setOrientationProperties: function () { call("setOrientationProperties"); },
        createCalendarEvent: function () { call("createCalendarEvent"); },

        // Called by the SDK
        fireStateChangeEvent: function (newState) {
            state = newState;
            fire("stateChange", [newState]);
        },
        fireReadyEvent: function () { fire("ready"); },
        fireViewableChangeEvent: function (isViewable) {
            viewable = isViewable;
            fire("viewableChange", [isViewable]);
        },
        setPlacementType: function (type) { placementType = type; },
        setSupportedFeatures: function (features) { supportedFeatures = features; },
        setMaxSize: function (width, height) { maxSize = {width: width, height: height}; },
        setScreenSize: function (width, height) { screenSize = {width: width, height: height}; },
        setExpandSize: function (width, height) {
            expandProperties.width = width;
            expandProperties.height = height;
        },
        setCurrentPosition: function (x, y, width, height) {
            currentPosition = {x: x, y: y, width: width, height: height};
            fire("sizeChange", [width, height]);
        },
        setDefaultPosition: function (x, y, width, height) {
            defaultPosition = {x: x, y: y, width: width, height: height};
        }
    };
})();
