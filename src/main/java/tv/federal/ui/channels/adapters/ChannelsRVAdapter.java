/*
 * RecyclerView adapter for a mixed grid of channel logos and ad banners. Each element's type
 * ordinal becomes the view type. That ordinal then selects a logo holder or a banner holder, which
 * is AdMob or Yandex according to the provider fixed at construction. Logo clicks are forwarded
 * with their adapter position to the listener held by the base adapter. Banner holders request an
 * ad on bind until their SDK reports one loaded.
 */
package tv.federal.ui.channels.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

import java.util.List;

import tv.federal.data.models.ChannelListItem;
import tv.federal.domain.entities.AdsType;
import tv.federal.domain.entities.IChannel;
import tv.federal.online.R;
import tv.federal.ui.base.adapters.BaseAdapter;

public class ChannelsRVAdapter extends BaseAdapter {
    /**
     * Chosen once per adapter, so every banner row in the list uses the same ad network.
     */
    private final AdsType adsType;
    /**
     * Raw list that must hold ChannelListItem elements, and channel-type elements must also be
     * IChannel; it is replaced wholesale by update.
     */
    private List items;

    public ChannelsRVAdapter(AdsType adsType) {
        this.adsType = adsType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View itemView;
        // Inverts getItemViewType, e.g. ordinal 1 maps back to the second constant of
        // ChannelListItem.Type.
        switch (ChannelListItem.Type.values()[type]) {
            case channel:
                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rv_channel_item, viewGroup, false);
                return new ChannelViewHolder(itemView);
            case ad_banner:
                switch (adsType) {
                    case admob:
                        itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rv_admob_banner_item, viewGroup, false);
                        return new AdmobAdsBannerViewHolder(itemView);
                    case yandex:
                        itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rv_yandex_banner_item, viewGroup, false);
                        return new YandexAdsBannerViewHolder(itemView);
                }
        }
        // Reached for a banner when the provider is neither admob nor yandex, because the inner
        // switch then has no return.
        throw new IllegalArgumentException();
    }

    @Override
    public int getItemViewType(int position) {
        // Using the enum ordinal keeps view types in the range 0 to values().length - 1, which
        // onCreateViewHolder indexes directly.
        return ((ChannelListItem) items.get(position)).getItemType().ordinal();
    }

    @Override
    public int getItemCount() {
        // Before the first update the list is null, and the grid shows nothing.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        switch (((ChannelListItem) items.get(position)).getItemType()) {
            case channel:
                ((ChannelViewHolder) viewHolder).bind((IChannel) items.get(position));
                break;
            case ad_banner:
                // The holder type is checked rather than the provider, so whichever banner holder
                // was created gets its own bind.
                if (viewHolder instanceof AdmobAdsBannerViewHolder) {
                    ((AdmobAdsBannerViewHolder) viewHolder).bind();
                } else if (viewHolder instanceof YandexAdsBannerViewHolder) {
                    ((YandexAdsBannerViewHolder) viewHolder).bind();
                }
                break;
        }
    }

    public void update(List items) {
        // Keeps the caller's list reference, and notifyDataSetChanged rebinds all rows since no
        // diff is computed.
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Used by the fragment's span lookup to size each position.
     */
    public ChannelListItem getItem(int position) {
        return (ChannelListItem) items.get(position);
    }

    class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView ivLogo;

        ChannelViewHolder(View itemView) {
            super(itemView);
            ivLogo = itemView.findViewById(R.id.iv_logo);
            // Only the logo view receives clicks, so the reported view id is iv_logo.
            ivLogo.setOnClickListener(this);
        }

        private void bind(IChannel channel) {
            ivLogo.setContentDescription(channel.getName());
            Glide.with(ivLogo).load(channel.getLogo()).into(ivLogo);
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // The position is read at click time, so it reflects any updates since the row was
                // bound.
                mOnItemClickListener.onClick(v, getAdapterPosition());
            }
        }
    }

    //region /* Ads holders */

    static class AdmobAdsBannerViewHolder extends RecyclerView.ViewHolder {
        private final AdView adView;
        /**
         * Set only by the ad listener; while false, every rebind of this holder issues a new ad
         * request.
         */
        private boolean isLoaded = false;

        AdmobAdsBannerViewHolder(@NonNull View itemView) {
            super(itemView);
            adView = itemView.findViewById(R.id.adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    isLoaded = true;
                }
            });
        }

        private void bind() {
            // Once an ad has loaded, recycled rebinds reuse the shown banner instead of requesting
            // another.
            if (!isLoaded) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }
    }

    static class YandexAdsBannerViewHolder extends RecyclerView.ViewHolder {
        private final BannerAdView adView;
        private boolean isLoaded = false;

        YandexAdsBannerViewHolder(@NonNull View itemView) {
            super(itemView);
            adView = itemView.findViewById(R.id.adView);
            // The unit id and size are set once in the constructor, before any loadAd call from
            // bind.
            adView.setAdUnitId(itemView.getContext().getString(R.string.yandex_banner_id));
            // Sticky banner sized for a width of 300 in the current context.
            adView.setAdSize(BannerAdSize.stickySize(itemView.getContext(), 300));
            adView.setBannerAdEventListener(new BannerAdEventListener() {
                @Override
                public void onAdLoaded() {
                    // Only success is recorded; a failed load leaves the flag false, so the next
                    // bind retries.
                    isLoaded = true;
                }

                @Override
                public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {

                }

                @Override
                public void onAdClicked() {

                }

                @Override
                public void onLeftApplication() {

                }

                @Override
                public void onReturnedToApplication() {

                }

                @Override
                public void onImpression(@Nullable ImpressionData impressionData) {

                }
            });
        }

        private void bind() {
            if (!isLoaded) {
                com.yandex.mobile.ads.common.AdRequest adRequest = new com.yandex.mobile.ads.common.AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }
    }
    //endregion
}
