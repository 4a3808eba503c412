package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the TVLinks site, not part of the app: one profile (a library, its TVs and phones)
 * answering the app's `api.php?action=…` calls under https://remote-site.example/, the default
 * https://remote-hub.example/, https://remote-player.example/ and the legacy
 * https://old-site.example/app/, with cover images, small MP4 videos and HLS playlists under /covers/
 * and /media/.
 * The public methods are the other side: what a person does on the site or with the phone
 * remote. {@link #main} takes the same as commands on stdin (see {@link #run}).
 */
public final class Site {
    public static final String ADDRESS = "https://remote-site.example/", HUB = "https://remote-hub.example/",
            PLAYER = "https://remote-player.example/", LEGACY = "https://old-site.example/app/";
    private static final List<String> SORTS = Arrays.asList("recent", "added", "title", "title-desc", "progress", "manual");
    private static final long PAIR_LIFE = 120_000L, CODE_LIFE = 600_000L;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> devices = new LinkedHashMap<>(), items = new LinkedHashMap<>(), pairs = new HashMap<>(), phones = new LinkedHashMap<>();
    private final Map<String, Long> codes = new HashMap<>();
    private final Map<String, List<JSONObject>> queues = new HashMap<>();
    private final List<JSONObject> folders = new ArrayList<>();
    private final JSONObject sorts = new JSONObject(), orders = new JSONObject();
    private final String accessCode = hex(3).toUpperCase() + "-" + hex(3).toUpperCase();
    private long seq, version = 1, ids, stamp;
    private String current = "";

    private Site() {}

    /** A new, empty site, serving from now on (the previous one's state is dropped). */
    public static Site start() throws Exception {
        Site site = new Site();
        Https.serve("remote-site.example", site::handle);
        Https.serve("remote-hub.example", site::handle);
        Https.serve("remote-player.example", site::handle);
        Https.serve("old-site.example", exchange -> site.handle(exchange, "/app/"));
        return site;
    }

    // ---- the person's side ----

    /** Issues a six-digit pairing code, good for ten minutes and one TV. */
    public synchronized String code() {
        String code;
        do code = String.format("%06d", random.nextInt(1_000_000)); while (codes.containsKey(code));
        codes.put(code, System.currentTimeMillis() + CODE_LIFE);
        return code;
    }

    /** Confirms the TV that joined with this code; false when none has. */
    public synchronized boolean confirm(String code) {
        for (JSONObject device : devices.values())
            if (code.equals(device.optString("code")) && device.optBoolean("pending")) {
                put(device, "pending", false); current = device.optString("id"); return true;
            }
        return false;
    }

    /** A TV paired and confirmed at once (as after code, join and confirm): {deviceId, deviceKey}. */
    public synchronized JSONObject pair(String name) {
        JSONObject device = join(name, "");
        put(device, "pending", false); current = device.optString("id");
        return object("deviceId", device.optString("id"), "deviceKey", device.optString("key"));
    }

    /** Unpairs a TV: its next call gets 401. */
    public synchronized void remove(String deviceId) { devices.remove(deviceId); queues.remove(deviceId); }

    public synchronized List<String> devices() { return new ArrayList<>(devices.keySet()); }

    /**
     * Queues a command for the TV confirmed last, as the app reads it: {action: play, url, title,
     * position, duration, startMode, completed, live, kind}, {action: pause | resume | stop},
     * {action: seek, position}, {action: volume, level, expires} (expires defaults to 8 s from now).
     * Returns its seq.
     */
    public long command(JSONObject command) { return command(current, command); }

    public synchronized long command(String deviceId, JSONObject command) {
        JSONObject device = devices.get(deviceId);
        if (device == null) throw new IllegalStateException("no such TV: " + deviceId);
        JSONObject queued = copy(command);
        put(queued, "seq", ++seq); put(queued, "created", System.currentTimeMillis());
        if ("volume".equals(queued.optString("action")) && !queued.has("expires")) put(queued, "expires", System.currentTimeMillis() + 8000);
        if ("play".equals(queued.optString("action"))) {
            put(device, "url", queued.optString("url")); put(device, "title", queued.optString("title"));
            put(device, "position", queued.optDouble("position", 0)); put(device, "duration", queued.optDouble("duration", 0));
        }
        queues.computeIfAbsent(deviceId, key -> new ArrayList<>()).add(queued);
        return seq;
    }

    /** The last report of the TV confirmed last (null before one). */
    public JSONObject report() { return report(current); }

    public synchronized JSONObject report(String deviceId) {
        JSONObject device = devices.get(deviceId), report = device == null ? null : device.optJSONObject("report");
        return report == null ? null : copy(report);
    }

    /** How many polls a TV has made. */
    public synchronized int polls(String deviceId) { JSONObject device = devices.get(deviceId); return device == null ? 0 : device.optInt("polls"); }

    /**
     * Adds a library item: url and title, optionally favorite, folderId, position, duration,
     * completed, live, coverFit. The site gives it an id, times, an order and a cover it serves.
     * Returns its id.
     */
    public synchronized String add(JSONObject fields) {
        JSONObject item = copy(fields);
        String id = "i" + ++ids;
        long now = stamp = Math.max(System.currentTimeMillis(), stamp + 1);
        put(item, "id", id); put(item, "created", now); put(item, "updated", now);
        put(item, "order", items.size()); put(item, "coverUrl", ADDRESS + "covers/" + id + ".png");
        items.put(id, item); version++;
        return id;
    }

    /** Adds a folder; returns its id. */
    public synchronized String folder(String name) {
        String id = "f" + ++ids;
        folders.add(object("id", id, "name", name)); version++;
        return id;
    }

    /** Moves an item to a folder ("" for none). */
    public synchronized void move(String itemId, String folderId) { put(items.get(itemId), "folderId", folderId); version++; }

    /** Sets the manual order of a folder ("all" for the whole library). */
    public synchronized void order(String folderId, String... itemIds) { put(orders, folderId, new JSONArray(Arrays.asList(itemIds))); version++; }

    /** A copy of an item as the site holds it (position and duration follow the TV's reports). */
    public synchronized JSONObject item(String id) { return copy(items.get(id)); }

    /** The saved sort of a folder ("all" for the whole library), "recent" when none is saved. */
    public synchronized String sort(String folderId) { return sorts.optString(folderId, "recent"); }

    public synchronized String accessCode() { return accessCode; }

    /**
     * The phone scans the TV's QR: the link it encodes (https://pairing.example/mobile-pair.html#token=…
     * or tvlinks-remote://pair#token=…) claims that pair under the phone's name. False when no
     * pair waits for that token.
     */
    public synchronized boolean claim(String link, String phoneName) {
        String fragment = URI.create(link.trim()).getRawFragment();
        String token = fragment != null && fragment.matches("token=[a-f0-9]{48}") ? fragment.substring(6) : "";
        for (JSONObject pair : pairs.values())
            if (token.equals(pair.optString("token")) && live(pair) && "waiting".equals(pair.optString("status"))) {
                put(pair, "status", "pending"); put(pair, "name", phoneName); return true;
            }
        return false;
    }

    /** The paired phones: {id, name, created} each. */
    public synchronized List<JSONObject> phones() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject phone : phones.values()) out.add(copy(phone));
        return out;
    }

    // ---- the TV's side: api.php ----

    private void handle(HttpExchange exchange) throws java.io.IOException { handle(exchange, "/"); }

    /** Answers a request to the site whose api.php stands in folder. */
    private void handle(HttpExchange exchange, String folder) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.matches("/covers/i\\d+\\.png")) {
            boolean known;
            synchronized (this) { known = items.containsKey(path.substring(8, path.length() - 4)); }
            if (known) Https.send(exchange, 200, "image/png", cover(path.hashCode()));
            else Https.send(exchange, 404, "text/plain", "no cover");
            return;
        }
        if (path.startsWith("/media/")) { media(exchange, path.substring(7)); return; }
        String action = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery().replaceFirst("^action=", "");
        int status = 200; JSONObject answer;
        try {
            if (!path.equals(folder + "api.php")) throw new Failure(404, "Not found");
            if (!"POST".equals(exchange.getRequestMethod())) throw new Failure(405, "POST only");
            JSONObject body;
            try { body = new JSONObject(Https.body(exchange)); } catch (JSONException error) { throw new Failure(400, "Invalid JSON"); }
            synchronized (this) { answer = action(action, body); }
        } catch (Failure failure) {
            status = failure.status; answer = object("error", failure.getMessage());
        }
        Https.send(exchange, status, "application/json; charset=utf-8", answer.toString());
    }

    private JSONObject action(String action, JSONObject body) throws Failure {
        long now = System.currentTimeMillis();
        switch (action) {
            case "info": return object("protocol", 1, "name", "TVLinks");
            case "pair/join": {
                String code = body.optString("code");
                Long expires = codes.remove(code);
                if (expires == null || expires < now) throw new Failure(404, "Код не найден или устарел. Получите новый код на сайте.");
                JSONObject device = join("Телевизор " + (devices.size() + 1), code);
                return object("deviceId", device.optString("id"), "deviceKey", device.optString("key"), "pending", true);
            }
            case "screen/poll": {
                JSONObject device = device(body, true);
                put(device, "polls", device.optInt("polls") + 1); put(device, "capabilities", body.optJSONArray("capabilities"));
                JSONObject answer = object("serverTime", now, "pollAfterMs", 1000, "pending", device.optBoolean("pending"));
                if (device.optBoolean("pending")) return answer;
                JSONArray commands = new JSONArray();
                for (JSONObject command : queues.getOrDefault(device.optString("id"), new ArrayList<>()))
                    if (command.optLong("seq") > body.optLong("since")) commands.put(command);
                return put(put(put(answer, "commands", commands), "libraryVersion", version), "device",
                        object("id", device.optString("id"), "name", device.optString("name"), "url", device.optString("url"),
                                "title", device.optString("title"), "position", device.optDouble("position", 0), "duration", device.optDouble("duration", 0)));
            }
            case "screen/report": {
                JSONObject device = device(body, false), report = copy(body);
                report.remove("deviceKey"); put(report, "received", now); put(device, "report", report);
                JSONObject command = null;
                for (JSONObject queued : queues.getOrDefault(device.optString("id"), new ArrayList<>()))
                    if (queued.optLong("seq") == body.optLong("commandSeq")) command = queued;
                if (body.has("position") && (body.optDouble("position") > 0 || body.optBoolean("ended"))) {
                    put(device, "position", body.optDouble("position")); if (body.optDouble("duration") > 0) put(device, "duration", body.optDouble("duration"));
                    JSONObject item = command == null ? null : items.get(command.optString("itemId"));
                    for (JSONObject candidate : items.values()) if (item == null && candidate.optString("url").equals(device.optString("url"))) item = candidate;
                    if (item != null) progress(item, body, now);
                }
                return object("ok", true);
            }
            case "screen/library": {
                device(body, false);
                JSONObject answer = object("version", version, "accessCode", accessCode, "folders", new JSONArray(folders),
                        "sort", sorts.optString("all", "recent"), "sorts", copy(sorts), "orders", copy(orders));
                if (body.optLong("version", -1) == version) return put(answer, "notModified", true);
                return put(answer, "items", new JSONArray(items.values()));
            }
            case "screen/library/preferences": {
                device(body, false);
                String sort = body.optString("sort"), folderId = body.optString("folderId", null);
                if (!SORTS.contains(sort) || folderId == null) throw new Failure(400, "Нужны сортировка и папка.");
                boolean known = folderId.equals("all") || folderId.isEmpty();
                for (JSONObject folder : folders) known |= folder.optString("id").equals(folderId);
                if (!known) throw new Failure(404, "Папка не найдена.");
                put(sorts, folderId, sort); version++;
                return object("ok", true, "version", version);
            }
            case "screen/play": {
                JSONObject device = device(body, false), item = items.get(body.optString("itemId"));
                String mode = body.optString("startMode");
                if (item == null) throw new Failure(404, "Видео не найдено в библиотеке.");
                if (!Arrays.asList("start", "resume", "ask").contains(mode)) throw new Failure(400, "Неверный режим запуска.");
                JSONObject command = object("action", "play", "itemId", item.optString("id"), "url", item.optString("url"), "title", item.optString("title"),
                        "position", item.optDouble("position", 0), "duration", item.optDouble("duration", 0), "completed", item.optBoolean("completed"),
                        "live", item.optBoolean("live"), "startMode", mode);
                long number = command(device.optString("id"), command);
                put(item, "updated", now); version++;
                return object("command", put(command, "seq", number));
            }
            case "screen/phone/create": {
                JSONObject device = device(body, false);
                String id = "p" + hex(8), token = hex(24);
                pairs.put(id, object("id", id, "token", token, "deviceId", device.optString("id"), "status", "waiting", "expires", now + PAIR_LIFE));
                return object("pairId", id, "token", token, "expiresIn", PAIR_LIFE / 1000);
            }
            case "screen/phone/status": {
                JSONObject pair = pair(body);
                JSONObject answer = object("status", pair.optString("status"));
                if (pair.has("name")) put(answer, "name", pair.optString("name"));
                return answer;
            }
            case "screen/phone/approve": {
                JSONObject pair = pair(body);
                if (!"pending".equals(pair.optString("status"))) throw new Failure(409, "Телефон ещё не отсканировал QR-код.");
                JSONObject phone = object("id", "m" + hex(8), "name", pair.optString("name"), "created", now);
                phones.put(phone.optString("id"), phone); put(pair, "status", "paired"); put(pair, "phoneId", phone.optString("id"));
                return object("ok", true, "phone", phone);
            }
            case "screen/phone/cancel": {
                JSONObject pair = pair(body);
                pairs.remove(pair.optString("id"));
                return object("ok", true);
            }
            case "screen/phone/list": {
                device(body, false);
                return object("phones", new JSONArray(phones.values()));
            }
            case "screen/phone/remove": {
                device(body, false);
                if (phones.remove(body.optString("phoneId")) == null) throw new Failure(404, "Телефон не найден.");
                return object("ok", true);
            }
            default: throw new Failure(404, "Unknown action");
        }
    }

    /** The TV whose id and key the body carries; 401 otherwise, 403 while it waits for confirmation. */
    private JSONObject device(JSONObject body, boolean pendingAllowed) throws Failure {
        JSONObject device = devices.get(body.optString("deviceId"));
        if (device == null || !MessageDigest.isEqual(device.optString("key").getBytes(StandardCharsets.UTF_8), body.optString("deviceKey").getBytes(StandardCharsets.UTF_8)))
            throw new Failure(401, "Телевизор не привязан.");
        if (!pendingAllowed && device.optBoolean("pending")) throw new Failure(403, "Подключение ещё не подтверждено на сайте.");
        return device;
    }

    /** The phone pair of this TV named by pairId; 410 once cancelled or expired. */
    private JSONObject pair(JSONObject body) throws Failure {
        JSONObject device = device(body, false), pair = pairs.get(body.optString("pairId"));
        if (pair == null || !pair.optString("deviceId").equals(device.optString("id")) || !live(pair)) {
            if (pair != null && !live(pair)) pairs.remove(pair.optString("id"));
            throw new Failure(410, "QR-код больше не действует. Создайте новый.");
        }
        return pair;
    }

    private boolean live(JSONObject pair) { return "paired".equals(pair.optString("status")) || pair.optLong("expires") > System.currentTimeMillis(); }

    private JSONObject join(String name, String code) {
        JSONObject device = object("id", "tv-" + hex(6), "key", hex(24), "name", name, "code", code, "pending", true);
        devices.put(device.optString("id"), device);
        return device;
    }

    /** A report's position, duration and end become the item's progress. */
    private void progress(JSONObject item, JSONObject report, long now) {
        double position = report.optDouble("position"), duration = report.optDouble("duration");
        boolean ended = report.optBoolean("ended");
        if (position == item.optDouble("position", 0) && (duration <= 0 || duration == item.optDouble("duration", 0)) && ended == item.optBoolean("completed")) return;
        put(item, "position", position); if (duration > 0) put(item, "duration", duration);
        put(item, "completed", ended); put(item, "updated", now); version++;
    }

    // ---- served files ----

    /**
     * /media/<seconds>.mp4 (up to a day): an MP4 of that length, one AAC audio track of one-second
     * samples; /media/<seconds>.m3u8: an HLS media playlist of that length in segments of up to
     * ten seconds, each a /media/<seconds>.aac, ADTS AAC frames of silence.
     */
    private static void media(HttpExchange exchange, String name) throws java.io.IOException {
        int seconds = name.matches("\\d{1,5}\\.(mp4|m3u8|aac)") ? Integer.parseInt(name.replaceFirst("\\..*", "")) : -1;
        if (seconds < 0 || seconds > 86400) Https.send(exchange, 404, "text/plain", "no such media");
        else if (name.endsWith(".mp4")) Https.send(exchange, 200, "video/mp4", mp4(seconds));
        else if (name.endsWith(".aac")) Https.send(exchange, 200, "audio/aac", adts(seconds));
        else {
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int at = 0; at < seconds; at += 10) playlist.append("#EXTINF:").append(Math.min(10, seconds - at)).append(".0,\n").append(Math.min(10, seconds - at)).append(".aac\n");
            Https.send(exchange, 200, "application/vnd.apple.mpegurl", playlist.append("#EXT-X-ENDLIST\n").toString());
        }
    }

    /** ADTS frames (AAC LC, 44.1 kHz, mono, 1024 samples each) filling that many seconds, two zero bytes of payload each. */
    private static byte[] adts(int seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (long frame = 0; frame * 1024 < seconds * 44100L; frame++)
            out.writeBytes(new byte[] {(byte) 0xff, (byte) 0xf1, 0x50, 0x40, 0x01, 0x3f, (byte) 0xfc, 0, 0});
        return out.toByteArray();
    }

    static byte[] mp4(int seconds) {
        byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), ints(0x200), "isomiso2mp41".getBytes(StandardCharsets.US_ASCII));
        byte[] moov = moov(seconds, 0);
        moov = moov(seconds, ftyp.length + moov.length + 8);
        return concat(ftyp, moov, box("mdat", new byte[seconds]));
    }

    private static byte[] moov(int seconds, int dataOffset) {
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000), ms = ints(seconds * 1000);
        byte[] esds = full("esds", new byte[] {3, 25, 0, 0, 0, 4, 17, 0x40, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 2, 0x12, 0x10, 6, 1, 2});
        byte[] mp4a = box("mp4a", new byte[] {0, 0, 0, 0, 0, 0, 0, 1}, new byte[8], new byte[] {0, 2, 0, 16, 0, 0, 0, 0}, ints(44100 << 16), esds);
        byte[] stbl = box("stbl", full("stsd", ints(1), mp4a), full("stts", ints(1, seconds, 1000)), full("stsc", ints(1, 1, seconds, 1)),
                full("stsz", ints(1, seconds)), full("stco", ints(1, dataOffset)));
        byte[] minf = box("minf", full("smhd", new byte[4]), box("dinf", full("dref", ints(1), box("url ", ints(1)))), stbl);
        byte[] mdia = box("mdia", full("mdhd", ints(0, 0, 1000), ms, new byte[] {0x55, (byte) 0xc4, 0, 0}),
                full("hdlr", ints(0), "soun".getBytes(StandardCharsets.US_ASCII), new byte[13]), minf);
        byte[] tkhd = box("tkhd", ints(3, 0, 0, 1, 0), ms, new byte[8], new byte[] {0, 0, 0, 0, 1, 0, 0, 0}, matrix, new byte[8]);
        return box("moov", full("mvhd", ints(0, 0, 1000), ms, ints(0x10000), new byte[] {1, 0}, new byte[10], matrix, new byte[24], ints(2)),
                box("trak", tkhd, mdia));
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] content = concat(parts);
        return concat(ints(content.length + 8), type.getBytes(StandardCharsets.US_ASCII), content);
    }

    /** A box with version 0 and no flags. */
    private static byte[] full(String type, byte[]... parts) { return box(type, concat(new byte[4], concat(parts))); }

    private static byte[] ints(int... values) {
        ByteBuffer out = ByteBuffer.allocate(values.length * 4);
        for (int value : values) out.putInt(value);
        return out.array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    /** A 40x60 PNG of one colour drawn from seed. */
    static byte[] cover(int seed) {
        int width = 40, height = 60;
        byte[] rows = new byte[height * (1 + width * 3)];
        for (int y = 0, at = 0; y < height; y++) {
            rows[at++] = 0;
            for (int x = 0; x < width; x++) { rows[at++] = (byte) seed; rows[at++] = (byte) (seed >> 8); rows[at++] = (byte) (seed >> 16); }
        }
        Deflater deflater = new Deflater(); deflater.setInput(rows); deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream(); byte[] buffer = new byte[4096];
        while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32(); crc.update(type.getBytes(StandardCharsets.US_ASCII)); crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array()); out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(data); out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- the command line ----

    /**
     * Runs one command of the other side and returns what it prints: code | confirm CODE |
     * pair [NAME] | devices | remove ID | play URL [POSITION [TITLE…]] | pause | resume | stop |
     * seek SECONDS | volume LEVEL [EXPIRY_SECONDS] | report | item URL [TITLE…] | folder NAME |
     * move ITEM FOLDER | order FOLDER ITEM… | claim LINK [NAME…] | phones | access.
     */
    public String run(String line) throws JSONException {
        String[] words = line.trim().split("\\s+");
        String after1 = tail(line, 1), after2 = tail(line, 2), after3 = tail(line, 3);
        switch (words[0]) {
            case "code": return code();
            case "confirm": return String.valueOf(confirm(words[1]));
            case "pair": return pair(after1.isEmpty() ? "Телевизор" : after1).toString();
            case "devices": return devices().toString();
            case "remove": remove(words[1]); return "removed";
            case "play": return String.valueOf(command(object("action", "play", "url", words[1],
                    "position", words.length > 2 ? Double.parseDouble(words[2]) : 0, "title", after3.isEmpty() ? "Видео" : after3)));
            case "pause": case "resume": case "stop": return String.valueOf(command(object("action", words[0])));
            case "seek": return String.valueOf(command(object("action", "seek", "position", Double.parseDouble(words[1]))));
            case "volume": {
                JSONObject volume = object("action", "volume", "level", Integer.parseInt(words[1]));
                if (words.length > 2) put(volume, "expires", System.currentTimeMillis() + 1000 * Long.parseLong(words[2]));
                return String.valueOf(command(volume));
            }
            case "report": return String.valueOf(report());
            case "item": return add(object("url", words[1], "title", after2.isEmpty() ? "Видео" : after2));
            case "folder": return folder(after1);
            case "move": move(words[1], words[2]); return "moved";
            case "order": order(words[1], Arrays.copyOfRange(words, 2, words.length)); return "ordered";
            case "claim": return String.valueOf(claim(words[1], after2.isEmpty() ? "Телефон" : after2));
            case "phones": return phones().toString();
            case "access": return accessCode();
            default: return "unknown command: " + words[0];
        }
    }

    /** The text of line after its first n words. */
    private static String tail(String line, int n) {
        String[] parts = line.trim().split("\\s+", n + 1);
        return parts.length > n ? parts[n] : "";
    }

    /** Serves the site and reads commands from stdin, one a line (see {@link #run}). */
    public static void main(String[] args) throws Exception {
        Site site = start();
        System.out.println("Site stand-in on " + ADDRESS + ", " + HUB + ", " + PLAYER + " and " + LEGACY + " (hosts file: stubs/hosts)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try { System.out.println(site.run(line)); } catch (RuntimeException | JSONException error) { System.out.println("error: " + error); }
        }
        System.exit(0);
    }

    // ---- small helpers ----

    private String hex(int bytes) {
        byte[] value = new byte[bytes]; random.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static JSONObject object(Object... pairs) {
        JSONObject out = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) put(out, (String) pairs[i], pairs[i + 1]);
        return out;
    }

    private static JSONObject put(JSONObject target, String key, Object value) {
        try { return target.put(key, value); } catch (JSONException error) { throw new IllegalArgumentException(error); }
    }

    private static JSONObject copy(JSONObject source) {
        try { return new JSONObject(source.toString()); } catch (JSONException error) { throw new IllegalArgumentException(error); }
    }

    private static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }
}
