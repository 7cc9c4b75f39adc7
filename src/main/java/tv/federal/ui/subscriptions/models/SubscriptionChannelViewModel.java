package tv.federal.ui.subscriptions.models;

import lombok.Getter;

public class SubscriptionChannelViewModel {
    /**
     * Lombok generates getIcon() from this annotation; no setter is generated.
     */
    @Getter private String icon;
}
