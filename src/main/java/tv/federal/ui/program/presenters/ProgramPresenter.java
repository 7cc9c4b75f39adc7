/*
 * Runs the programme-guide screen. It builds category chips and channel rows from the supplied
 * channel data, fetches one day's schedule from the API, caches it per weekday and channel, and
 * flattens it into a single row list for the view. The constructor prepares categories, the
 * restored category, the week's dates and the filtered channels. onFirstViewAttach then shows them
 * and starts the first load. Day, category, channel and programme clicks change shared state
 * (selected day, category and channel, the day caches and programItems) and rebuild or update the
 * rows, which begin with the filtered channel rows unless the filter is empty.
 */
package tv.federal.ui.program.presenters;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.Unit;

import moxy.InjectViewState;

import tv.federal.data.models.CategoryModel;
import tv.federal.data.models.CategoryModelIcon;
import tv.federal.data.models.CategoryModelText;
import tv.federal.data.responses.Ad;
import tv.federal.data.responses.CategoryResponse;
import tv.federal.data.responses.Channels;
import tv.federal.data.responses.ProgramItemResponse;
import tv.federal.data.responses.Stats;
import tv.federal.domain.entities.AdsType;
import tv.federal.domain.entities.IChannel;
import tv.federal.online.R;
import tv.federal.ui.base.presenters.BasePresenter;
import tv.federal.ui.program.models.IProgramItem;
import tv.federal.ui.program.models.ProgramChannelBigModel;
import tv.federal.ui.program.models.ProgramChannelLittleModel;
import tv.federal.ui.program.models.ProgramItemModel;
import tv.federal.ui.program.models.ProgramPlaceholder;
import tv.federal.ui.program.models.ProgramProgress;
import tv.federal.ui.program.views.ProgramView;
import tv.federal.utils.PreferenceUtils;
import tv.federal.utils.Utils;

@InjectViewState
public class ProgramPresenter extends BasePresenter<ProgramView> {
    private static final String TAG = "ProgramPresenter";

    /**
     * Day strings in this pattern are sent to the API as the requested date, while datePattern
     * parses programme start and end timestamps, including their zone.
     */
    private final String dayPattern = "yyyy-MM-dd";
    private final String datePattern = "yyyy-MM-dd'T'HH:mm:ssz";

