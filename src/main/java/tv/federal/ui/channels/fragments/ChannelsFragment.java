/*
 * Channel grid screen with category chips, driven by a Moxy presenter. Arguments set by
 * newInstance feed both the presenter factory and the adapter, whose ad provider is read from the
 * channel settings. The presenter pushes channel lists, category chips, the selected category,
 * label text and player launches through the view methods. Logo taps and chip changes go back to
 * the presenter.
 */
package tv.federal.ui.channels.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.List;

import moxy.presenter.InjectPresenter;
import moxy.presenter.ProvidePresenter;

import tv.federal.data.models.CategoryModel;
import tv.federal.data.models.CategoryModelIcon;
import tv.federal.data.models.CategoryModelText;
import tv.federal.data.responses.Channels;
import tv.federal.data.responses.Stats;
import tv.federal.domain.entities.AdsType;
import tv.federal.online.R;
import tv.federal.ui.base.adapters.BaseAdapter;
import tv.federal.ui.base.fragments.BaseFragment;
import tv.federal.ui.channels.adapters.ChannelsRVAdapter;
import tv.federal.ui.channels.presenters.ChannelsPresenter;
import tv.federal.ui.channels.views.ChannelsView;
import tv.federal.ui.player.activities.PlayerContainerActivity;
import tv.federal.utils.Utils;

public class ChannelsFragment extends BaseFragment implements ChannelsView, BaseAdapter.OnItemClickListener, ChipGroup.OnCheckedChangeListener {
    public static final String TAG = "ChannelsFragment";

    @InjectPresenter
    ChannelsPresenter presenter;
    private ChannelsRVAdapter adapter;
    private ChipGroup cgCategories;
    private TextView tvLabel;

    @ProvidePresenter
    ChannelsPresenter providePresenter() {
        // The argument keys must match those written in newInstance; the channel id passed here
        // selects the channel to open.
        return new ChannelsPresenter(
                getArguments().getParcelable("key_channels"), getArguments().getInt("key_channel_id_to_open")
        );
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Channels channels = getArguments().getParcelable("key_channels");
        // The adapter exists from onCreate, before onCreateView wires it to the RecyclerView and
        // the span lookup.
        adapter = new ChannelsRVAdapter(channels.getSettings().getAd().getProvider());
        adapter.setOnItemClickListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_channels, container, false);
        RecyclerView rvChannels = v.findViewById(R.id.rv_channels);

        final int numberOfColumns = getResources().getInteger(R.integer.channels_banner_span_size);
        GridLayoutManager grid = new GridLayoutManager(getContext(), numberOfColumns);
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Banners fill a whole row while channels take one cell, e.g. with 3 columns a
                // banner spans 3 and three logos share a row.
                switch (adapter.getItem(position).getItemType()) {
                    case ad_banner:
                        return numberOfColumns;
                    case channel:
                    default:
                        return 1;
                }
            }
        });
        rvChannels.setLayoutManager(grid);
        rvChannels.setAdapter(adapter);
        rvChannels.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Every side of every item gets 8dp, so neighbouring items end up 16dp apart and
                // the grid edges 8dp.
                int padding = (int) Utils.convertDpToPx(view.getContext(), 8);
                outRect.set(padding, padding, padding, padding);
            }
        });

        cgCategories = v.findViewById(R.id.cg_categories);
        // Chip checks arrive in onCheckedChanged, which forwards the checked id to the presenter.
        cgCategories.setOnCheckedChangeListener(this);

        tvLabel = v.findViewById(R.id.tv_label);

        return v;
    }

    //region /* tv.federal.ui.channels.views.ChannelsView */
    @Override
    public void onShowChannels(List list) {
        adapter.update(list);
    }

    @Override
    public void setLabelTextVisibility(boolean isVisible) {
        if (isVisible) {
            tvLabel.setVisibility(View.VISIBLE);
        } else {
            tvLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void setLabelText(String text) {
        tvLabel.setText(text);
    }

    @Override
    public void startPlayer(List channels, int startPosition, Stats stats, AdsType adsType, boolean showFirstChannelAd, String firstChannelPreRollTag, ArrayList firstChannelMidRollTags) {
        // The list is copied into a new ArrayList before it is passed to the player activity.
        PlayerContainerActivity.Companion.startPlayer(requireContext(), new ArrayList<>(channels), startPosition, stats, adsType, showFirstChannelAd, firstChannelPreRollTag, firstChannelMidRollTags);
    }

    @Override
    public void showCategories(List categories) {

        // Chips are only added once the view has been created and the chip group found.
        if (cgCategories != null) {
            for (CategoryModel category : (List<CategoryModel>) categories) {
                Chip chip = (Chip) LayoutInflater.from(requireContext()).inflate(R.layout.chip_category, cgCategories, false);
                // The chip id equals the category id, so the checkedId in onCheckedChanged is the
                // category id the presenter expects.
                chip.setId(category.getId());

                if (category instanceof CategoryModelIcon) {
                    chip.setChipIcon(ContextCompat.getDrawable(requireContext(), ((CategoryModelIcon) category).getIcon()));
                    // Icon chips get 4dp side padding and no text padding, so only the icon takes
                    // up room.
                    chip.setChipStartPadding(Utils.convertDpToPx(requireContext(), 4));
                    chip.setChipEndPadding(Utils.convertDpToPx(requireContext(), 4));
                    chip.setTextStartPadding(0);
                    chip.setTextEndPadding(0);
                } else if (category instanceof CategoryModelText) {
                    chip.setText(((CategoryModelText) category).getNameText());
                }
                cgCategories.addView(chip);
            }
        }
    }

    @Override
    public void selectCategory(int categoryId) {
        // The listener is detached for the programmatic check so the presenter is not called back
        // by its own selection, then reattached.
        cgCategories.setOnCheckedChangeListener(null);
        cgCategories.check(categoryId);
        cgCategories.setOnCheckedChangeListener(this);
    }
    //endregion

    //region /* tv.federal.ui.base.adapters.BaseAdapter.OnItemClickListener */
    @Override
    public void onClick(View view, int position) {
        // Only logo clicks are routed; the position is the adapter position given by the view
        // holder.
        switch (view.getId()) {
            case R.id.iv_logo:
                presenter.onChannelClick(position);
                break;
        }
    }
    //endregion

    //region /* OnCheckedChangeListener */
    @Override
    public void onCheckedChanged(ChipGroup group, int checkedId) {
        presenter.provideCategoryChanged(checkedId);
    }
    //endregion

    //region /* FACTORY */
    public static ChannelsFragment newInstance(@NonNull Channels channels, int channelIdToOpen) {
        ChannelsFragment fragment = new ChannelsFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_channels", channels);
        // Both keys are read again in providePresenter and onCreate, so they must stay in step
        // with those calls.
        args.putInt("key_channel_id_to_open", channelIdToOpen);
        fragment.setArguments(args);
        return fragment;
    }
    //endregion

}
