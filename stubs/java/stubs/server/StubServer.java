/*
 * Stand-in for the app's API server and its files server (uploads, media), for local runs and
 * tests. JDK HttpServer plus Gson, one port for all of it:
 *   API    http://127.0.0.1:PORT/song, /singer, ...           (system property okara.api)
 *   files  http://127.0.0.1:PORT/files/upload, .../upload-image (okara.files = .../files)
 *   media  http://127.0.0.1:PORT/media/NAME (a song's own: /media/SONG_ID/NAME), uploads at
 *          /files/RECORD_ID/NAME
 * Data is read from the file system: DIR/data.json and DIR/media/, where DIR is the system
 * property okara.stubdata, else "stubs/data" relative to the working directory (project root).
 * Strings in the data that start with "media/" are sent as URLs on the host:port of the request.
 * Lyric files (media/lyric.json) are a JSON array of lines {"startSentence": ms, "sentence":
 * text, "words": [{"start": ms, "duration": ms, "text": "word "}]}. Word starts are absolute ms in
 * the beat, like startSentence, and the word texts joined give the sentence.
 * Replies follow ApiResponse: lists are {"total":N,"data":[...]}, errors
 * {"error":{"code":N,"message":"..."}} with HTTP 200, except 404 for an unknown path.
 */
