/*
 * Shows a TV schedule screen with a row of day-of-week chips, a row of category chips, and a
 * six-column grid of channels and telecast rows driven by ProgramPresenter. The presenter is built
 * from the Channels parcel stored in the fragment arguments, so instances must come from
 * newInstance. Chip selections go to the presenter through onCheckedChanged, and the presenter
 * pushes state back through the ProgramView methods. When those methods check a chip from code,
 * they detach the listener first so the presenter is not told about its own change. The adapter is
 * created once per fragment, and the layout manager is created in onAttach, before onCreateView
 * uses it.
 */
package tv.federal.ui.program.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

import moxy.presenter.InjectPresenter;

import tv.federal.data.models.CategoryModel;
import tv.federal.data.models.CategoryModelIcon;
import tv.federal.data.models.CategoryModelText;
import tv.federal.data.responses.Channels;
import tv.federal.data.responses.Stats;
import tv.federal.domain.entities.AdsType;
import tv.federal.online.R;
import tv.federal.ui.base.fragments.BaseFragment;
import tv.federal.ui.player.activities.PlayerContainerActivity;
import tv.federal.ui.program.adapters.ProgramTelecastRVAdapter;
import tv.federal.ui.program.presenters.ProgramPresenter;
import tv.federal.ui.program.views.ProgramView;
import tv.federal.utils.Utils;

public class ProgramFragment extends BaseFragment implements ProgramView, ChipGroup.OnCheckedChangeListener {

    public static final String TAG = ProgramFragment.class.getSimpleName();
    /**
     * Each lambda reads presenter only when a click happens, so the field just has to be injected
     * before the first click, not when the adapter is built.
     */
    private final ProgramTelecastRVAdapter telecastRVAdapter =
        new ProgramTelecastRVAdapter(
            i -> this.presenter.provideChannelClick(i),
            i -> this.presenter.provideTelecastItemClick(i),
            i -> this.presenter.provideBroadcastClick(i)
        );

    @InjectPresenter
    ProgramPresenter presenter;
    /**
     * The generated binder calls this factory. getArguments() returns null unless the fragment was
     * made through newInstance, and the call would then fail on the null Bundle.
     */
    ProgramPresenter provideProgramPresenter() {
        Channels channels = getArguments().getParcelable("key_channels");
        return new ProgramPresenter(channels);
    }

    private ChipGroup cgDaysOfWeek;
    private RecyclerView rvChannels;
    private ChipGroup cgCategories;
    private GridLayoutManager channelsLayoutManager;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The grid has six spans. A CHANNEL item takes one span, so eight channels fill a row of
        // six and then a row of two. All other types take the full width.
        channelsLayoutManager = new GridLayoutManager(context,6);
        channelsLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (telecastRVAdapter.getItem(position).getViewType()) {
                    case CHANNEL:
                        return 1;
                    case TELECAST:
                    case CHANNEL_BIG:
                    case PROGRESS:
                    case PLACEHOLDER:
                        return 6;
                    default:
                        // Any new ViewType needs a case here, otherwise layout throws as soon as
                        // such an item is measured.
                        throw new IllegalStateException("Unknown view type");
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_program, container, false);

        cgDaysOfWeek = view.findViewById(R.id.cg_days_of_week);
        cgDaysOfWeek.setOnCheckedChangeListener(this);

        rvChannels = view.findViewById(R.id.rv_channels);
        // channelsLayoutManager is set in onAttach, which always runs before onCreateView in the
        // fragment lifecycle.
        rvChannels.setLayoutManager(channelsLayoutManager);
        rvChannels.setAdapter(telecastRVAdapter);
        rvChannels.setHasFixedSize(true);

