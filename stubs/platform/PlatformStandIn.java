package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the learning platform's server (APIDOMAIN / PORTALDOMAIN in config.txt), which
 * can't be had here. It listens on localhost (port 8765 by default) and answers from the files of
 * its data folder, keeps what the app posts or uploads in a store folder, and checks the request
 * signature the way auth/AuthUtils makes it.
 *
 * Data folder:
 *   keys.properties   accesskey=secret pairs; a request carrying auth=true must be signed by one.
 *   links.properties  POST path=GET path; what is posted to the first is listed by the second.
 *   <path>/<param>=<value>.<ext>  answer for a request of <path> carrying that parameter,
 *   <path>.<ext>    answer for any other request of <path>.
 *   A name may end in @<status> before its extension to answer with that status (e.g. uid=7@403.json).
 * Posted bodies are kept under store/<GET path>/uid=<uid>/ (forms and JSON percent-decoded, other
 * bodies as their bytes) and added to that path's JSON array
 * answer; uploaded files are kept under store/<path>/uid=<uid>/ and answered with their path.
 *
 * Start: java -cp target/classes platform.PlatformStandIn [port] [data folder] [store folder]
 */
public class PlatformStandIn {
    /** Query parameters that every request carries (HttpHelper.addCommonParams, AuthUtils). */
    private static final List<String> COMMON = Arrays.asList("macaddress", "deviceid", "useragent",
            "api_version", "lang", "auth", "accesskey", "timestamp", "authtoken", "requestfrom");

    private final File data;
    private final File store;
    private HttpServer server;

    public PlatformStandIn(File data, File store) {
        this.data = data;
        this.store = store;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File data = new File(args.length > 1 ? args[1] : "stubs/platform/data");
        File store = new File(args.length > 2 ? args[2] : "target/platform-store");
        new PlatformStandIn(data, store).start(port);
        System.out.println("platform stand-in on http://localhost:" + port + " data " + data + " store " + store);
    }

    public PlatformStandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The port listened on (start(0) takes a free one). */
    public int port() {
        return server.getAddress().getPort();
    }

