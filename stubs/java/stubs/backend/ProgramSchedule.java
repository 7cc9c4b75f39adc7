/*
 * Part of the backend stand-in (see BackendServer): turns the daily programme template of
 * stubs/data/programs.json into real programme times for any day, so every date has a schedule.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

final class ProgramSchedule {

    /** One template slot: starts at time (broadcaster zone) and runs until the next slot. */
    record Slot(LocalTime time, String title, String description) {
    }

    /** One concrete programme; id is stable for the same channel, day and slot. */
    record Show(int id, int channelId, String title, String description, Instant start, Instant end) {
    }

    private final ZoneOffset zone;
    private final JsonObject json;

    /**
     * json is the parsed programs.json: "zone" (offset the template times are in), "default"
     * (slots for any channel) and "channels" (slots by channel id).
     */
    ProgramSchedule(JsonObject json) {
        this.json = json;
        this.zone = ZoneOffset.of(json.has("zone") ? json.get("zone").getAsString() : "+03:00");
    }

    List<Slot> slots(int channelId) {
        JsonObject channels = json.has("channels") ? json.getAsJsonObject("channels") : new JsonObject();
        JsonArray array = channels.has(String.valueOf(channelId))
                ? channels.getAsJsonArray(String.valueOf(channelId)) : json.getAsJsonArray("default");
        List<Slot> slots = new ArrayList<>();
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            slots.add(new Slot(LocalTime.parse(o.get("time").getAsString()), o.get("title").getAsString(),
                    o.has("description") ? o.get("description").getAsString() : ""));
        }
        slots.sort((a, b) -> a.time().compareTo(b.time()));
        return slots;
    }

    /** Programmes of one broadcaster day; the last one ends at the first slot of the next day. */
    List<Show> day(int channelId, LocalDate day) {
        List<Slot> slots = slots(channelId);
        List<Show> shows = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            Slot slot = slots.get(i);
            Instant start = day.atTime(slot.time()).toInstant(zone);
            Instant end = i + 1 < slots.size()
                    ? day.atTime(slots.get(i + 1).time()).toInstant(zone)
                    : day.plusDays(1).atTime(slots.get(0).time()).toInstant(zone);
            int id = channelId * 1_000_000 + (int) (day.toEpochDay() % 10_000) * 100 + i;
            shows.add(new Show(id, channelId, slot.title(), slot.description(), start, end));
        }
        return shows;
    }

    /** Every programme that overlaps [from, to), in start order. */
    List<Show> between(int channelId, Instant from, Instant to) {
        List<Show> result = new ArrayList<>();
        LocalDate last = to.atOffset(zone).toLocalDate();
        for (LocalDate d = from.atOffset(zone).toLocalDate().minusDays(1); !d.isAfter(last); d = d.plusDays(1)) {
            for (Show show : day(channelId, d)) {
                if (show.end().isAfter(from) && show.start().isBefore(to)) {
                    result.add(show);
                }
            }
        }
        return result;
    }

    /** The programme on air at the given moment and the one after it: a list of two. */
    List<Show> nowAndNext(int channelId, Instant now) {
        List<Show> shows = between(channelId, now, now.plusSeconds(2 * 86_400));
        return shows.subList(0, Math.min(2, shows.size()));
    }
}