        // Every item gets 4dp on each side, so neighbouring items end up 8dp apart and the grid
        // keeps a 4dp border.
        final int offset = (int) Utils.convertDpToPx(view.getContext(), 4);
        rvChannels.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(offset, offset, offset, offset);
            }
        });

        cgCategories = view.findViewById(R.id.cg_categories);
        cgCategories.setOnCheckedChangeListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter field outlives the view, so it is detached here to drop its link to the
        // destroyed RecyclerView. Nulling the fields makes the later null checks in the view
        // methods return early.
        if (rvChannels != null) {
            rvChannels.setAdapter(null);
            rvChannels = null;
        }
        cgDaysOfWeek = null;
        cgCategories = null;
    }

    // View methods implementation
    @Override
    public void startPlayer(@NotNull List channels,
                            int channelIndex,
                            @Nullable Stats stats,
                            @Nullable AdsType adsType,
                            boolean showFirstChannelAd,
                            @Nullable String firstChannelPreRollTag,
                            @Nullable ArrayList firstChannelMidRollTags) {
        // The channel list is copied into a new ArrayList to match the ArrayList the player
        // activity expects.
        PlayerContainerActivity.startPlayer(
                requireContext(),
                new ArrayList<>(channels),
                channelIndex,
                stats,
                adsType,
                showFirstChannelAd,
                firstChannelPreRollTag,
                firstChannelMidRollTags);
    }

    @Override
    public void setChannels(@NotNull List viewItems, boolean isFavorites) {
        // isFavorites is not used here. This call and showProgram both replace the adapter
        // contents.
        telecastRVAdapter.update(viewItems);
    }

    @Override
    public void showCategories(@NotNull List categories) {
        // The presenter can call this while no view exists, before onCreateView or after
        // onDestroyView, so the method does nothing then.
        if (cgCategories == null) {
            return;
        }

        // Each chip's id is set to the category id, which is what onCheckedChanged later passes to
        // the presenter. New chips are appended after any chips already in the group.
        for (CategoryModel categoryModel: (List<CategoryModel>) categories) {
            Chip chip = (Chip) LayoutInflater
                    .from(requireContext())
                    .inflate(R.layout.chip_category, cgCategories, false);
            chip.setId(categoryModel.getId());
            // Icon categories show only the icon with 4dp outer padding and no text padding. Text
            // categories show only their name.
            if (categoryModel instanceof CategoryModelIcon) {
                chip.setChipIcon(ContextCompat.getDrawable(requireContext(), ((CategoryModelIcon) categoryModel).getIcon()));
                chip.setChipStartPadding(Utils.convertDpToPx(requireContext(), 4));
                chip.setChipEndPadding(Utils.convertDpToPx(requireContext(), 4));
                chip.setTextStartPadding(0f);
                chip.setTextEndPadding(0f);
            } else if (categoryModel instanceof CategoryModelText) {
                chip.setText(((CategoryModelText) categoryModel).getNameText());
            }
            cgCategories.addView(chip);
        }
    }

    @Override
    public void selectCategory(@IdRes int categoryId) {
        // The listener is removed while checking so this programmatic selection is not reported
        // back as a user change. There is no null check here, so the presenter must call this only
        // while the view exists.
        cgCategories.setOnCheckedChangeListener(null);
        cgCategories.check(categoryId);
        cgCategories.setOnCheckedChangeListener(this);
    }

    @Override
    public void showProgram(List program) {
        telecastRVAdapter.update(program);
    }

    @Override
    public void setDayOfWeek(@NonNull ProgramPresenter.DayOfWeek day) {
        if (cgDaysOfWeek == null) {
            return;
        }

        cgDaysOfWeek.setOnCheckedChangeListener(null);
        // A day with no case leaves the current selection unchanged.
        switch (day) {
            case MONDAY:
                cgDaysOfWeek.check(R.id.chip_monday);
                break;
            case TUESDAY:
                cgDaysOfWeek.check(R.id.chip_tuesday);
                break;
            case WEDNESDAY:
                cgDaysOfWeek.check(R.id.chip_wednesday);
                break;
            case THURSDAY:
                cgDaysOfWeek.check(R.id.chip_thursday);
                break;
            case FRIDAY:
                cgDaysOfWeek.check(R.id.chip_friday);
                break;
            case SATURDAY:
                cgDaysOfWeek.check(R.id.chip_saturday);
                break;
            case SUNDAY:
                cgDaysOfWeek.check(R.id.chip_sunday);
                break;
        }
        cgDaysOfWeek.setOnCheckedChangeListener(this);
    }

    @Override
    public void setTodayChip(@NonNull ProgramPresenter.DayOfWeek todayDayOfWeek) {
        // findViewById needs the root view, which is null outside the onCreateView to
        // onDestroyView window.
        if (getView() == null) {
            return;
        }

        Chip chip = null;
        switch (todayDayOfWeek) {
            case MONDAY:
                chip = getView().findViewById(R.id.chip_monday);
                break;
            case TUESDAY:
                chip = getView().findViewById(R.id.chip_tuesday);
                break;
            case WEDNESDAY:
                chip = getView().findViewById(R.id.chip_wednesday);
                break;
            case THURSDAY:
                chip = getView().findViewById(R.id.chip_thursday);
                break;
            case FRIDAY:
                chip = getView().findViewById(R.id.chip_friday);
                break;
            case SATURDAY:
                chip = getView().findViewById(R.id.chip_saturday);
                break;
            case SUNDAY:
                chip = getView().findViewById(R.id.chip_sunday);
                break;
        }

        Context context = getContext();
        if (chip == null || context == null) {
            return;
        }

        // Today is marked only with an icon and is not checked. The scroll is posted so it runs
        // after layout, when the chip's x position has been computed.
        chip.setChipIcon(ContextCompat.getDrawable(context, R.drawable.ic_vector_today));
        final HorizontalScrollView scrollView = getView().findViewById(R.id.sv_days_of_week);
        if (scrollView != null) {
            final Chip chipToScroll = chip;
            scrollView.post(() -> scrollView.scrollTo((int) chipToScroll.getX(), 0));
        }
    }

    @Override
    public void updateProgramItem(int position) {
        // Rebinds only the row at this position instead of the whole list.
        telecastRVAdapter.updateItem(position);
    }


    // ChipGroup.OnCheckedChangeListener implementation
    @Override
    public void onCheckedChanged(@NonNull ChipGroup group, @IdRes int checkedId) {
        // Both chip groups share this listener, and the group's id decides the target. Category
        // checks deliver the category id set in showCategories, while day checks deliver the
        // chip's layout id, which the presenter must map back to a day.
        switch (group.getId()) {
            case R.id.cg_days_of_week:
                presenter.provideDayOfWeekChanged(checkedId);
                break;
            case R.id.cg_categories:
                presenter.provideCategoryChanged(checkedId);
                break;
        }
    }


    /**
     * Stores the channels under the key that provideProgramPresenter reads.
     */
    public static ProgramFragment newInstance(Channels channels) {
        Bundle args = new Bundle();
        args.putParcelable("key_channels", channels);
        ProgramFragment fragment = new ProgramFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
