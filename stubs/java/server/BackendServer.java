// Stand-in for the app's backend server (it can't be had here): see README.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;

/**
 * A small HTTP server on this machine's loopback that does the backend's work: the key exchange,
 * the settings and menu files, push ids, its clock, and the purchase and push records. Request
 * bodies are Shift_JIS name=value pairs joined by &amp;, with spaces sent as %20.
 */
public final class BackendServer {
    public static final int PORT = 18765;
    private static final Charset SJIS = Charset.forName("Shift_JIS");
    /** The three pairs of the key exchange; the second value is the app's user-agent suffix. */
    public static final String KEY_TEXT = "agent=android&suffix= DailyReaderApp/1.0&carrier=none";

    private static BackendServer running;

    private HttpServer http;
    private final KeyPair keyPair;
    private final AtomicLong nextId = new AtomicLong(1);
    /** The data files served by path, before the answers below; a test may add, replace or remove one. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Paths, or a host:port and path, that answer 404 for now, as a server missing a page does. */
    public final Set<String> missing = ConcurrentHashMap.newKeySet();
    /** Push ids it issued. */
    public final Set<String> pushIds = ConcurrentHashMap.newKeySet();
    /** Push registrations by google_id: the fields last sent. */
    public final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();
    /** Stored purchases by user (p7): the fields each sync sent. */
    public final Map<String, List<Map<String, String>>> purchases = new ConcurrentHashMap<>();

    private BackendServer() throws GeneralSecurityException, IOException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        files.put("/m/setting.xml", resource("setting.xml"));
        files.put("/m/menu.html", resource("menu.html"));
    }

    /** Starts the server once for this process, or starts it again after stop(). */
    public static synchronized BackendServer start() throws Exception {
        if (running == null) {
            running = new BackendServer();
        }
        if (running.http == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 16);
            server.createContext("/", running::handle);
            server.start();
            running.http = server;
        }
        return running;
    }

    /** Stops listening; the data stays for a later start(). */
    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("/server/" + name)) {
            return in.readAllBytes();
        }
    }

    /** Parses a request body. */
    public static Map<String, String> parse(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), pair.substring(eq + 1).replace("%20", " "));
            }
        }
        return fields;
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), SJIS);
            String path = exchange.getRequestURI().getPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            answer = missing.contains(path) || missing.contains(host + path) ? null : answer(path, parse(body));
            if (answer == null) {
                status = 404;
                answer = "not found".getBytes(StandardCharsets.US_ASCII);
            }
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private byte[] answer(String path, Map<String, String> p) throws GeneralSecurityException {
        if (files.containsKey(path)) {
            return files.get(path);
        }
        switch (path) {
        case "/m/k1.html":
            return keyPair.getPrivate().getEncoded();
        case "/m/k2.html": {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
            return cipher.doFinal(KEY_TEXT.getBytes(StandardCharsets.UTF_8));
        }
        case "/m/pushid.html": {
            String id = "An@" + Long.toString(System.currentTimeMillis(), 36) + nextId.getAndIncrement();
            pushIds.add(id);
            return text(id);
        }
        case "/m/date.html":
            return text("fin_cd=OK&time=" + now());
        case "/m/sync.html":
            return text(sync(p));
        case "/m/history.html":
            return text(history(p.get("p7")));
        case "/m/regist.html": {
            String googleId = p.get("google_id");
            String regId = p.get("reg_id");
            if (googleId == null || !pushIds.contains(googleId) || regId == null || regId.isEmpty()) {
                return text("2");
            }
            registrations.put(googleId, p);
            return text("1");
        }
        default:
            return null;
        }
    }

    private static byte[] text(String s) {
        return s.getBytes(SJIS);
    }

    private String sync(Map<String, String> p) {
        for (String key : new String[]{"p7", "p13", "p23", "p76", "p78", "p141", "p142"}) {
            if (p.get(key) == null || p.get(key).isEmpty()) {
                return "fin_cd=NG";
            }
        }
        List<Map<String, String>> list = purchases.computeIfAbsent(p.get("p7"), k -> new CopyOnWriteArrayList<>());
        list.removeIf(old -> old.get("p76").equals(p.get("p76")));
        list.add(p);
        return "fin_cd=OK";
    }

    private String history(String user) {
        List<String> products = new ArrayList<>(), orders = new ArrayList<>(), states = new ArrayList<>(),
                tokens = new ArrayList<>(), starts = new ArrayList<>(), ends = new ArrayList<>();
        String now = now();
        for (Map<String, String> r : purchases.getOrDefault(user == null ? "" : user, new ArrayList<>())) {
            if (r.get("p142").compareTo(now) > 0) {
                products.add(r.get("p13"));
                orders.add(r.get("p76"));
                states.add(r.get("p23"));
                tokens.add(r.get("p78"));
                starts.add(r.get("p141"));
                ends.add(r.get("p142"));
            }
        }
        if (products.isEmpty()) {
            return "fin_cd=OK";
        }
        return "fin_cd=OK&p7=" + user + "&p13=" + String.join(",", products) + "&p76=" + String.join(",", orders)
                + "&p77=" + String.join(",", states) + "&p78=" + String.join(",", tokens)
                + "&p143=" + String.join(",", starts) + "&p144=" + String.join(",", ends);
    }
}