    /** What the app posted to (or uploaded through) the given path for a user, in arrival order. */
    public List<String> received(String path, String uid) throws IOException {
        List<String> bodies = new ArrayList<>();
        File[] files = new File(store, path + "/uid=" + uid).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) bodies.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
        return bodies;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            if (param(query, "auth").equals("true") && !signed(ex.getRequestMethod(), path, query)) {
                send(ex, 401, "text/plain", "authtoken mismatch".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String uid = param(query, "uid");
            if (ex.getRequestMethod().equals("GET")) {
                File answer = find(path, query);
                String posted = collection(path, uid);
                if (answer == null && posted == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else if (posted != null) {
                    String own = answer == null ? "[]" : read(answer).trim();
                    send(ex, status(answer), "application/json", join(own, posted).getBytes(StandardCharsets.UTF_8));
                } else {
                    sendFile(ex, answer);
                }
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            if (path.equals(HtmlToPdfService.PATH)) {
                send(ex, 200, "application/json", HtmlToPdfService.answer(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String kept;
            if (type != null && type.contains("multipart/form-data")) {
                kept = keepUpload(path, uid, type, body);
            } else {
                String links = load("links.properties").getProperty(path, path);
                boolean text = type == null || type.contains("x-www-form-urlencoded") || type.contains("json");
                kept = keep(links, uid, text ? percentDecode(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8) : body);
            }
            File answer = find(path, query);
            if (answer != null) sendFile(ex, answer);
            else send(ex, 200, "application/json", kept.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** AuthUtils signs METHOD + path + "?" + query (ending in accesskey and timestamp) with HMAC. */
    private boolean signed(String method, String path, String query) throws Exception {
        int at = query.lastIndexOf("&authtoken=");
        if (at < 0) return false;
        String secret = load("keys.properties").getProperty(param(query, "accesskey"));
        if (secret == null) return false;
        if (Long.parseLong(param(query, "timestamp")) < System.currentTimeMillis() / 1000) return false;
        String algorithm = load("keys.properties").getProperty("algorithm", "HmacSHA256");
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), algorithm));
        byte[] digest = mac.doFinal((method + path + "?" + query.substring(0, at)).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
        return hex.toString().equals(query.substring(at + "&authtoken=".length()));
    }

    /** The data file for a path: first one named after a request parameter, then the path's own. */
    private File find(String path, String query) {
        File dir = new File(data, path);
        for (String pair : query.split("&")) {
            if (!pair.contains("=") || COMMON.contains(pair.substring(0, pair.indexOf('=')))) continue;
            File f = named(dir, pair);
            if (f != null) return f;
        }
        return named(dir.getParentFile(), dir.getName());
    }

    private static File named(File dir, String base) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return null;
        for (File f : files) {
            String n = f.getName();
            if (f.isFile() && (n.equals(base) || n.startsWith(base + ".") || n.startsWith(base + "@"))) return f;
        }
        return null;
    }

    private static int status(File f) {
        if (f == null || !f.getName().contains("@")) return 200;
        String s = f.getName().substring(f.getName().indexOf('@') + 1);
        return Integer.parseInt(s.contains(".") ? s.substring(0, s.indexOf('.')) : s);
    }

    /** The posted items kept for a path and user, as the inside of a JSON array, or null. */
    private String collection(String path, String uid) throws IOException {
        List<String> items = received(path, uid);
        if (items.isEmpty()) return null;
        String all = "[]";
        for (String item : items) all = join(all, item);
        return all;
    }

    private String keep(String path, String uid, byte[] body) throws IOException {
        File dir = new File(store, path + "/uid=" + uid);
        dir.mkdirs();
        File f = new File(dir, String.format("%06d.json", count(dir)));
        Files.write(f.toPath(), body);
        return new String(body, StandardCharsets.UTF_8);
    }

    private String keepUpload(String path, String uid, String type, byte[] body) throws IOException {
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String sep = new String(boundary, StandardCharsets.ISO_8859_1);
        StringBuilder answer = new StringBuilder("[");
        for (String part : text.split(java.util.regex.Pattern.quote(sep))) {
            int headEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("filename=\"");
            if (headEnd < 0 || name < 0 || name > headEnd) continue;
            String fileName = new File(part.substring(name + 10, part.indexOf('"', name + 10))).getName();
            byte[] content = part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            File dir = new File(store, path + "/uid=" + uid);
            dir.mkdirs();
            File f = new File(dir, String.format("%06d-", count(dir)) + fileName);
            Files.write(f.toPath(), content);
            if (answer.length() > 1) answer.append(',');
            answer.append("{\"filepath\":\"").append(path).append("/uid=").append(uid).append('/').append(f.getName()).append("\"}");
        }
        return answer.append(']').toString();
    }

    /** One JSON array of the elements of a (an array) and b (an array or one value). */
    private static String join(String a, String b) {
        String inner = a.trim().substring(1, a.trim().length() - 1).trim();
        String t = b.trim();
        String more = t.startsWith("[") ? t.substring(1, t.length() - 1).trim() : t;
        if (inner.isEmpty()) return "[" + more + "]";
        return more.isEmpty() ? "[" + inner + "]" : "[" + inner + "," + more + "]";
    }

    /** Range requests ("bytes=N-") get the rest of the file with 206, as HttpHelper.rangeDownload resumes. */
    private void sendFile(HttpExchange ex, File f) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        long from = 0;
        if (range != null && range.startsWith("bytes=")) from = Long.parseLong(range.substring(6, range.indexOf('-')));
        byte[] all = Files.readAllBytes(f.toPath());
        if (from >= all.length && from > 0) {
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        byte[] part = Arrays.copyOfRange(all, (int) from, all.length);
        if (range != null) ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
        send(ex, range != null ? 206 : status(f), mime(f.getName()), part);
    }

    private static void send(HttpExchange ex, int status, String mime, byte[] body) throws IOException {
        System.out.println("platform stand-in: " + ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " " + status);
        ex.getResponseHeaders().add("Content-Type", mime);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String mime(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (name.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    private Properties load(String name) throws IOException {
        Properties p = new Properties();
        File f = new File(data, name);
        if (f.exists()) try (InputStream in = new FileInputStream(f)) { p.load(in); }
        return p;
    }

    private static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return "";
    }

    /** Bodies come through CommonUtils.urlEncodeSpecialChars, which writes %XX escapes only. */
    private static String percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '%' && i + 2 < b.length && Character.digit(b[i + 1], 16) >= 0 && Character.digit(b[i + 2], 16) >= 0) {
                out.write(Integer.parseInt(new String(b, i + 1, 2, StandardCharsets.US_ASCII), 16));
                i += 2;
            } else {
                out.write(b[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int count(File dir) {
        String[] names = dir.list();
        return names == null ? 0 : names.length;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