    private final SimpleDateFormat dayFormat = new SimpleDateFormat(dayPattern, Locale.getDefault());
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern, Locale.getDefault());

    /**
     * Maps each weekday of the current week to its date string, filled once by fillWeekDates and
     * looked up on every load.
     */
    private final HashMap<DayOfWeek, String> weekDates = new HashMap<>();

    /**
     * There is one cache per weekday, each keyed by channel ID and holding that channel's
     * programmes in reply order. getCurrentProgram picks the cache for selectedDay, and a load
     * replaces its contents.
     */
    private final HashMap<Integer, List<ProgramItemModel>> mondayProgram = new HashMap<>();
    private final HashMap<Integer, List<ProgramItemModel>> tuesdayProgram = new HashMap<>();
    private final HashMap<Integer, List<ProgramItemModel>> wednesdayProgram = new HashMap<>();
    private final HashMap<Integer, List<ProgramItemModel>> thursdayProgram = new HashMap<>();
    private final HashMap<Integer, List<ProgramItemModel>> fridayProgram = new HashMap<>();
    private final HashMap<Integer, List<ProgramItemModel>> saturdayProgram = new HashMap<>();
    private final HashMap<Integer, List<ProgramItemModel>> sundayProgram = new HashMap<>();

    /**
     * allChannelModels has one row per channel in supplied order. filteredChannelModels is the
     * subset for the selected category, and positions in provideChannelClick index into it.
     */
    private final List<ProgramChannelLittleModel> allChannelModels = new ArrayList<>();
    private final List<ProgramChannelLittleModel> filteredChannelModels = new ArrayList<>();
    /**
     * These are the rows shown by the view, and click positions coming back from the view index
     * into this list, so it is rebuilt and re-shown together.
     */
    private final List<IProgramItem> programItems = new ArrayList<>();
    private final List<CategoryModel> categoryModels = new ArrayList<>();

    private final Stats stats;
    private final Ad ad;
    private final List<IChannel> channels;
    private final AdsType adsType;

    private DayOfWeek today;
    private DayOfWeek selectedDay;

    private ProgramChannelLittleModel selectedChannel;
    /**
     * Integer.MAX_VALUE stands for favorites and Integer.MAX_VALUE - 1 for all channels. Any other
     * value is an ID from the category responses.
     */
    private int selectedCategory;

    /**
     * Order matters here: selectedDay must be set before fillWeekDates, which counts back from it,
     * and the category and channel rows must exist before the first filter runs.
     */
    public ProgramPresenter(Channels channels) {
        this.stats = channels.getSettings().getStats();
        this.ad = channels.getSettings().getAd();
        this.channels = new ArrayList<>(channels.getChannels());
        this.adsType = channels.getSettings().getAd().getProvider();
        // Calendar.DAY_OF_WEEK runs from Sunday=1 to Saturday=7, and getByCalendarDay maps it to
        // the enum, so both the selected day and today start as the current day.
        selectedDay = today = DayOfWeek.getByCalendarDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));

        // favorites category is shown as an icon
        categoryModels.add(new CategoryModelIcon(Integer.MAX_VALUE, R.drawable.ic_channels_category_favorites_gray));
        categoryModels.add(new CategoryModelText(Integer.MAX_VALUE - 1, Utils.getString(R.string.fragment_channels_category_all)));
        for (CategoryResponse categoryResponse : channels.getCategories()) {
            categoryModels.add(new CategoryModelText(categoryResponse));
        }

        // Restores the last chosen category and defaults to all channels. Any other stored ID
        // keeps only the channels whose category ID equals it.
        selectedCategory = PreferenceUtils.getPref().getInt("key_selected_category_id", Integer.MAX_VALUE - 1);

        fillWeekDates();
        for (IChannel channel : this.channels) {
            allChannelModels.add(new ProgramChannelLittleModel(channel));
        }

        filterChannelsListByCategory(selectedCategory);
    }

    @Override
    protected void onFirstViewAttach() {
        super.onFirstViewAttach();

        getViewState().showCategories(categoryModels);
        getViewState().selectCategory(selectedCategory);

        // The second argument tells the view whether favorites is the selected category.
        getViewState().setChannels(filteredChannelModels, selectedCategory == Integer.MAX_VALUE);
        loadAndShowDayProgram(selectedDay);
    }

    /**
     * Rebuilds filteredChannelModels from allChannelModels, keeping their original order. The all
     * and favorites branches test the selectedCategory field, so callers set that field first;
     * only the per-category branch reads the argument. Favorites are matched by the channel ID as
     * a string against the stored set, so with no saved set the list comes out empty.
     */
    private void filterChannelsListByCategory(int categoryID) {
        filteredChannelModels.clear();
        if (selectedCategory == Integer.MAX_VALUE - 1) {
            filteredChannelModels.addAll(allChannelModels);
        } else if (selectedCategory == Integer.MAX_VALUE) {
            Set<String> favModel = PreferenceUtils.getPref().getStringSet("key_favorite_channel_ids", new HashSet<>());
            for (ProgramChannelLittleModel model : allChannelModels) {
                if (favModel.contains(String.valueOf(model.getId()))) {
                    filteredChannelModels.add(model);
                }
            }
        } else {
            for (ProgramChannelLittleModel model : allChannelModels) {
                if (model.getCategoryID() == categoryID) {
                    filteredChannelModels.add(model);
                }
            }
        }
    }

    @Override
    public void attachView(ProgramView view) {
        super.attachView(view);

        // Runs on every attach, so today is recomputed and the today chip follows a date change
        // since the presenter was built. selectedDay and weekDates are left as they are.
        getViewState().setDayOfWeek(selectedDay);
        getViewState().setTodayChip(today = DayOfWeek.getByCalendarDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)));
    }

    @Override
    public void detachView(ProgramView view) {
        super.detachView(view);
    }

    /**
     * position must point at a ProgramChannelBigModel in programItems, or the cast throws. The
     * player gets the full channel list and the clicked channel's index in it, plus the stats and
     * ad settings read in the constructor. The method returns null as its Unit result.
     */
    public Unit provideBroadcastClick(int position) {
        ProgramChannelBigModel model = (ProgramChannelBigModel) programItems.get(position);
        IChannel channel = findChannelById(model.getId());
        if (channel == null) return null;
        getViewState().startPlayer(channels, channels.indexOf(channel), stats, adsType, ad.isShowFirstChannelAd(), ad.getFirstChannelPreRollTag(), ad.getFirstChannelMidRollTags());
        return null;
    }

    /**
     * Searches the full channel list linearly by ID and returns null when nothing matches.
     */
    private IChannel findChannelById(int id) {
        if (channels == null) return null;
        for (IChannel channel : this.channels) {
            if (channel.getId() == id) return channel;
        }
        return null;
    }

    /**
     * Requests the given day's schedule, then on the main thread refills that day's cache and
     * rebuilds programItems. The lambdas capture the day argument, so a later change of
     * selectedDay only takes effect through the check in the subscriber.
     */
    private void loadAndShowDayProgram(DayOfWeek day) {
        Date now = new Date();
        // This is the raw offset in seconds and ignores daylight saving. For example, UTC+3 gives
        // 10800000 / 1000 = 10800.
        int zoneOffset = Calendar.getInstance().getTimeZone().getRawOffset() / 1000;

        disposable.add(mCoreServices.getApiService().getApi().getDayProgram(weekDates.get(day), zoneOffset)
                .flatMap(Observable::fromIterable)
                .filter(programResponse -> {
                    // An end date that fails to parse keeps the item; the per-item try below drops
                    // only that programme.
                    try {
                        // Only for today, programmes that have already ended are dropped. At
                        // 14:00, one ending at 13:30 is removed and one ending at 14:30 stays;
                        // other days keep every item.
                        return day == today ? dateFormat.parse(programResponse.getEnd()).after(now) : true;
                    } catch (ParseException e) {
                        return true;
                    }
                })
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable1 -> {
                    // While the request runs, the view shows the channel rows followed by a
                    // loading row.
                    programItems.clear();
                    programItems.addAll(filteredChannelModels);
                    programItems.add(new ProgramProgress());
                    getViewState().showProgram(programItems);
                })
                .subscribe(programs -> {
                    // A reply for a day that is no longer selected is dropped; the selected day's
                    // own request shows its programme.
                    if (day != selectedDay) return;
                    // The selected day's cache is cleared and rebuilt from this reply, so a
                    // repeated load does not duplicate programmes.
                    HashMap<Integer, List<ProgramItemModel>> dayPrograms = getCurrentProgram();
                    dayPrograms.clear();

                    List<ProgramItemModel> days;

                    for (ProgramItemResponse item : programs) {

                        try {
                            // Programmes are grouped by channel ID and appended in reply order. A
                            // channel's list is created on its first programme.
                            days = dayPrograms.get(item.getChannelID());

                            if (days == null) days = new ArrayList<>();

                            Date startDate;
                            Date endDate;

                            boolean showProgress = false;
                            float progress = -1;

                            // Progress is worked out only for today. On other days showProgress
                            // stays false and progress stays at -1.
                            if (selectedDay == today) {
                                startDate = dateFormat.parse(item.getStart());
                                endDate = dateFormat.parse(item.getEnd());

                                if (now.after(startDate) && now.before(endDate))
                                    showProgress = true;

                                if (showProgress) {
                                    long fullDuration = endDate.getTime() - startDate.getTime();
                                    long currentProgress = now.getTime() - startDate.getTime();
                                    // This is the percentage elapsed: start 10:00, end 11:00 and
                                    // now 10:15 give 15 / 60 * 100 = 25. The strict after/before
                                    // checks exclude the start and end instants, so fullDuration
                                    // is positive here.
                                    progress = (currentProgress / (float) fullDuration) * 100f;
                                }

                            }

                            days.add(new ProgramItemModel(item, dateFormat, showProgress, showProgress, progress));
                            dayPrograms.put(item.getChannelID(), days);
                        } catch (Exception e) {
                            // A programme that fails to parse or build is recorded and skipped,
                            // and the rest still load.
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                    programItems.clear();

                    // if filtered list is empty
                    if (filteredChannelModels.isEmpty()) {
                        if (selectedCategory == Integer.MAX_VALUE) {
                            programItems.add(new ProgramPlaceholder(R.string.fragment_program_empty_favorites_channels));
                        } else {
                            programItems.add(new ProgramPlaceholder(R.string.fragment_program_empty_channels));
                        }
                    } else {
                        programItems.addAll(filteredChannelModels);

                        // A channel chosen through provideChannelClick narrows the rows to its
                        // header and programmes. Otherwise each filtered channel gets a header
                        // followed by its programmes, and a channel with nothing cached gets only
                        // the header.
                        if (selectedChannel != null && selectedChannel.isSelected()) {
                            programItems.add(new ProgramChannelBigModel(selectedChannel));

                            List<ProgramItemModel> telecasts = dayPrograms.get(selectedChannel.getId());

                            if (telecasts != null) programItems.addAll(telecasts);
                        } else {
                            for (ProgramChannelLittleModel model : filteredChannelModels) {
                                programItems.add(new ProgramChannelBigModel(model));

                                List<ProgramItemModel> telecasts = dayPrograms.get(model.getId());

                                if (telecasts != null) programItems.addAll(telecasts);
                            }
                        }
                    }
                    getViewState().showProgram(programItems);
                }, throwable -> Log.w(TAG, throwable)));
    }

    /**
     * Steps back selectedDay.ordinal() days to reach Monday, then forward one day per enum value.
     * On a Wednesday (ordinal 2), for example, it goes back two days and fills Monday through
     * Sunday. The result is this week only while selectedDay is today, as it is when the
     * constructor calls this.
     */
    private void fillWeekDates() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_WEEK, -selectedDay.ordinal());
        for (DayOfWeek day : DayOfWeek.values()) {
            weekDates.put(day, dayFormat.format(calendar.getTime()));
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        }
    }

    /**
     * Maps the checked chip ID to a day and reloads. An unrecognised ID keeps the previous day and
     * reloads that day.
     */
    public void provideDayOfWeekChanged(int checkedId) {
        switch (checkedId) {
            case R.id.chip_monday:
                selectedDay = DayOfWeek.MONDAY;
                break;
            case R.id.chip_tuesday:
                selectedDay = DayOfWeek.TUESDAY;
                break;
            case R.id.chip_wednesday:
                selectedDay = DayOfWeek.WEDNESDAY;
                break;
            case R.id.chip_thursday:
                selectedDay = DayOfWeek.THURSDAY;
                break;
            case R.id.chip_friday:
                selectedDay = DayOfWeek.FRIDAY;
                break;
            case R.id.chip_saturday:
                selectedDay = DayOfWeek.SATURDAY;
                break;
            case R.id.chip_sunday:
                selectedDay = DayOfWeek.SUNDAY;
                break;
        }

        loadAndShowDayProgram(selectedDay);
    }

    /**
     * position indexes filteredChannelModels, which are the first rows of programItems. Only the
     * clicked channel is marked selected, progress on its cached programmes is refreshed for
     * today, and that channel is shown alone. Nothing is fetched; if the day's cache has no
     * programmes for it, the selection changes but the view is not refreshed.
     */
    public Unit provideChannelClick(int position) {
        if (selectedChannel != null) selectedChannel.setSelected(false);
        selectedChannel = filteredChannelModels.get(position);
        selectedChannel.setSelected(true);

        boolean showProgress;

        List<ProgramItemModel> programs = getCurrentProgram().get(selectedChannel.getId());
        if (programs == null) return null;
        for (ProgramItemModel item : programs) {
            showProgress = false;
            float progress = -1;
            // Progress is recomputed because time has passed since the load. On other days the
            // cached flags are left unchanged.
            if (selectedDay == today) {
                try {
                    Date now = new Date();
                    Date startDate = dateFormat.parse(item.getStartDate());
                    Date endDate = dateFormat.parse(item.getEndDate());

                    if (now.after(startDate) && now.before(endDate))
                        showProgress = true;

                    if (showProgress) {
                        long fullDuration = endDate.getTime() - startDate.getTime();
                        long currentProgress = now.getTime() - startDate.getTime();
                        progress = (currentProgress / (float) fullDuration) * 100f;
                        item.setProgress(progress);
                    }
                } catch (ParseException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                item.setShowProgress(showProgress);
            }
        }

        programItems.clear();
        programItems.addAll(filteredChannelModels);
        programItems.add(new ProgramChannelBigModel(selectedChannel));
        programItems.addAll(programs);
        getViewState().showProgram(programItems);
        return null;
    }

    /**
     * Returns the cache for selectedDay, not for any day passed around elsewhere. With seven enum
     * values handled, the default branch is not reached.
     */
    private HashMap<Integer, List<ProgramItemModel>> getCurrentProgram() {
        switch (selectedDay) {
            case MONDAY:
                return mondayProgram;
            case TUESDAY:
                return tuesdayProgram;
            case WEDNESDAY:
                return wednesdayProgram;
            case THURSDAY:
                return thursdayProgram;
            case FRIDAY:
                return fridayProgram;
            case SATURDAY:
                return saturdayProgram;
            case SUNDAY:
                return sundayProgram;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Toggles a programme's description. When it opens, progress is shown if now lies between
     * start and end, on any selected day; when it closes, progress is hidden. Only that row is
     * refreshed, and clicks on other row types do nothing.
     */
    public Unit provideTelecastItemClick(int position) {
        IProgramItem item = programItems.get(position);
        if (item instanceof ProgramItemModel) {
            ProgramItemModel model = (ProgramItemModel) item;

            model.setShowDesc(!model.getShowDesc());
            if (model.getShowDesc()) {
                try {
                    Date now = new Date();
                    Date startDate = dateFormat.parse(model.getStartDate());
                    Date endDate = dateFormat.parse(model.getEndDate());

                    boolean showProgress = false;
                    if (now.after(startDate) && now.before(endDate))
                        showProgress = true;

                    model.setShowProgress(showProgress);
                } catch (ParseException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    model.setShowProgress(false);
                }
            } else {
                model.setShowProgress(false);
            }
            getViewState().updateProgramItem(position);
        }
        return null;
    }

    /**
     * Acts only when categoryID matches a known category, so an unknown ID changes nothing. The
     * choice is saved and any selected channel is unmarked, so the per-channel layout is built.
     * Rows are rebuilt from the current day's cache without a new request.
     */
    public void provideCategoryChanged(int categoryID) {
        for (CategoryModel model : categoryModels) {
            if (model.getId() == categoryID) {
                // This is set before filtering because filterChannelsListByCategory reads the
                // field for the all and favorites cases.
                selectedCategory = model.getId();
                PreferenceUtils.edit().putInt("key_selected_category_id", selectedCategory).apply();
                if (selectedChannel != null) selectedChannel.setSelected(false);
                getViewState().selectCategory(selectedCategory);
                filterChannelsListByCategory(model.getId());

                HashMap<Integer, List<ProgramItemModel>> dayPrograms = getCurrentProgram();

                programItems.clear();

                // if filtered list is empty
                if (filteredChannelModels.isEmpty()) {
                    if (selectedCategory == Integer.MAX_VALUE) {
                        programItems.add(new ProgramPlaceholder(R.string.fragment_program_empty_favorites_channels));
                    } else {
                        programItems.add(new ProgramPlaceholder(R.string.fragment_program_empty_channels));
                    }
                } else {
                    programItems.addAll(filteredChannelModels);

                    if (selectedChannel != null && selectedChannel.isSelected()) {
                        programItems.add(new ProgramChannelBigModel(selectedChannel));

                        List<ProgramItemModel> telecasts = dayPrograms.get(selectedChannel.getId());

                        if (telecasts != null) programItems.addAll(telecasts);
                    } else {
                        for (ProgramChannelLittleModel channelModel : filteredChannelModels) {
                            programItems.add(new ProgramChannelBigModel(channelModel));

                            List<ProgramItemModel> telecasts = dayPrograms.get(channelModel.getId());

                            if (telecasts != null) programItems.addAll(telecasts);
                        }
                    }
                }
                getViewState().showProgram(programItems);
                break;
            }
        }
    }

    /**
     * Values are ordered Monday first, so ordinal() counts days since Monday, which fillWeekDates
     * relies on. Each value holds its java.util.Calendar day constant.
     */
    public enum DayOfWeek {
        MONDAY(Calendar.MONDAY),
        TUESDAY(Calendar.TUESDAY),
        WEDNESDAY(Calendar.WEDNESDAY),
        THURSDAY(Calendar.THURSDAY),
        FRIDAY(Calendar.FRIDAY),
        SATURDAY(Calendar.SATURDAY),
        SUNDAY(Calendar.SUNDAY);

        private final int calendarDay;

        DayOfWeek(int calendarDay) {
            this.calendarDay = calendarDay;
        }

        /**
         * Converts a Calendar DAY_OF_WEEK value (Sunday=1 to Saturday=7) to the enum and throws
         * IllegalArgumentException for any other number.
         */
        public static DayOfWeek getByCalendarDay(int calendarDay) {
            for (DayOfWeek day : DayOfWeek.values()) {
                if (day.calendarDay == calendarDay) {
                    return day;
                }
            }
            throw new IllegalArgumentException("Day of week not found");
        }
    }

}
