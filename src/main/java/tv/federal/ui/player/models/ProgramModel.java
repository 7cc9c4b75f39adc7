/*
 * Turns a program's titles and timings into display values. The next title goes into a plural
 * string from the app's resources, and elapsed time becomes a whole percentage.
 */
package tv.federal.ui.player.models;

import tv.federal.BaseApplication;
import tv.federal.online.R;

public class ProgramModel {
    private String current;
    private String next;
    private int currentProgress;

    public ProgramModel(String current, String next, long duration, long nextDuration) {
        this.current = current;
        // The quantity (int) nextDuration / 60 both picks the plural form and fills the number.
        // For example, 900 gives 15.
        this.next = BaseApplication.getAppComponent().getContext().getResources()
                .getQuantityString(R.plurals.program_model_next, (int) nextDuration / 60,
                        nextDuration / 60, next);
        // For example, duration 3600 and nextDuration 900 give 2700 / 3600 = 0.75, so 75. The
        // float cast keeps the division from truncating to 0 first.
        currentProgress = (int) (((float) (duration - nextDuration) / duration) * 100);
    }

    public String getCurrent() {
        return current;
    }

    public String getNext() {
        return next;
    }

    public int getCurrentProgress() {
        return currentProgress;
    }
}
