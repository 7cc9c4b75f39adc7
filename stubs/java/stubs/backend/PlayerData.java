/*
 * Part of the backend stand-in: the player SDK's answers that depend on the clock. The EPG data
 * file lists programmes with a "duration_sec"; they are laid end to end in a cycle that repeats
 * from the epoch, and the previous, current and next cycles are answered with begin_ts / end_ts, so
 * the current programme changes while a run goes on. A restrictions data file gives each window as
 * "begin_offset_sec" / "end_offset_sec" from now; the answer carries absolute times and current_ts.
 * An ad-injection schedule data file gives a "cycle_sec" and each slot's "begin_offset_sec" /
 * "end_offset_sec" within the cycle; the previous, current and next cycles' slots are answered with
 * absolute "begin" / "end" / "duration" (seconds), so a slot comes within one cycle of any moment.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;

final class PlayerData {
    private PlayerData() {
    }

    /** Tracking and heartbeat pixels: answered empty (every request is recorded by the server). */
    static boolean isTracking(String path) {
        return path.startsWith("/player/track/");
    }

    static boolean isTimed(String path) {
        return path.startsWith("/player/epg/") || path.startsWith("/player/restrictions/") || path.startsWith("/player/adschedule/");
    }

    static String timed(String path, String fileText, Instant now) {
        JsonObject root = JsonParser.parseString(fileText).getAsJsonObject();
        if (path.startsWith("/player/adschedule/")) return adSchedule(root, now).toString();
        return (path.startsWith("/player/epg/") ? epg(root, now) : restrictions(root, now)).toString();
    }

    private static JsonObject epg(JsonObject root, Instant now) {
        JsonArray programmes = root.getAsJsonArray("programmes");
        long cycle = 0;
        for (JsonElement p : programmes) cycle += p.getAsJsonObject().get("duration_sec").getAsLong();
        if (cycle <= 0) return root;
        long cycleStart = Math.floorDiv(now.getEpochSecond(), cycle) * cycle;
        JsonArray laidOut = new JsonArray();
        for (long start = cycleStart - cycle; start <= cycleStart + cycle; start += cycle) {
            long begin = start;
            for (JsonElement p : programmes) {
                JsonObject programme = p.getAsJsonObject().deepCopy();
                long duration = programme.remove("duration_sec").getAsLong();
                programme.addProperty("begin_ts", begin);
                programme.addProperty("end_ts", begin + duration);
                laidOut.add(programme);
                begin += duration;
            }
        }
        root.add("programmes", laidOut);
        return root;
    }

    private static JsonObject restrictions(JsonObject root, Instant now) {
        long nowSec = now.getEpochSecond();
        for (JsonElement r : root.getAsJsonArray("restrictions")) {
            JsonObject restriction = r.getAsJsonObject();
            restriction.addProperty("begin_ts", nowSec + restriction.remove("begin_offset_sec").getAsLong());
            restriction.addProperty("end_ts", nowSec + restriction.remove("end_offset_sec").getAsLong());
        }
        root.addProperty("current_ts", nowSec);
        return root;
    }

    private static JsonObject adSchedule(JsonObject root, Instant now) {
        long cycle = root.remove("cycle_sec").getAsLong();
        long cycleStart = Math.floorDiv(now.getEpochSecond(), cycle) * cycle;
        JsonArray adverts = new JsonArray();
        for (long start = cycleStart - cycle; start <= cycleStart + cycle; start += cycle) {
            for (JsonElement a : root.getAsJsonArray("adverts")) {
                JsonObject advert = a.getAsJsonObject().deepCopy();
                long begin = start + advert.remove("begin_offset_sec").getAsLong();
                long end = start + advert.remove("end_offset_sec").getAsLong();
                advert.addProperty("begin", begin);
                advert.addProperty("end", end);
                advert.addProperty("duration", end - begin);
                adverts.add(advert);
            }
        }
        root.add("adverts", adverts);
        root.addProperty("last_timestamp", now.getEpochSecond());
        return root;
    }
}
