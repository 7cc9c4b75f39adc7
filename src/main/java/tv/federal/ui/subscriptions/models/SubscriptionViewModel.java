package tv.federal.ui.subscriptions.models;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import tv.federal.data.responses.Subscription;
import tv.federal.data.responses.SubscriptionChannel;

/**
 * One row of the subscriptions list, built from the server's subscription: its name, description,
 * price, the icons of its channels, its store product, and whether it is subscribed.
 */
public class SubscriptionViewModel {
    @Getter private final String productId;
    @Getter private final String name;
    @Getter private final String desc;
    @Getter private final int price;
    /**
     * Filled in the constructor; stays empty when the subscription has no channel list.
     */
    @Getter private final List<SubscriptionChannelViewModel> channels = new ArrayList<>();
    /** Whether the app store reports the subscription's product bought. */
    @Getter private final boolean subscribed;

    public SubscriptionViewModel(Subscription subscription, boolean subscribed) {
        this.subscribed = subscribed;
        productId = subscription.getProductID();
        name = subscription.getTitle();
        desc = subscription.getDesc();
        // The server's cost as an int; no currency or unit is attached here.
        price = subscription.getCost();
        if (subscription.getChannels() != null) {
            for (SubscriptionChannel channel : subscription.getChannels()) {
                // Only each channel's logo preview is kept.
                channels.add(new SubscriptionChannelViewModel(channel.getLogoPreview()));
            }
        }
    }
}
