// A minimal VPAID 2.0 ad for the stand-in: it reports AdLoaded on initAd, AdStarted and
// AdImpression on startAd, and AdStopped on stopAd.
(function () {
    var callbacks = {};
    function fire(name) { (callbacks[name] || []).forEach(function (cb) { cb(); }); }
    window.getVPAIDAd = function () {
        return {
            handshakeVersion: function () { return "2.0"; },
            initAd: function () { fire("AdLoaded"); },
            startAd: function () { fire("AdStarted"); fire("AdImpression"); },
            stopAd: function () { fire("AdStopped"); },
            skipAd: function () { fire("AdSkipped"); },
            pauseAd: function () { fire("AdPaused"); },
            resumeAd: function () { fire("AdPlaying"); },
            resizeAd: function () {},
            getAdVolume: function () { return 1; },
            getAdRemainingTime: function () { return 15; },
            getAdExpanded: function () { return false; },
            subscribe: function (cb, name) { (callbacks[name] = callbacks[name] || []).push(cb); },
            unsubscribe: function (cb, name) { callbacks[name] = []; }
        };
    };
})();
