/*
 * Drives ProgramPresenter against the recording GuideView. Each test attaches the view, waits with
 * loaded until a day's programme replaces the loading row, then calls the presenter's click, chip
 * and category handlers and reads what the view was last given. Server requests are read back
 * through lastDayRequested to see which date was asked for. render lays items into the real
 * adapter to check a placeholder's shown text. The channel list comes from
 * ChannelsPresenterTest.channels(), while favourites and the selected category are read from and
 * written to PreferenceUtils.
 */
package tv.federal.ui.program;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.federal.WithStandInServer;
import tv.federal.data.responses.Stats;
import tv.federal.domain.entities.AdsType;
import tv.federal.domain.entities.IChannel;
import tv.federal.online.R;
import tv.federal.ui.channels.ChannelsPresenterTest;
import tv.federal.ui.program.adapters.ProgramTelecastRVAdapter;
import tv.federal.ui.program.models.IProgramItem;
import tv.federal.ui.program.models.ProgramChannelBigModel;
import tv.federal.ui.program.models.ProgramChannelLittleModel;
import tv.federal.ui.program.models.ProgramItemModel;
import tv.federal.ui.program.models.ProgramPlaceholder;
import tv.federal.ui.program.models.ProgramProgress;
import tv.federal.ui.program.presenters.ProgramPresenter;
import tv.federal.ui.program.views.ProgramView;
import tv.federal.utils.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProgramPresenterTest extends WithStandInServer {
    /** Runs the main looper until the day's programme (not the loading row) is shown. */
    static List<IProgramItem> loaded(GuideView view) throws InterruptedException {
        // Up to 200 rounds of idle plus a 50 ms sleep, about 10 s. A null or empty list, or one
        // whose last item is a ProgramProgress, still counts as loading. It returns the very list
        // the view holds.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (view.program != null && !view.program.isEmpty() && !(view.program.get(view.program.size() - 1) instanceof ProgramProgress)) {
                return view.program;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no programme shown");
    }

    /**
     * Keeps the last recorded request that mentions /programs/day. substring(4) drops the "GET "
     * of the request line so Uri.parse sees a path and query. If no such request exists, last
     * stays null and substring throws a NullPointerException.
     */
    static String lastDayRequested() {
        String last = null;
        for (String request : server.requests()) {
            if (request.contains("/programs/day")) last = request;
        }
        return Uri.parse(last.substring(4)).getQueryParameter("date");
    }

    /**
     * Keeps the items of the given type in their original order, cast, so callers get a typed list
     * to count or inspect.
     */
    static <T> List<T> of(List<IProgramItem> items, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (IProgramItem item : items) if (type.isInstance(item)) found.add(type.cast(item));
        return found;
    }

    @Test
    public void guideLoadsTheDaysProgrammeGroupedByChannelAndDescriptionsOpenAndClose() throws Exception {
        GuideView view = new GuideView();
        ProgramPresenter presenter = new ProgramPresenter(ChannelsPresenterTest.channels());
        presenter.attachView(view);
        List<IProgramItem> program = loaded(view);

        assertEquals(LocalDate.now().toString(), lastDayRequested());
        // Five channels give five small logos and five big headers. The indices 6 and 7 below
        // depend on where the presenter places these rows.
        assertEquals(5, of(program, ProgramChannelLittleModel.class).size());
        assertEquals(5, of(program, ProgramChannelBigModel.class).size());
        // Channel 1's programme on air comes first, open with its progress; the next one is closed.
        ProgramItemModel onAir = (ProgramItemModel) program.get(6);
        assertTrue(onAir.getShowDesc() && onAir.getShowProgress() && onAir.getProgress() > 0);
        ProgramItemModel next = (ProgramItemModel) program.get(7);
        assertFalse(next.getShowDesc());

        // Clicking row 7 opens its description without progress and reports position 7 to
        // updateProgramItem. Clicking row 6 then closes the on-air row, hiding both description
        // and progress. The presenter changes the same model objects the view's list holds, which
        // is why next and onAir show the new state.
        presenter.provideTelecastItemClick(7);
        assertTrue(next.getShowDesc());
        assertFalse(next.getShowProgress());
        assertEquals(7, view.updated);
        presenter.provideTelecastItemClick(6);
        assertFalse(onAir.getShowDesc() || onAir.getShowProgress());

        // A tap on the second logo keeps only that channel's header and programme.
        presenter.provideChannelClick(1);
        List<ProgramChannelBigModel> headers = of(view.program, ProgramChannelBigModel.class);
        assertEquals(1, headers.size());
        assertEquals(2, headers.get(0).getId());

        // tv_broadcast on that header starts the player on channel 2 of the full list.
        presenter.provideBroadcastClick(5);
        assertEquals(1, view.playerPosition);
        assertEquals(2, ((IChannel) view.playerChannels.get(1)).getId());
        assertEquals(AdsType.admob, view.adsType);

    }

    @Test
    public void dayChipsAskForMondayToSundayOfThisWeek() throws Exception {
        GuideView view = new GuideView();
        ProgramPresenter presenter = new ProgramPresenter(ChannelsPresenterTest.channels());
        presenter.attachView(view);
        // Today's programme first, so that its request cannot come after a chip's.
        loaded(view);
        // with(MONDAY) moves to the Monday of the current Monday-to-Sunday week; on a Sunday that
        // is six days back. The chips are in the same Monday-first order, so chip i maps to
        // monday.plusDays(i).
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        int[] chips = {R.id.chip_monday, R.id.chip_tuesday, R.id.chip_wednesday, R.id.chip_thursday,
                R.id.chip_friday, R.id.chip_saturday, R.id.chip_sunday};
        // Each round waits for that date's request and then its programme. This way a chip is only
        // pressed after the previous day's reply is shown.
        for (int day = 0; day < 7; day++) {
            presenter.provideDayOfWeekChanged(chips[day]);
            String expected = monday.plusDays(day).toString();
            // The request goes out on a background thread: wait for it before reading it.
            for (int i = 0; i < 200 && !expected.equals(lastDayRequested()); i++) Thread.sleep(25);
            loaded(view);
            assertEquals(expected, lastDayRequested());
        }
        // The presenter's own DayOfWeek enum uses the same constant names as java.time's, hence
        // valueOf(name()).
        assertEquals(ProgramPresenter.DayOfWeek.valueOf(LocalDate.now().getDayOfWeek().name()), view.today);
    }

    @Test
    public void aDaysLateReplyIsNotShownUnderTheDayChosenSince() throws Exception {
        GuideView view = new GuideView();
        ProgramPresenter presenter = new ProgramPresenter(ChannelsPresenterTest.channels());
        presenter.attachView(view);
        loaded(view);
        presenter.provideDayOfWeekChanged(R.id.chip_monday);
        // Monday's reply waits on the main looper while Tuesday is chosen.
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(25);
        presenter.provideDayOfWeekChanged(R.id.chip_tuesday);
        // Exactly one task runs: Monday's queued reply. The view must still end with the loading
        // row, so the late reply was not shown.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(view.program.get(view.program.size() - 1) instanceof ProgramProgress);

        String tuesday = LocalDate.now().with(DayOfWeek.TUESDAY).toString();
        // loaded then waits for Tuesday's reply, and at least one item must start on Tuesday's
        // date.
        assertTrue(of(loaded(view), ProgramItemModel.class).stream().anyMatch(m -> m.getStartDate().startsWith(tuesday)));
    }

    @Test
    public void categoriesAndFavouritesFilterTheGuideWithTheirPlaceholders() throws Exception {
        GuideView view = new GuideView();
        ProgramPresenter presenter = new ProgramPresenter(ChannelsPresenterTest.channels());
        presenter.attachView(view);
        loaded(view);

        // Category 3 leaves the headers of channels 3 and 5, in that order, and the choice is
        // saved under key_selected_category_id.
        presenter.provideCategoryChanged(3);
        List<Integer> ids = new ArrayList<>();
        for (ProgramChannelBigModel header : of(view.program, ProgramChannelBigModel.class)) ids.add(header.getId());
        assertEquals(Arrays.asList(3, 5), ids);
        assertEquals(3, PreferenceUtils.getPref().getInt("key_selected_category_id", 0));

        // Integer.MAX_VALUE selects favourites. With no favourite ids stored, the guide is a
        // single placeholder carrying the empty-favourites string, both as the model's resource id
        // and once rendered.
        presenter.provideCategoryChanged(Integer.MAX_VALUE);
        assertEquals(1, view.program.size());
        assertEquals(R.string.fragment_program_empty_favorites_channels, ((ProgramPlaceholder) view.program.get(0)).getText());
        TextView placeholder = (TextView) render(view.program);
        assertEquals(placeholder.getContext().getString(R.string.fragment_program_empty_favorites_channels), placeholder.getText().toString());

        // commit() stores the set before the next call; choosing favourites again then puts
        // channel 4's header first.
        PreferenceUtils.edit().putStringSet("key_favorite_channel_ids", new HashSet<>(Collections.singletonList("4"))).commit();
        presenter.provideCategoryChanged(Integer.MAX_VALUE);
        assertEquals(4, of(view.program, ProgramChannelBigModel.class).get(0).getId());
    }

    /** Lays the items out in the guide's adapter and returns the first row. */
    static View render(List<IProgramItem> items) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        // The three callbacks return null because only binding is checked.
        ProgramTelecastRVAdapter adapter = new ProgramTelecastRVAdapter(i -> null, i -> null, i -> null);
        list.setAdapter(adapter);
        adapter.update(items);
        host.setContentView(list);
        // Measuring and laying out at an exact 1080×1920 makes the RecyclerView create and bind
        // its first row, which getChildAt(0) returns.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(0);
    }

    /**
     * Records only what the tests read: a copy of the last programme list, the last updated
     * position (-1 until any), the arguments of startPlayer, and the today chip. All other
     * callbacks do nothing.
     */
    static class GuideView implements ProgramView {
        List<IProgramItem> program;
        int updated = -1;
        List playerChannels;
        int playerPosition;
        AdsType adsType;
        ProgramPresenter.DayOfWeek today;

        public void startPlayer(List channels, int position, Stats stats, AdsType adsType, boolean showFirstChannelAd,
                                String preRollTag, ArrayList midRollTags) {
            playerChannels = channels;
            playerPosition = position;
            this.adsType = adsType;
        }

        public void setChannels(List channels, boolean isFavorites) { }
        /**
         * The list is copied, so later adds or removals in the presenter's list do not show here.
         * The items themselves are shared, so changes to a model do show.
         */
        public void showProgram(List channelProgram) { program = new ArrayList<>(channelProgram); }
        public void setDayOfWeek(ProgramPresenter.DayOfWeek dayOfWeek) { }
        public void setTodayChip(ProgramPresenter.DayOfWeek dayOfWeek) { today = dayOfWeek; }
        public void updateProgramItem(int position) { updated = position; }
        public void showCategories(List categoryModels) { }
        public void selectCategory(int selectedCategory) { }
        public void onShowError(int resId) { }
        public void onShowError(String msg) { }
    }
}
