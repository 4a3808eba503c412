/*
 * Plays a local TorrServer for the app's client: one handler logs each request to requests, then
 * handle answers it, and any exception it throws becomes a 400 with the error text. seed and add
 * fill the shared torrents map through hold, keyed by lower-case info hash, and the torrents and
 * stream endpoints only read it, so a torrent must be seeded or added before it can be fetched or
 * streamed.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a TorrServer MatriX, not part of the app: plain HTTP on 127.0.0.1:8090 answering
 * what TorrServerClient asks. GET echo: its version. POST torrents: add a link (a .torrent is
 * fetched and its bencoded info dictionary read, the info hash being the SHA-1 of its bytes; a
 * magnet is matched by its btih among the torrents held) or get a held torrent. GET
 * stream/NAME?link=HASH&amp;index=ID: that file's bytes, Range honoured, read from the store
 * folder where a torrent's files lie under its name. With a login set, the API answers 401 unless
 * the Authorization header matches. It also serves the store's .torrent files (GET /NAME.torrent)
 * as a site offering them would, and makes a .torrent of files on disk (seed).
 */
public final class TorrServer {
    public static final String ADDRESS = "http://127.0.0.1:8090/";
    /** "METHOD uri [Range]" of every request received, oldest first. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final File store;
    private final HttpServer server;
    private final Map<String, Held> torrents = new ConcurrentHashMap<>();
    private volatile String version = "MatriX.135", authorization = "";

    /** A torrent held: info hash, name, files (paths as TorrServer lists them) and lengths. */
    private static final class Held {
        final String hash, name;
        final List<String> paths = new ArrayList<>();
        final List<Long> lengths = new ArrayList<>();
        Held(String hash, String name) { this.hash = hash; this.name = name; }
    }

    private TorrServer(File store) throws IOException {
        this.store = store;
        // Only the loopback address and the fixed port 8090 are bound, and nothing here can change
        // the port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 32);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (range == null ? "" : " " + range));
            try { handle(exchange); }
            catch (Exception error) { Https.send(exchange, 400, "text/plain", String.valueOf(error)); }
            finally { exchange.close(); }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts serving on 127.0.0.1:8090 with payload files (and .torrent files) in store. */
    public static TorrServer start(File store) throws IOException { return new TorrServer(store); }

    public void stop() { server.stop(0); }

    public void version(String value) { version = value; }

    /** Requires this login from now on (Basic authorization); an empty user turns it off. */
    public void login(String user, String password) {
        authorization = user.isEmpty() ? "" : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Makes NAME.torrent in the store of root (a file or folder in the store), holds it, gives its info hash. */
    public String seed(File root) throws Exception {
        TreeMap<String, Object> info = new TreeMap<>();
        List<File> files = new ArrayList<>();
        collect(root, files);
        ByteArrayOutputStream payload = new ByteArrayOutputStream(), pieces = new ByteArrayOutputStream();
        int pieceLength = 16384;
        List<Object> list = new ArrayList<>();
        for (File file : files) {
            payload.write(Files.readAllBytes(file.toPath()));
            TreeMap<String, Object> entry = new TreeMap<>();
            entry.put("length", file.length());
            entry.put("path", Arrays.asList(root.toPath().relativize(file.toPath()).toString().split("/")));
            list.add(entry);
        }
        byte[] all = payload.toByteArray();
        for (int at = 0; at < all.length; at += pieceLength) pieces.write(sha1(Arrays.copyOfRange(all, at, Math.min(all.length, at + pieceLength))));
        info.put("name", root.getName());
        info.put("piece length", (long) pieceLength);
        info.put("pieces", pieces.toByteArray());
        if (root.isDirectory()) info.put("files", list); else info.put("length", root.length());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, Collections.singletonMap("info", info));
        Files.write(new File(store, root.getName() + ".torrent").toPath(), out.toByteArray());
        return hold(out.toByteArray()).hash;
    }

    private static void collect(File file, List<File> files) {
        File[] children = file.listFiles();
        if (children == null) { files.add(file); return; }
        Arrays.sort(children);
        for (File child : children) collect(child, files);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith(".torrent")) {
            File file = new File(store, path.substring(path.lastIndexOf('/') + 1));
            if (file.isFile()) Https.send(exchange, 200, "application/x-bittorrent", Files.readAllBytes(file.toPath()));
            else Https.send(exchange, 404, "text/plain", "not found");
            return;
        }
        if (!authorization.isEmpty() && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            Https.send(exchange, 401, "text/plain", "401 Unauthorized");
        } else if (path.equals("/echo")) {
            Https.send(exchange, 200, "text/plain", version);
        } else if (path.equals("/torrents") && exchange.getRequestMethod().equals("POST")) {
            JSONObject request = new JSONObject(Https.body(exchange));
            // Any action other than "add" is treated as a lookup by hash. So "list", "rem" or
            // "drop" get a 404 or the held torrent's status, where TorrServer lists, removes or
            // drops torrents. The title and poster sent with an add are ignored; the title is
            // always the torrent's name.
            Held held = request.optString("action").equals("add") ? add(request.getString("link"))
                    : torrents.get(request.optString("hash").toLowerCase(Locale.ROOT));
            if (held == null) { Https.send(exchange, 404, "text/plain", "torrent not found"); return; }
            JSONArray stats = new JSONArray();
            for (int i = 0; i < held.paths.size(); i++)
                stats.put(new JSONObject().put("id", i + 1).put("path", held.paths.get(i)).put("length", held.lengths.get(i)));
            // The status never moves on. It stays at stat 1 with no files for a magnet and at 3
            // for a .torrent, with active_peers always 0, where TorrServer reports live values as
            // metadata and peers arrive.
            JSONObject status = new JSONObject().put("hash", held.hash).put("title", held.name).put("active_peers", 0).put("stat", held.name.isEmpty() ? 1 : 3);
            if (!held.name.isEmpty()) status.put("file_stats", stats);
            Https.send(exchange, 200, "application/json", status.toString());
        } else if (path.startsWith("/stream/")) {
            stream(exchange);
        } else {
            Https.send(exchange, 404, "text/plain", "404 page not found");
        }
    }

