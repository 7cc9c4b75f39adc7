/*
 * Describes the ad banner entry in the channel list; its span size and span position come from
 * integer resources read through Utils.getInteger on each call.
 */
package tv.federal.data.models;

import tv.federal.online.R;
import tv.federal.utils.Utils;

/**
 * Model class for ad banner for channel list
 */
public class AdBannerModel implements ChannelListItem {

    @Override
    public Type getItemType() {
        return Type.ad_banner;
    }

    @Override
    public int getSpanSize() {
        return Utils.getInteger(R.integer.channels_banner_span_size);
    }

    public int getSpanPosition() {
        return Utils.getInteger(R.integer.channels_banner_span_position);
    }
}