package stubs.server;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");
    private static StubServer forApp;

    private final HttpServer server;
    private final File dataDir;
    private final File store;
    private final JsonObject data;
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> records = new ConcurrentHashMap<>();
    /** The form fields of each upload, in order, for the tests to read. */
    public final List<Map<String, String>> uploads = new CopyOnWriteArrayList<>();
    /** The entries sent to events, for the tests to read. */
    public final List<JsonObject> eventEntries = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger(1000);

    /** An API error, answered as {"error":{...}} with HTTP 200. */
    private static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A multipart part that had a filename. */
    private record Part(String filename, byte[] content) {
    }

    private StubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        try (Reader r = Files.newBufferedReader(new File(dataDir, "data.json").toPath(), UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        // Each song gets links of its own to the shared media files, and the names of its singers.
        for (JsonObject song : list("songs")) {
            String own = "media/" + song.get("song_id").getAsString() + "/";
            data.getAsJsonObject("song_links").entrySet().forEach(e -> song.addProperty(e.getKey(),
                    e.getValue().getAsString().replace("media/", own)));
            List<String> names = new ArrayList<>();
            for (JsonElement id : song.getAsJsonArray("singer_ids")) {
                names.add(find("singers", "singer_id", id.getAsString()).get("title").getAsString());
            }
            song.addProperty("singer_names", String.join(", ", names));
        }
        store = Files.createTempDirectory("okara-stub").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public static StubServer start(int port) {
        return start(port, new File(System.getProperty("okara.stubdata", "stubs/data")));
    }

    public static StubServer start(int port, File dataDir) {
        try {
            return new StubServer(port, dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts once per JVM on a free port and points okara.api and okara.files at it. */
    public static synchronized StubServer startForApp() {
        if (forApp == null) {
            forApp = start(0);
            System.setProperty("okara.api", forApp.apiUrl());
            System.setProperty("okara.files", forApp.filesUrl());
        }
        return forApp;
    }

    /** The HTTP server itself, for a test that answers a path its own way. */
    public HttpServer http() {
        return server;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + port();
    }

    public String filesUrl() {
        return apiUrl() + "/files";
    }

    public void stop() {
        synchronized (StubServer.class) {
            if (forApp == this) {
                forApp = null;
            }
        }
        server.stop(0);
        try {
            Files.walk(store.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/media/")) {
                serve(ex, new File(dataDir, "media"), path.substring(path.lastIndexOf('/') + 1));
                return;
            }
            if (path.startsWith("/files/") && !ex.getRequestMethod().equals("POST")) {
                serve(ex, store, path.substring(7));
                return;
            }
            Map<String, String> p = new HashMap<>();
            Map<String, Part> files = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                multipart(body, type, p, files);
            } else {
                form(new String(body, ISO_8859_1), p);
            }
            JsonElement reply = route(path, p, files, base);
            send(ex, reply == null ? 404 : 200, reply == null ? error(404, "No such path: " + path)
                    : links(reply, base));
        } catch (ApiError e) {
            send(ex, 200, error(e.code, e.getMessage()));
        } catch (RuntimeException e) {
            send(ex, 500, error(500, e.toString()));
        } finally {
            ex.close();
        }
    }

    private JsonElement route(String path, Map<String, String> p, Map<String, Part> files, String base)
            throws IOException {
        switch (path) {
        case "/song":
            String singer = p.get("singer_id");
            return page(sorted(list("songs").stream().filter(s -> is(s, "cat_id", p.get("cat_id"))
                    && is(s, "collection_id", p.get("collection_id")) && (blank(singer)
                    || s.getAsJsonArray("singer_ids").contains(new JsonPrimitive(singer)))).toList(),
                    p.getOrDefault("ordering", "0")), p);
        case "/song/search":
            return page(sorted(matching("songs", p.get("q"), "title", "singer_names"), p.get("ordering")), p);
        case "/song/top":
            return page(sorted(list("songs"), "1"), p);
        case "/song/details":
            return known("songs", "song_id", p.get("song_id"));
        case "/song/backgrounds":
            return listOf(data.get("backgrounds"));
        case "/singer":
            return page(list("singers").stream().filter(gender(p)).toList(), p);
        case "/singer/search":
            return page(matching("singers", p.get("q"), "title").stream().filter(gender(p)).toList(), p);
        case "/singer/info":
            return known("singers", "singer_id", p.get("singer_id"));
        case "/category":
            return listOf(data.get("categories"));
        case "/collection":
            return listOf(data.get("collections"));
        case "/app/init_session":
        case "/user/logout":
            JsonObject session = new JsonObject();
            session.addProperty("session_id", UUID.randomUUID().toString().replace("-", ""));
            return session;
        case "/app/cfg":
            return data.get("config");
        case "/app/rooms":
            return page(list("rooms"), p);
        case "/event":
            return listOf(data.get("events"));
        case "/event/songs":
            List<JsonObject> songs = new ArrayList<>();
            for (JsonElement id : known("events", "event_id", p.get("event_id")).getAsJsonArray("song_ids")) {
                songs.add(find("songs", "song_id", id.getAsString()));
            }
            return page(songs, p);
        case "/event/sendrecord":
            known("events", "event_id", p.get("event_id"));
            if (!records.containsKey(String.valueOf(p.get("record_id")))) {
                throw new ApiError(404, "Unknown record");
            }
            JsonObject entry = new JsonObject();
            p.forEach(entry::addProperty);
            synchronized (eventEntries) {
                eventEntries.add(entry);
            }
            return message("Record sent to the event");
        case "/user/login_fb":
            String token = p.get("token");
            if (blank(token)) {
                throw new ApiError(400, "Missing token");
            }
            return users.computeIfAbsent(token, t -> {
                int n = ids.incrementAndGet();
                JsonObject user = new JsonObject();
                user.addProperty("user_id", String.valueOf(n));
                user.addProperty("name", "Người hát " + n);
                user.addProperty("avatar", "media/avatar.png");
                user.addProperty("link", "media/page.html");
                return user;
            });
        case "/files/upload":
            return upload(p, files.get("file"), base);
        case "/files/upload-image":
            return uploadImage(p, files.get("image"), base);
        default:
            return null;
        }
    }

    /** Stores the file under a record, a known record_id or a new one. */
    private JsonObject upload(Map<String, String> p, Part file, String base) throws IOException {
        if (file == null) {
            throw new ApiError(400, "Missing file");
        }
        String id = p.get("record_id");
        if (id == null || !records.containsKey(id)) {
            id = "r" + ids.incrementAndGet();
        }
        String link = save(id, file.filename(), file.content(), base);
        uploads.add(p);
        JsonObject record = new JsonObject();
        record.addProperty("record_id", id);
        record.addProperty("link", link);
        records.put(id, record);
        JsonObject reply = message("Record uploaded");
        reply.addProperty("record_id", id);
        reply.addProperty("linkshare", link);
        reply.add("data", record);
        return reply;
    }

    private JsonObject uploadImage(Map<String, String> p, Part file, String base) throws IOException {
        String id = p.get("record_id");
        if (id == null || !records.containsKey(id)) {
            throw new ApiError(404, "Unknown record");
        }
        if (file == null) {
            throw new ApiError(400, "Missing image");
        }
        String index = p.getOrDefault("index", "0");
        String name = file.filename();
        JsonObject reply = message("Image " + index + " saved");
        reply.addProperty("link", save(id, "image" + index + name.substring(Math.max(0, name.lastIndexOf('.'))),
                file.content(), base));
        return reply;
    }

    /** Writes STORE/id/name and answers the link that serves it. */
    private String save(String id, String name, byte[] content, String base) throws IOException {
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.isEmpty() || name.startsWith(".")) {
            name = "file" + name;
        }
        File dir = new File(store, id);
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), content);
        return base + "/files/" + id + "/" + name;
    }

    /** Sends a file under root with its Content-Length, or a 404. */
    private void serve(HttpExchange ex, File root, String name) throws IOException {
        File f = new File(root, name);
        if (!f.isFile() || !f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            send(ex, 404, error(404, "No such file: " + name));
            return;
        }
        String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1);
        String type = Map.of("mp3", "audio/mpeg", "mp4", "video/mp4", "png", "image/png", "jpg", "image/jpeg",
                "json", "application/json; charset=utf-8", "html", "text/html; charset=utf-8")
                .getOrDefault(ext, "application/octet-stream");
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(f.length()));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
        Files.copy(f.toPath(), ex.getResponseBody());
    }

    private static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** Adds the pairs of a form-encoded string; a later key replaces an earlier one. */
    private static void form(String s, Map<String, String> p) {
        if (s == null) {
            return;
        }
        for (String pair : s.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                p.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
        }
    }

    /**
     * Splits a multipart/form-data body on the boundary of its Content-Type. Parts with a filename
     * go to files, the others to fields.
     */
    private static void multipart(byte[] body, String type, Map<String, String> fields, Map<String, Part> files) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!m.find()) {
            throw new ApiError(400, "No multipart boundary");
        }
        byte[] delim = ("\r\n--" + m.group(1).trim()).getBytes(ISO_8859_1);
        // A leading CRLF makes the first delimiter look like the others.
        byte[] b = new byte[body.length + 2];
        b[0] = '\r';
        b[1] = '\n';
        System.arraycopy(body, 0, b, 2, body.length);
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= b.length || (b[start] == '-' && b[start + 1] == '-')) {
                break;
            }
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(ISO_8859_1), start);
            int next = headEnd < 0 ? -1 : indexOf(b, delim, headEnd + 4);
            if (next < 0) {
                throw new ApiError(400, "Bad multipart body");
            }
            String head = new String(b, start, headEnd - start, UTF_8);
            byte[] content = Arrays.copyOfRange(b, headEnd + 4, next);
            Matcher name = NAME.matcher(head);
            Matcher filename = FILENAME.matcher(head);
            if (name.find()) {
                if (filename.find()) {
                    files.put(name.group(1), new Part(filename.group(1), content));
                } else {
                    fields.put(name.group(1), new String(content, UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = from; i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (b[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private List<JsonObject> list(String key) {
        List<JsonObject> result = new ArrayList<>();
        data.getAsJsonArray(key).forEach(e -> result.add(e.getAsJsonObject()));
        return result;
    }

    private JsonObject find(String key, String idKey, String id) {
        return list(key).stream().filter(o -> o.get(idKey).getAsString().equals(id)).findFirst().orElse(null);
    }

    private JsonObject known(String key, String idKey, String id) {
        JsonObject o = find(key, idKey, id);
        if (o == null) {
            throw new ApiError(404, "Unknown " + idKey + ": " + id);
        }
        return o;
    }

    /** Items whose fields contain q, ignoring case; all items for a blank q. */
    private List<JsonObject> matching(String key, String q, String... fields) {
        String needle = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        return list(key).stream().filter(o -> Arrays.stream(fields)
                .anyMatch(f -> o.get(f).getAsString().toLowerCase(Locale.ROOT).contains(needle))).toList();
    }

    /** Ordering "0" newest first, "1" hottest first, anything else as it is. */
    private static List<JsonObject> sorted(List<JsonObject> songs, String ordering) {
        String key = "0".equals(ordering) ? "created" : "1".equals(ordering) ? "views" : null;
        if (key == null) {
            return songs;
        }
        List<JsonObject> result = new ArrayList<>(songs);
        result.sort(Comparator.comparing((JsonObject s) -> s.get(key).getAsString(),
                key.equals("views") ? Comparator.comparingInt(Integer::parseInt) : Comparator.naturalOrder())
                .reversed());
        return result;
    }

    /** Gender 0 (or none) all, 1 male, 2 female, 3 band. */
    private static Predicate<JsonObject> gender(Map<String, String> p) {
        int g = num(p.get("gender"), 0);
        return s -> g == 0 || s.get("gender").getAsInt() == g;
    }

    /** True when the filter value is blank or "0" (no filter) or equals the item's field. */
    private static boolean is(JsonObject o, String key, String value) {
        return blank(value) || value.equals("0") || value.equals(o.get(key).getAsString());
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** {"total":N,"data":[...]} for offset and limit (default 0 and 20). */
    private static JsonObject page(List<JsonObject> items, Map<String, String> p) {
        int offset = Math.min(Math.max(num(p.get("offset"), 0), 0), items.size());
        int limit = Math.max(num(p.get("limit"), 20), 0);
        JsonArray array = new JsonArray();
        items.subList(offset, Math.min(items.size(), offset + limit)).forEach(array::add);
        JsonObject o = listOf(array);
        o.addProperty("total", items.size());
        return o;
    }

    private static JsonObject listOf(JsonElement array) {
        JsonObject o = new JsonObject();
        o.addProperty("total", array.getAsJsonArray().size());
        o.add("data", array);
        return o;
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static JsonObject error(int code, String text) {
        JsonObject o = new JsonObject();
        o.add("error", message(text));
        o.getAsJsonObject("error").addProperty("code", code);
        return o;
    }

    /** A copy in which strings starting with "media/" are URLs on base. */
    private static JsonElement links(JsonElement e, String base) {
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            e.getAsJsonArray().forEach(x -> a.add(links(x, base)));
            return a;
        }
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            e.getAsJsonObject().entrySet().forEach(x -> o.add(x.getKey(), links(x.getValue(), base)));
            return o;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("media/")) {
            return new JsonPrimitive(base + "/" + e.getAsString());
        }
        return e;
    }
}
