// Stand-in for the app's backend: a small in-memory replacement of the server behind
// www.api.example and www.alpha.example, used by the tests and the start command.
package petserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS server for POST /api4/apix (operation in the parameter "mode") and GET /uploads/<name>.
 * Modes run one at a time (under this object's lock), so they need no locking of their own.
 */
public class PetServer {
    private static PetServer running;

    private final int port = Integer.getInteger("petserver.port", 443);
    private final Map<String, Mode> modes = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final AtomicInteger uploadCount = new AtomicInteger();
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final JSONObject data;
    private final HttpsServer http;
    final UserModes users;
    final PetModes pets;
    final CoinModes coins;
    final ShopModes shops;
    final FeedModes feeds;
    final FriendModes friends;
    final NotificationModes notifications;

    /** Starts the server once per JVM; later calls return the running one. */
    public static synchronized PetServer start() {
        if (running == null) {
            try {
                running = new PetServer();
            } catch (Exception e) {
                throw new IllegalStateException("server did not start", e);
            }
        }
        return running;
    }

    private PetServer() throws Exception {
        String dataFile = System.getProperty("petserver.data", "stubs/server/data.json");
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        mode("check_apps_start", r -> ok(data.getJSONObject("apps_setting")));
        users = new UserModes(this);
        pets = new PetModes(this);
        new ProfileModes(this);
        new AccountModes(this);
        new VoteModes(this);
        shops = new ShopModes(this);
        coins = new CoinModes(this);
        feeds = new FeedModes(this);
        friends = new FriendModes(this);
        notifications = new NotificationModes(this);

        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http.createContext("/api4/apix", this::api);
        http.createContext("/uploads/", this::upload);
        http.setExecutor(pool);
        http.start();
        System.out.println("[server] listening on 127.0.0.1:" + port);
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("petserver.keystore", "target/test.jks"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** Adds (or replaces) the operation for a value of the parameter "mode"; returns the one it replaces. */
    public Mode mode(String name, Mode mode) {
        return modes.put(name, mode);
    }

    /** The operator data file, parsed; live, so a test may change it. */
    public JSONObject data() {
        return data;
    }

    /** The live user object (with its private fields), null if there is none. */
    public synchronized JSONObject user(String userId) {
        return users.get(userId);
    }

    /** The live pet object, null if there is none. */
    public synchronized JSONObject pet(String petId) {
        return pets.get(petId);
    }

    /** The live post object (feed item source), null if there is none or it was deleted. */
    public synchronized JSONObject post(String activityId) {
        return feeds.get(activityId);
    }

    /** The latest unused code issued for a phone number or e-mail address, null if none. */
    public synchronized String codeFor(String phoneOrEmail) {
        return users.codeFor(phoneOrEmail);
    }

    // ---- reply envelopes

    public static JSONObject ok(Object content) {
        return json("rscode", "0", "content", content);
    }

    public static JSONObject error(String en, String zh) {
        return json("rscode", "1", "error", en, "en_error", en, "zh_error", zh);
    }

    public static JSONObject invalidUser() {
        return json("rscode", "2", "error", "invalid user");
    }

    /** The reply for a list: the rows, or an error ("no record") if there are none, as the app expects. */
    public static JSONObject list(JSONArray rows) {
        return rows.length() == 0 ? error("No records found", "找不到紀錄") : ok(rows);
    }

    /** A JSON object from alternating keys and values. */
    public static JSONObject json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    // ---- text and times

    /** A time as replies carry it: "yyyy-MM-dd HH:mm:ss" in GMT (seconds since the epoch in). */
    static String time(long seconds) {
        return gmt().format(new Date(seconds * 1000));
    }

    /** The seconds since the epoch of a time written as replies carry it, -1 if it is not one. */
    static long seconds(String time) {
        try {
            return gmt().parse(time).getTime() / 1000;
        } catch (ParseException e) {
            return -1;
        }
    }

    private static SimpleDateFormat gmt() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    /** Text the app sent URL-encoded (names, nicknames, posts), decoded; as it came if it does not decode. */
    static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return text;
        }
    }

    /** URL-encoded text as bold HTML, for reply texts the app shows with Html.fromHtml. */
    static String bold(String encoded) {
        String t = decode(encoded);
        return "<b>" + t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</b>";
    }

    // ---- HTTP

    private void api(HttpExchange ex) throws IOException {
        String mode = "?";
        JSONObject reply;
        try {
            Request request = Request.parse(ex, this);
            mode = request.get("mode");
            Mode m = modes.get(mode);
            if (m == null) {
                reply = error("unknown mode: " + mode, "未知的操作: " + mode);
            } else {
                synchronized (this) {
                    reply = coins.award(mode, request, m.handle(request));
                }
            }
            // Screens that send a request_id drop replies that do not carry theirs back.
            if (!request.get("request_id").isEmpty()) reply.put("request_id", request.get("request_id"));
        } catch (Exception e) {
            e.printStackTrace();
            reply = error("server error: " + e, "伺服器錯誤");
        }
        System.out.println("[server] " + mode + " -> " + reply.optString("rscode"));
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void upload(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/uploads/".length());
        Upload u = uploads.get(name);
        System.out.println("[server] GET /uploads/" + name + " -> " + (u == null ? 404 : 200));
        if (u == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, u.type, u.bytes);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Keeps an uploaded file and returns the URL it is served at. */
    String store(byte[] bytes, String filename, String contentType) {
        int dot = filename.lastIndexOf('.');
        String ext = dot >= 0 && filename.substring(dot).matches("\\.[A-Za-z0-9]{1,5}") ? filename.substring(dot).toLowerCase() : "";
        String name = "f" + uploadCount.incrementAndGet() + ext;
        if (contentType == null || contentType.equals("application/octet-stream")) {
            String guessed = URLConnection.guessContentTypeFromName(name);
            contentType = guessed != null ? guessed : "application/octet-stream";
        }
        uploads.put(name, new Upload(contentType, bytes));
        return "https://www.api.example" + (port == 443 ? "" : ":" + port) + "/uploads/" + name;
    }

    private static class Upload {
        final String type;
        final byte[] bytes;

        Upload(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }
}