    /** Holds the torrent of a link: a magnet by its btih, any other link fetched as a .torrent. */
    private Held add(String link) throws Exception {
        Matcher magnet = Pattern.compile("(?i)^magnet:\\?(?:.*&)?xt=urn:btih:([0-9a-z]+)").matcher(link);
        if (magnet.find()) {
            String hash = btih(magnet.group(1));
            // Without the metadata a magnet has no files, as while no peer answers.
            return torrents.computeIfAbsent(hash, key -> new Held(key, ""));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode() + " for " + link);
        try (InputStream in = connection.getInputStream()) { return hold(in.readAllBytes()); }
    }

    /** 40 hex digits, or 32 base32 characters turned to hex. */
    private static String btih(String value) {
        if (value.length() == 40) return value.toLowerCase(Locale.ROOT);
        StringBuilder hex = new StringBuilder();
        long bits = 0;
        int count = 0;
        for (char c : value.toUpperCase(Locale.ROOT).toCharArray()) {
            bits = bits << 5 | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            if ((count += 5) >= 8) hex.append(String.format("%02x", (bits >> (count -= 8)) & 0xff));
        }
        return hex.toString();
    }

    /** Reads a .torrent's info dictionary, hashes its bytes and holds the torrent. */
    @SuppressWarnings("unchecked")
    private Held hold(byte[] torrent) throws Exception {
        int[] at = {1};
        Map<String, Object> info = null;
        int start = -1;
        if (torrent[0] != 'd') throw new IOException("not a .torrent");
        while (torrent[at[0]] != 'e') {
            String key = new String((byte[]) read(torrent, at), StandardCharsets.UTF_8);
            int from = at[0];
            Object value = read(torrent, at);
            if (key.equals("info")) { info = (Map<String, Object>) value; start = from; }
        }
        if (info == null) throw new IOException("no info dictionary");
        StringBuilder hash = new StringBuilder();
        for (byte value : sha1(Arrays.copyOfRange(torrent, start, at[0]))) hash.append(String.format("%02x", value));
        Held held = new Held(hash.toString(), text(info.get("name")));
        if (info.get("files") == null) {
            held.paths.add(held.name);
            held.lengths.add((Long) info.get("length"));
        } else for (Object item : (List<Object>) info.get("files")) {
            StringBuilder path = new StringBuilder(held.name);
            for (Object part : (List<Object>) ((Map<String, Object>) item).get("path")) path.append('/').append(text(part));
            held.paths.add(path.toString());
            held.lengths.add((Long) ((Map<String, Object>) item).get("length"));
        }
        torrents.put(held.hash, held);
        return held;
    }

