/*
 * Plain holder for the current and next program titles, the duration and the next start value;
 * Gson maps the JSON key time_start_next_program onto nextProgramStart.
 */
package tv.federal.data.responses;

import com.google.gson.annotations.SerializedName;

/**
 * API class for TV programs
 */
public class Program {
    private String current;
    private long duration;
    private String next;
    @SerializedName("time_start_next_program")
    private long nextProgramStart;

    public String getCurrent() {
        return current;
    }

    public long getDuration() {
        return duration;
    }

    public String getNext() {
        return next;
    }

    public long getNextProgramStart() {
        return nextProgramStart;
    }
}
