/*
 * Shows a vertical list of subscription cards. Each card has the name, the description, the
 * formatted price, a grid of channel icons, and either a subscribe button or a success label.
 * update replaces the whole list, and each bind rebuilds the icon grid from scratch because
 * holders are recycled. Button taps go to the listener held by the base adapter, together with the
 * holder's adapter position.
 */
package tv.federal.ui.subscriptions.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import tv.federal.online.R;
import tv.federal.ui.base.adapters.BaseAdapter;
import tv.federal.ui.subscriptions.models.SubscriptionChannelViewModel;
import tv.federal.ui.subscriptions.models.SubscriptionViewModel;
import tv.federal.utils.Utils;

public class SubscriptionsRVAdapter extends BaseAdapter<SubscriptionsRVAdapter.SubscriptionViewHolder> {

    /**
     * Icons per table row, so 12 channels give rows of 5, 5 and 2.
     */
    private static final int CHANNELS_PER_ROW = 5;

    private List<SubscriptionViewModel> subscriptionViewModels;

    public SubscriptionsRVAdapter() {
        subscriptionViewModels = new ArrayList<>();
    }

    @NonNull
    @Override
    public SubscriptionViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int pos) {
        // The view is inflated with attachToRoot false because the RecyclerView attaches holder
        // views itself.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.rv_subscription_item, viewGroup, false);
        return new SubscriptionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SubscriptionViewHolder vh, int pos) {
        SubscriptionViewModel model = subscriptionViewModels.get(pos);
        vh.bind(model);
    }

    @Override
    public int getItemCount() {
        return subscriptionViewModels.size();
    }

    public void update(List<SubscriptionViewModel> subscriptionViewModels) {
        // The copy means later changes to the caller's list don't reach the adapter between
        // notifications; the full refresh then rebinds every visible card.
        this.subscriptionViewModels = new ArrayList<>(subscriptionViewModels);
        notifyDataSetChanged();
    }

    class SubscriptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tvName;
        private TextView tvDesc;
        private TextView tvPrice;
        private TableLayout tlChannels;
        private Button btnSubscribe;
        private TextView tvSubscriptionSuccess;
        /**
         * Field initializers run after super(view), so itemView is already set here; 48dp on a
         * 2.0-density screen gives 96px.
         */
        private final int iconSize = (int) Utils.convertDpToPx(itemView.getContext(), 48);

        public SubscriptionViewHolder(View view) {
            super(view);
            this.tvName = view.findViewById(R.id.tv_name);
            this.tvDesc = view.findViewById(R.id.tv_desc);
            this.tvPrice = view.findViewById(R.id.tv_price);
            this.tlChannels = view.findViewById(R.id.table_channels);
            this.tlChannels.setShrinkAllColumns(true); // auto resize
            this.btnSubscribe = view.findViewById(R.id.btn_subscribe);
            // The holder listens only to the subscribe button, so every forwarded click comes from
            // it.
            btnSubscribe.setOnClickListener(this);
            this.tvSubscriptionSuccess = view.findViewById(R.id.tv_subscription_success);
        }

        public void bind(SubscriptionViewModel model) {
            tvName.setText(model.getName());
            tvDesc.setText(model.getDesc());
            tvPrice.setText(itemView.getContext().getString(R.string.fragment_subscriptions_price, model.getPrice()));
            // A recycled holder still holds the previous card's icons, which would otherwise pile
            // up under the new ones.
            tlChannels.removeAllViews();
            TableRow row = null;
            for (SubscriptionChannelViewModel channel : model.getChannels()) {
                // A new row starts for the first channel and whenever the current row already
                // holds CHANNELS_PER_ROW icons.
                if (row == null || row.getChildCount() == CHANNELS_PER_ROW) {
                    row = new TableRow(itemView.getContext());
                    tlChannels.addView(row);
                }
                ImageView ivIcon = new ImageView(itemView.getContext());
                ivIcon.setLayoutParams(new TableRow.LayoutParams(iconSize, iconSize));
                // The load runs asynchronously into this newly created view.
                Glide.with(ivIcon).load(channel.getIcon()).into(ivIcon);
                row.addView(ivIcon);
            }
            // Exactly one of the button and the success label is visible, so a subscribed card
            // offers no second purchase.
            btnSubscribe.setVisibility(model.isSubscribed() ? View.GONE : View.VISIBLE);
            tvSubscriptionSuccess.setVisibility(model.isSubscribed() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // The position can be RecyclerView.NO_POSITION (-1) while the layout changes; the
                // presenter ignores positions outside its rows.
                mOnItemClickListener.onClick(v, getAdapterPosition());
            }
        }
    }
}
