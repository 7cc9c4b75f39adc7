/*
 * Stand-in for the app's backend, which cannot be had: the channels API (channels-api.example,
 * tvapi.example), the programme API (media-portal.example), the GPM / Nimble stream and stats
 * server, the Mediascope counter (www.tns-counter.ru), Adfox ticks, the update APK download and
 * the HLS / web-view player hosts. A small HTTP server on 127.0.0.1 that serves the data files of
 * stubs/data/ (system property stubs.data) and works out each answer from the request.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;


public class BackendServer {
    /** Programme times as ProgramPresenter parses them ("yyyy-MM-dd'T'HH:mm:ssz"), e.g. +0300. */
    private static final DateTimeFormatter PROGRAM_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");
    /** Chunk dates as NativePlayerPresenter parses them ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", UTC). */
    private static final DateTimeFormatter CHUNK_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern SEGMENT = Pattern.compile("seg-(\\d+)\\.ts");
    private static final int SEGMENT_SECONDS = 6;
    private static final int SIGN_VALID_MINUTES = 120;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Path dataDir;
    private final String secret = Long.toHexString(new SecureRandom().nextLong());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private final Set<Long> sessions = ConcurrentHashMap.newKeySet();
    private final AtomicLong nextSession = new AtomicLong(System.currentTimeMillis() % 1_000_000_000L);
    private volatile Map<String, Object> lastProperties;
    private volatile String updateVersion;
    private volatile boolean updateCanSkip;

    private BackendServer(int port) throws IOException {
        dataDir = Paths.get(System.getProperty("stubs.data", "stubs/data")).toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        System.out.println(backend.baseUrl());
    }

    public String baseUrl() {
        return "http://" + hostPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Every request received, as "METHOD path?query" (raw, as sent), in arrival order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The decoded "properties" of the last accepted channels request, or null. */
    public Map<String, Object> lastProperties() {
        return lastProperties;
    }

    /** From now on the channels answer asks for an update to newVersion; null switches it off. */
    public void setUpdate(String newVersion, boolean canSkip) {
        updateCanSkip = canSkip;
        updateVersion = newVersion;
    }

    /** Every path starting with pathPrefix answers with status (and an empty body). */
    public void failPath(String pathPrefix, int status) {
        failures.put(pathPrefix, status);
    }

    public void clearFailures() {
        failures.clear();
    }

    private String hostPort() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String rawPath = ex.getRequestURI().getRawPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        requests.add(ex.getRequestMethod() + " " + rawPath + (rawQuery == null ? "" : "?" + rawQuery));
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(rawQuery);
            Integer failure = failureFor(path);
            if (failure != null) {
                send(ex, failure, "text/plain", new byte[0]);
            } else if (!ex.getRequestMethod().equals("GET") && !ex.getRequestMethod().equals("HEAD")) {
                send(ex, 405, "text/plain", new byte[0]);
            } else if (path.equals("/api/v6/android/channels")) {
                channels(ex, query);
            } else if (path.equals("/api/android/programs/day")) {
                dayProgram(ex, query);
            } else if (path.equals("/api/android/program")) {
                program(ex, query);
            } else if (path.startsWith("/adfox/") || path.startsWith("/V13a")) {
                send(ex, 200, "text/plain", new byte[0]);
            } else if (PlayerData.isTracking(path)) {
                send(ex, 200, "text/plain", new byte[0]);
            } else if (PlayerData.isTimed(path) && isFile(path)) {
                send(ex, 200, "application/json; charset=utf-8",
                        PlayerData.timed(path, text(path.substring(1), ex), Instant.now()).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                file(ex, path.substring("/files/".length()));
            } else if (path.endsWith("/playlist.m3u8") && !isFile(path)) {
                masterPlaylist(ex, path, query);
            } else if (path.endsWith("/chunks.m3u8") && !isFile(path)) {
                chunkPlaylist(ex, path, query);
            } else if (path.startsWith("/logos/") && path.endsWith(".png") && !isFile(path)) {
                // Every channel logo is the one placeholder image.
                send(ex, 200, "image/png", Files.readAllBytes(dataDir.resolve("logos/logo.png")));
            } else {
                file(ex, path.substring(1));
            }
        } catch (BadRequest e) {
            send(ex, e.status, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // Channels: decodes "properties", answers channels.json, with the update switched on if asked
    private void channels(HttpExchange ex, Map<String, String> query) throws IOException {
        lastProperties = decodeProperties(query.get("properties"));
        JsonObject root = JsonParser.parseString(text("channels.json", ex)).getAsJsonObject();
        String headerVersion = ex.getRequestHeaders().getFirst("X-Stub-Update");
        String version = headerVersion != null ? headerVersion : updateVersion;
        if (version != null) {
            JsonObject update = new JsonObject();
            update.addProperty("needUpdate", true);
            update.addProperty("canSkip", headerVersion != null
                    ? Boolean.parseBoolean(ex.getRequestHeaders().getFirst("X-Stub-Update-Can-Skip")) : updateCanSkip);
            update.addProperty("link_app", baseUrl() + "/files/new_version.apk");
            update.addProperty("app_version", version);
            root.getAsJsonObject("settings").add("update", update);
        }
        send(ex, 200, "application/json; charset=utf-8", root.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** URL-safe Base64 (padding optional) of {"first_install_time","launch_number","device_id","watch_time"}. */
    static Map<String, Object> decodeProperties(String value) {
        if (value == null || value.isEmpty()) throw new BadRequest(400, "properties missing");
        try {
            String json = new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("first_install_time", number(o, "first_install_time").longValue());
            map.put("launch_number", Math.toIntExact(number(o, "launch_number").longValue()));
            if (!o.get("device_id").getAsJsonPrimitive().isString()) throw new IllegalArgumentException("device_id");
            map.put("device_id", o.get("device_id").getAsString());
            map.put("watch_time", number(o, "watch_time").longValue());
            return Collections.unmodifiableMap(map);
        } catch (RuntimeException e) {
            throw new BadRequest(400, "properties do not decode: " + e);
        }
    }

    private static Number number(JsonObject o, String key) {
        if (!o.get(key).getAsJsonPrimitive().isNumber()) throw new IllegalArgumentException(key);
        return o.get(key).getAsBigDecimal().longValueExact();
    }

    // Day programme: the requested local day of the client's zone, for every channel
    private void dayProgram(HttpExchange ex, Map<String, String> query) throws IOException {
        LocalDate date;
        ZoneOffset offset;
        try {
            date = LocalDate.parse(query.getOrDefault("date", ""));
            offset = ZoneOffset.ofTotalSeconds(Integer.parseInt(query.getOrDefault("timezoneOffset", "0")));
        } catch (RuntimeException e) {
            throw new BadRequest(400, "bad date or timezoneOffset: " + e.getMessage());
        }
        Instant from = date.atStartOfDay().toInstant(offset);
        Instant to = date.plusDays(1).atStartOfDay().toInstant(offset);
        ProgramSchedule schedule = schedule(ex);
        JsonArray result = new JsonArray();
        for (int channelId : channelIds(ex)) {
            for (ProgramSchedule.Show show : schedule.between(channelId, from, to)) {
                JsonObject item = new JsonObject();
                item.addProperty("id", show.id());
                item.addProperty("channel_id", show.channelId());
                item.addProperty("title", show.title());
                item.addProperty("description", show.description());
                item.addProperty("start", PROGRAM_TIME.format(show.start().atOffset(offset)));
                item.addProperty("end", PROGRAM_TIME.format(show.end().atOffset(offset)));
                result.add(item);
            }
        }
        send(ex, 200, "application/json; charset=utf-8", result.toString().getBytes(StandardCharsets.UTF_8));
    }

    // Now and next for one channel by the clock; durations in seconds as ProgramModel reads them
    private void program(HttpExchange ex, Map<String, String> query) throws IOException {
        int channelId;
        try {
            channelId = Integer.parseInt(query.getOrDefault("id", ""));
        } catch (NumberFormatException e) {
            throw new BadRequest(400, "bad id");
        }
        Instant now = Instant.now();
        List<ProgramSchedule.Show> shows = schedule(ex).nowAndNext(channelId, now);
        if (shows.size() < 2) throw new BadRequest(404, "no programme");
        ProgramSchedule.Show current = shows.get(0);
        JsonObject o = new JsonObject();
        o.addProperty("current", current.title());
        o.addProperty("duration", current.end().getEpochSecond() - current.start().getEpochSecond());
        o.addProperty("next", shows.get(1).title());
        o.addProperty("time_start_next_program", current.end().getEpochSecond() - now.getEpochSecond());
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private ProgramSchedule schedule(HttpExchange ex) throws IOException {
        return new ProgramSchedule(JsonParser.parseString(text("programs.json", ex)).getAsJsonObject());
    }

    private List<Integer> channelIds(HttpExchange ex) throws IOException {
        List<Integer> ids = new ArrayList<>();
        JsonObject root = JsonParser.parseString(text("channels.json", ex)).getAsJsonObject();
        for (JsonElement channel : root.getAsJsonArray("channels")) {
            ids.add(channel.getAsJsonObject().get("id").getAsInt());
        }
        return ids;
    }

    // Nimble-style master playlist: line 4 is the chunk list URL carrying nimblesessionid
    private void masterPlaylist(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        streamDir(path);
        String sign = checkSign(query.get("wmsAuthSign"));
        long session = nextSession.incrementAndGet();
        sessions.add(session);
        String body = "#EXTM3U\n"
                + "#EXT-X-VERSION:3\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=" + (path.contains("_hq/") ? "2500000,RESOLUTION=1280x720" : "800000,RESOLUTION=640x360") + "\n"
                + "chunks.m3u8?nimblesessionid=" + session + "&wmsAuthSign=" + sign + "\n";
        send(ex, 200, "application/vnd.apple.mpegurl", body.getBytes(StandardCharsets.UTF_8));
    }

    // Live chunk list for a known session: a sliding window of segments by the clock, each dated
    private void chunkPlaylist(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        streamDir(path);
        checkSign(query.get("wmsAuthSign"));
        long session;
        try {
            session = Long.parseLong(query.getOrDefault("nimblesessionid", ""));
        } catch (NumberFormatException e) {
            throw new BadRequest(403, "nimblesessionid missing");
        }
        if (!sessions.contains(session)) throw new BadRequest(403, "unknown nimblesessionid");
        long last = Instant.now().getEpochSecond() / SEGMENT_SECONDS;
        StringBuilder body = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                + "\n#EXT-X-MEDIA-SEQUENCE:" + (last - 2) + "\n");
        for (long seq = last - 2; seq <= last; seq++) {
            body.append("#EXT-X-PROGRAM-DATE-TIME:").append(CHUNK_TIME.format(Instant.ofEpochSecond(seq * SEGMENT_SECONDS)))
                    .append("\n#EXTINF:").append(SEGMENT_SECONDS).append(".000,\n")
                    .append("seg-").append(seq).append(".ts?nimblesessionid=").append(session).append("\n");
        }
        send(ex, 200, "application/vnd.apple.mpegurl", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Path streamDir(String path) {
        Path dir = resolve(path.substring(1, path.lastIndexOf('/') + 1));
        if (dir == null || !Files.isDirectory(dir)) throw new BadRequest(404, "no such stream");
        return dir;
    }

    /** A wmsAuthSign as handed out through {{wms_sign}}: Base64 of time, hash and validity. */
    private String newSign() {
        long time = Instant.now().getEpochSecond();
        String payload = "server_time=" + time + "&hash_value=" + hash(time) + "&validminutes=" + SIGN_VALID_MINUTES;
        return Base64.getUrlEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
    }

    /** Returns the sign if it is one of ours and not expired, else answers 403. */
    private String checkSign(String sign) {
        try {
            Map<String, String> fields = parseQuery(new String(Base64.getUrlDecoder().decode(sign), StandardCharsets.UTF_8));
            long time = Long.parseLong(fields.get("server_time"));
            long minutes = Long.parseLong(fields.get("validminutes"));
            if (hash(time).equals(fields.get("hash_value")) && Instant.now().getEpochSecond() <= time + minutes * 60) {
                return sign;
            }
        } catch (RuntimeException ignored) {
            // falls through to 403
        }
        throw new BadRequest(403, "bad or expired wmsAuthSign");
    }

    private String hash(long time) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((secret + ":" + time).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest, 0, 12);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // Static files under the data dir; seg-N.ts picks segmentK.ts of the stream dir in turn
    private void file(HttpExchange ex, String relative) throws IOException {
        Path file = resolve(relative);
        Matcher segment = SEGMENT.matcher(relative.substring(relative.lastIndexOf('/') + 1));
        if ((file == null || !Files.isRegularFile(file)) && segment.matches()) {
            file = segmentFile(streamDir("/" + relative), Long.parseLong(segment.group(1)));
        }
        if (file == null || !Files.isRegularFile(file)) throw new BadRequest(404, "not found");
        String type = contentType(file.getFileName().toString());
        byte[] body = Files.readAllBytes(file);
        if (isText(type)) {
            body = placeholders(new String(body, StandardCharsets.UTF_8), ex).getBytes(StandardCharsets.UTF_8);
        }
        send(ex, 200, type, body);
    }

    private Path segmentFile(Path dir, long sequence) throws IOException {
        List<Path> segments;
        try (Stream<Path> files = Files.list(dir)) {
            segments = files.filter(p -> p.getFileName().toString().matches("segment\\d+\\.ts")).sorted().toList();
        }
        return segments.isEmpty() ? null : segments.get((int) (sequence % segments.size()));
    }

    private boolean isFile(String path) {
        Path file = resolve(path.substring(1));
        return file != null && Files.isRegularFile(file);
    }

    /** The file under the data dir, or null when the path tries to leave it. */
    private Path resolve(String relative) {
        Path file = dataDir.resolve(relative).normalize();
        return file.startsWith(dataDir) ? file : null;
    }

    private String text(String name, HttpExchange ex) throws IOException {
        return placeholders(Files.readString(dataDir.resolve(name)), ex);
    }

    private String placeholders(String text, HttpExchange ex) {
        String result = text.replace("{{server}}", baseUrl()).replace("{{server_host}}", hostPort())
                .replace("{{client_ip}}", ex.getRemoteAddress().getAddress().getHostAddress());
        return result.contains("{{wms_sign}}") ? result.replace("{{wms_sign}}", newSign()) : result;
    }

    private Integer failureFor(String path) {
        String best = null;
        for (String prefix : failures.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) best = prefix;
        }
        return best == null ? null : failures.get(best);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "json": return "application/json; charset=utf-8";
            case "xml": return "text/xml; charset=utf-8";
            case "m3u8": return "application/vnd.apple.mpegurl";
            case "html": return "text/html; charset=utf-8";
            case "js": return "application/javascript; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            case "ts": return "video/mp2t";
            case "png": return "image/png";
            case "apk": return "application/vnd.android.package-archive";
            default: return "application/octet-stream";
        }
    }

    private static boolean isText(String type) {
        return type.contains("charset") || type.equals("application/vnd.apple.mpegurl");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean noBody = body.length == 0 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Ends a request with the given status and message. */
    private static class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        BadRequest(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
