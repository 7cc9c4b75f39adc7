package tv.federal.data.models;

/**
 * Interface class for channel list items
 */
public interface ChannelListItem {

    /**
     * Lets one list hold both channels and ad banners.
     */
    enum Type {
        channel, ad_banner
    }

    Type getItemType();

    int getSpanSize();

}