    /** One bencoded value at at[0]: integers as Long, strings as byte[], lists, dictionaries. */
    private static Object read(byte[] data, int[] at) throws IOException {
        byte first = data[at[0]];
        if (first == 'i' || Character.isDigit(first)) {
            int end = at[0];
            while (data[end] != (first == 'i' ? 'e' : ':')) end++;
            long number = Long.parseLong(new String(data, at[0], end - at[0], StandardCharsets.US_ASCII).replace("i", ""));
            at[0] = end + 1;
            if (first == 'i') return number;
            at[0] += (int) number;
            return Arrays.copyOfRange(data, end + 1, at[0]);
        }
        if (first != 'l' && first != 'd') throw new IOException("bad bencode at " + at[0]);
        at[0]++;
        List<Object> list = new ArrayList<>();
        Map<String, Object> map = new TreeMap<>();
        while (data[at[0]] != 'e') {
            if (first == 'l') list.add(read(data, at));
            else map.put(text(read(data, at)), read(data, at));
        }
        at[0]++;
        return first == 'l' ? list : map;
    }

    private static String text(Object value) { return new String((byte[]) value, StandardCharsets.UTF_8); }

    @SuppressWarnings("unchecked")
    private static void write(ByteArrayOutputStream out, Object value) throws IOException {
        if (value instanceof Long) out.write(("i" + value + "e").getBytes(StandardCharsets.US_ASCII));
        else if (value instanceof String || value instanceof byte[]) {
            byte[] bytes = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value;
            out.write((bytes.length + ":").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
        } else if (value instanceof List) {
            out.write('l');
            for (Object item : (List<Object>) value) write(out, item);
            out.write('e');
        } else {
            out.write('d');
            for (Map.Entry<String, Object> entry : new TreeMap<>((Map<String, Object>) value).entrySet()) {
                write(out, entry.getKey());
                write(out, entry.getValue());
            }
            out.write('e');
        }
    }

    private static byte[] sha1(byte[] data) throws Exception { return MessageDigest.getInstance("SHA-1").digest(data); }

    /** The file's bytes from the store, the part a Range header asks for with 206. */
    private void stream(HttpExchange exchange) throws IOException {
        Map<String, String> query = new TreeMap<>();
        for (String part : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&"))
            query.put(part.replaceAll("=.*", ""), URLDecoder.decode(part.replaceAll("^[^=]*=?", ""), "UTF-8"));
        // The link must be the hash of a torrent already held. A magnet or .torrent URL here is
        // not added as TorrServer would, and any parameters other than link and index, such as
        // play, are ignored.
        Held held = torrents.get(String.valueOf(query.get("link")).toLowerCase(Locale.ROOT));
        int index = Integer.parseInt(query.getOrDefault("index", "1"));
        if (held == null || index < 1 || index > held.paths.size()) { Https.send(exchange, 404, "text/plain", "not found"); return; }
        File file = new File(store, held.paths.get(index - 1));
        long length = file.length(), from = 0, to = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher bytes = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(range));
        boolean ranged = range != null && bytes.matches();
        if (ranged) {
            if (bytes.group(1).isEmpty()) from = Math.max(0, length - Long.parseLong(bytes.group(2)));
            else {
                from = Long.parseLong(bytes.group(1));
                if (!bytes.group(2).isEmpty()) to = Math.min(to, Long.parseLong(bytes.group(2)));
            }
            if (from >= length || from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                Https.send(exchange, 416, "text/plain", "");
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(ranged ? 206 : 200, to - from + 1);
        byte[] part = new byte[(int) (to - from + 1)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            in.readFully(part);
            out.write(part);
        }
    }
}
