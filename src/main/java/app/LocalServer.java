/*
 * Serves HTTP/1.1 with exactly one request per connection. start binds the socket and runs an
 * accept loop on a daemon thread pool. Each accepted socket is parsed by handleConnection into a
 * Request, passed through serve (path check, session check, then handlers) and written back by
 * send, which streams String, InputStream or File bodies before the socket is closed. The handler
 * list is read by every connection thread without locking, so addHandler calls belong before
 * start.
 */
package app;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.config.CommonUtils;
import auth.SessionTokenGuard;
import crypto.CipherFactory;
import crypto.CryptoUtils;

/**
 * The app's local HTTP server. It listens on the loopback address only and hands each request to
 * the handlers in the order they were added; the first non-null response is sent. It is its own
 * PathMapper: mapPath gives the MIME type of a path, mapRequestPath the file under the document
 * root. File bodies are sent with byte ranges ("Range: bytes=") and are decrypted on the way when
 * they are encrypted files (CommonUtils.isEncryptedFile) and the encrypted file list is not empty.
 * A request path with a ".." segment is refused.
 */
public class LocalServer implements PathMapper {

    /**
     * These are the methods accepted from the request line; any other token, compared after
     * upper-casing, gets 400.
     */
    public enum HttpMethod { GET, POST, PUT, DELETE, HEAD, OPTIONS, PATCH }

    /** Cookies of one request, from its Cookie header. */
    public static class Cookies {
        private final Map<String, String> values = new HashMap<>();

        /**
         * Splits on ';' and on the first '=' of each pair, so "a=1; b=x=y" gives a→"1" and
         * b→"x=y". Pairs with no name before '=' are dropped, a repeated name keeps its last
         * value, and a null header leaves the map empty.
         */
        Cookies(String header) {
            if (header == null) return;
            for (String pair : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }

        /**
         * Returns null when the cookie is absent.
         */
        public String getCookieValue(String name) {
            return values.get(name);
        }
    }

    public static class Request {
        private final HttpMethod method;
        private final String queryString;
        private final Map<String, String> headers;
        private final String body;
        private final Cookies cookies;

        Request(HttpMethod method, String queryString, Map<String, String> headers, String body) {
            this.method = method;
            this.queryString = queryString;
            this.headers = headers;
            this.body = body;
            // The lookup relies on header names already being lower case, as handleConnection
            // stores them.
            this.cookies = new Cookies(headers.get("cookie"));
        }

        public HttpMethod getMethod() { return method; }

        /** The part of the request URI after '?', or null. */
        public String getQueryString() { return queryString; }

        /** Header names are lower case. */
        public Map<String, String> getHeaders() { return headers; }

        public Cookies getCookies() { return cookies; }

        /** The request body as text, "" when there is none. */
        public String getBody() { return body; }

        /** Puts the raw body under "postData". */
        public void readPostParams(Map<String, String> params) {
            // Overwrites any earlier "postData" entry in the caller's map; the body is not split
            // into fields.
            params.put("postData", body);
        }
    }

    public static class Response {
        public enum HttpStatus {
            OK(200, "OK"), PARTIAL_CONTENT(206, "Partial Content"), BAD_REQUEST(400, "Bad Request"),
            FORBIDDEN(403, "Forbidden"), NOT_FOUND(404, "Not Found"),
            RANGE_NOT_SATISFIABLE(416, "Requested Range Not Satisfiable"), INTERNAL_ERROR(500, "Internal Server Error");

            private final int code;
            private final String description;

            HttpStatus(int code, String description) {
                this.code = code;
                this.description = description;
            }

            public int getCode() { return code; }

            public String getDescription() { return description; }
        }

        private final HttpStatus status;
        private final String mimeType;
        /**
         * Holds a String, InputStream or File, fixed by the public constructors; send picks its
         * writing path by the runtime type.
         */
        private final Object body;
        /**
         * Insertion order is kept so headers go out in the order added; adding a name again
         * replaces its value in place.
         */
        private final Map<String, String> headers = new LinkedHashMap<>();

        public Response(HttpStatus status, String mimeType, InputStream body) {
            this(status, mimeType, (Object) body);
        }

        public Response(HttpStatus status, String mimeType, String body) {
            this(status, mimeType, (Object) body);
        }

        public Response(HttpStatus status, String mimeType, File body) {
            this(status, mimeType, (Object) body);
        }

        private Response(HttpStatus status, String mimeType, Object body) {
            this.status = status;
            this.mimeType = mimeType;
            this.body = body;
        }

        public void addHeader(String name, String value) {
            headers.put(name, value);
        }
    }

    private static final Map<String, String> MIME_TYPES = new HashMap<>();
    static {
        String[] types = {
                "html", "text/html", "htm", "text/html", "css", "text/css", "js", "application/javascript",
                "json", "application/json", "xml", "text/xml", "txt", "text/plain", "svg", "image/svg+xml",
                "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
                "ico", "image/x-icon", "webp", "image/webp", "mp4", "video/mp4", "webm", "video/webm",
                "mp3", "audio/mpeg", "ts", "video/mp2t", "m3u8", "application/vnd.apple.mpegurl",
                "pdf", "application/pdf", "zip", "application/zip", "woff", "font/woff", "woff2", "font/woff2",
                "ttf", "font/ttf", "otf", "font/otf", "eot", "application/vnd.ms-fontobject"};
        // types alternates extension and MIME type, so the step of two pairs types[i] with
        // types[i+1]. Extensions are lower case because mapPath lowercases before the lookup.
        for (int i = 0; i < types.length; i += 2) MIME_TYPES.put(types[i], types[i + 1]);
    }

    /**
     * Matches one range with either end possibly empty. A list such as "bytes=0-1,5-6" fails
     * matches(), and the whole file is sent.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final String hostname;
    private final int port;
    private final String documentRoot;
    /**
     * Only its emptiness is used here, as a switch on decryption.
     */
    private final String encryptedFileList;
    private final String sessionCookieName;
    private final List<RequestHandler> handlers = new ArrayList<>();
    /**
     * Both are set by start and read by stop and getPort; they stay null until start runs.
     */
    private ServerSocket serverSocket;
    private ExecutorService workers;

    /**
     * @param hostname          address to bind, null for the loopback address
     * @param port              port to listen on (0 picks a free one)
     * @param documentRoot      folder that request paths are mapped under
     * @param encryptedFileList the encryptedfilelist rule; empty turns decryption off
     * @param sessionCookieName cookie whose value SessionTokenGuard tracks; empty tracks none
     */
    public LocalServer(String hostname, int port, String documentRoot, String encryptedFileList, String sessionCookieName) {
        this.hostname = hostname;
        this.port = port;
        this.documentRoot = documentRoot;
        this.encryptedFileList = encryptedFileList == null ? "" : encryptedFileList;
        this.sessionCookieName = sessionCookieName == null ? "" : sessionCookieName;
    }

    public void addHandler(RequestHandler handler) {
        handlers.add(handler);
    }

    public synchronized void start() throws IOException {
        InetAddress address = hostname == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(hostname);
        serverSocket = new ServerSocket();
        // setReuseAddress must come before bind to take effect, which is why the socket is created
        // unbound.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new java.net.InetSocketAddress(address, port));
        // Daemon threads keep the pool from holding the process open. The cached pool grows one
        // thread per open connection, plus one for the accept loop.
        workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "LocalServer");
            t.setDaemon(true);
            return t;
        });
        // A local copy lets the loop keep testing the socket it started with, even if the field is
        // later reassigned.
        final ServerSocket listening = serverSocket;
        workers.execute(() -> {
            while (!listening.isClosed()) {
                try {
                    // When stop closes the socket, accept throws, the catch swallows it, and
                    // isClosed ends the loop; other accept errors just retry.
                    final Socket socket = listening.accept();
                    workers.execute(() -> handleConnection(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        // Closing the socket first ends the accept loop before the pool's threads are interrupted.
        if (workers != null) workers.shutdownNow();
    }

    /** The bound port once started, else the port given. */
    public int getPort() {
        // With port 0, this gives the port the system picked once start has bound.
        return serverSocket != null ? serverSocket.getLocalPort() : port;
    }

    @Override
    public String mapPath(String path) {
        // The extension counts only if the last dot follows the last '/'. So "/v/Clip.MP4?t=1"
        // gives "video/mp4", while "/a.b/readme" gives "". Unknown extensions also give "", which
        // send treats as no Content-Type.
        String name = path.toLowerCase(Locale.ROOT);
        int q = name.indexOf('?');
        if (q >= 0) name = name.substring(0, q);
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot < name.lastIndexOf('/')) return "";
        String mime = MIME_TYPES.get(name.substring(dot + 1));
        return mime == null ? "" : mime;
    }

    @Override
    public String mapRequestPath(Request request, String path) {
        // This is plain concatenation with no separator added, so path is expected to begin with
        // '/'; request is not used.
        return documentRoot + path;
    }

    /** Runs the handlers for one request; the first non-null response wins. */
    Response serve(String uri, Request request) {
        // Runs on the already-decoded uri, so "%2e%2e" arrives here as ".." and is refused too.
        // Backslashes count as separators, so "a\..\b" is refused as well.
        for (String segment : uri.replace('\\', '/').split("/")) {
            if (segment.equals("..")) return Responses.forbiddenResponse("Invalid path.");
        }
        // The session check comes after the path check and before any handler, so no handler sees
        // a request SessionTokenGuard rejects.
        if (!SessionTokenGuard.isValid(request, sessionCookieName)) {
            return Responses.forbiddenResponse("Invalid session token.");
        }
        try {
            for (RequestHandler handler : handlers) {
                // Handlers are tried in the order added; one returning null passes the request on.
                Response response = handler.serve(uri, request, this);
                if (response != null) return response;
            }
        } catch (Exception e) {
            // An exception from any handler ends the loop at once. Later handlers are not tried,
            // and the message goes back as the 500 body.
            LogHolder.getLogger().getLogger().logError("LocalServer serve " + uri + " " + e.getMessage());
            return Responses.internalErrorResponse(e.getMessage());
        }
        return Responses.notFoundResponse();
    }

    private void handleConnection(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String requestLine = readLine(in);
            // A connection that closes, or sends a blank first line, gets no response at all.
            if (requestLine == null || requestLine.isEmpty()) return;
            // parts[0] is the method and parts[1] the target; any version token is ignored.
            String[] parts = requestLine.split(" ");
            Map<String, String> headers = new HashMap<>();
            String line;
            // Headers end at the first empty line. Names are lower-cased, a repeated header keeps
            // its last value, and lines with no name before ':' are dropped.
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            HttpMethod method;
            try {
                method = HttpMethod.valueOf(parts[0].toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                method = null;
            }
            // A missing target also gets 400. send is given a null request here, which its String
            // body path never reads.
            if (method == null || parts.length < 2) {
                send(socket.getOutputStream(), null, Responses.newResponse(Response.HttpStatus.BAD_REQUEST, "text/plain", "Bad request"), null);
                return;
            }
            String body = "";
            String contentLength = headers.get("content-length");
            if (contentLength != null) {
                // A non-numeric or negative length throws at these lines; the outer catch logs it
                // and the socket is closed without a reply.
                int length = Integer.parseInt(contentLength);
                byte[] bytes = new byte[length];
                int read = 0;
                // Loops because one read may return fewer bytes than asked; if the stream ends
                // early, only the bytes read are decoded.
                while (read < length) {
                    int n = in.read(bytes, read, length - read);
                    if (n < 0) break;
                    read += n;
                }
                body = new String(bytes, 0, read, StandardCharsets.UTF_8);
            }
            String target = parts[1];
            String queryString = null;
            // The query is split off before decoding, so an encoded '?' in the path stays part of
            // the path.
            int q = target.indexOf('?');
            if (q >= 0) {
                queryString = target.substring(q + 1);
                target = target.substring(0, q);
            }
            // '+' stays as it is in a path.
            String uri = URLDecoder.decode(target.replace("+", "%2B"), "UTF-8");
            Request request = new Request(method, queryString, headers, body);
            Response response = serve(uri, request);
            // The decoded uri is passed on so send can test the request path for encryption.
            send(socket.getOutputStream(), request, response, uri);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("LocalServer connection " + e.getMessage());
        } finally {
            try {
                // The socket is closed after every single response, which matches the Connection:
                // close header that send writes.
                socket.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Bytes are read one at a time up to '\n' with every '\r' dropped, so both CRLF and bare
        // LF endings work. ISO-8859-1 maps each byte to one char.
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') line.write(c);
        }
        // Returns null only at end of stream with nothing read; a final line without '\n' is still
        // returned.
        if (c == -1 && line.size() == 0) return null;
        return line.toString("ISO-8859-1");
    }

    /** Writes the response; File bodies honour the request's byte range. */
    private void send(OutputStream out, Request request, Response response, String uri) throws IOException {
        InputStream data = null;
        long length = -1;
        Response.HttpStatus status = response.status;
        // This is a copy, so range headers added below never change the Response object.
        Map<String, String> headers = new LinkedHashMap<>(response.headers);
        try {
            if (response.body instanceof String) {
                // The length is the UTF-8 byte count, not the char count, so non-ASCII text gets a
                // correct Content-Length.
                byte[] bytes = ((String) response.body).getBytes(StandardCharsets.UTF_8);
                data = new java.io.ByteArrayInputStream(bytes);
                length = bytes.length;
            } else if (response.body instanceof InputStream) {
                // The length stays -1, so no Content-Length is written and the stream is copied
                // until it ends.
                data = (InputStream) response.body;
            } else if (response.body instanceof File) {
                File file = (File) response.body;
                // The request path tells an encrypted file even when its stored path is encoded.
                String original = mapRequestPath(request, uri);
                // The request path is tried first. Only if it is not an encrypted file is original
                // reassigned to the stored path and tried. Whichever path matched is what
                // openInputStream receives alongside the stored path.
                boolean encrypted = encryptedFileList.length() > 0 && CipherFactory.isKeySet()
                        && (CommonUtils.isEncryptedFile(original) || CommonUtils.isEncryptedFile(original = file.getPath()));
                if (encrypted) {
                    CryptoUtils.initKey("content");
                    data = CipherFactory.openInputStream(original, file.getPath());
                    if (data == null) throw new IOException("Reading encrypted file failed");
                    // For decrypted data, the length is whatever available() reports on the opened
                    // stream.
                    length = data.available();
                } else {
                    data = new FileInputStream(file);
                    length = file.length();
                }
                headers.put("Accept-Ranges", "bytes");
                String range = request.getHeaders().get("range");
                Matcher m = range == null ? null : RANGE.matcher(range.trim());
                // Ranges apply only to a 200 response and need at least one number. "bytes=-" or a
                // non-OK status sends the whole body with no Content-Range.
                if (m != null && m.matches() && status == Response.HttpStatus.OK
                        && (m.group(1).length() > 0 || m.group(2).length() > 0)) {
                    long start, end;
                    // With a length of 1000, "bytes=-200" gives 800-999 and "bytes=500-" gives
                    // 500-999, while "bytes=0-5000" clamps end to 999. A suffix larger than the
                    // file starts at 0.
                    if (m.group(1).isEmpty()) {
                        start = Math.max(0, length - Long.parseLong(m.group(2)));
                        end = length - 1;
                    } else {
                        start = Long.parseLong(m.group(1));
                        end = m.group(2).isEmpty() ? length - 1 : Math.min(Long.parseLong(m.group(2)), length - 1);
                    }
                    if (start >= length || start > end) {
                        status = Response.HttpStatus.RANGE_NOT_SATISFIABLE;
                        headers.put("Content-Range", "bytes */" + length);
                        data.close();
                        data = null;
                        length = 0;
                    } else {
                        // One skip: the decrypting streams skip the whole count in one call.
                        if (start > 0) data.skip(start);
                        status = Response.HttpStatus.PARTIAL_CONTENT;
                        headers.put("Content-Range", "bytes " + start + "-" + end + "/" + length);
                        // Content-Length becomes the slice size, such as 200 for 800-999, and the
                        // copy loop stops after that many bytes.
                        length = end - start + 1;
                    }
                }
            }
        } catch (IOException e) {
            // The retry sends a String body, which cannot fail this way, so the recursion runs at
            // most once.
            if (data != null) data.close();
            LogHolder.getLogger().getLogger().logError("LocalServer send " + e.getMessage());
            send(out, request, Responses.internalErrorResponse("Reading file failed"), uri);
            return;
        }

        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(status.getCode()).append(' ').append(status.getDescription()).append("\r\n");
        if (response.mimeType != null && response.mimeType.length() > 0)
            head.append("Content-Type: ").append(response.mimeType).append("\r\n");
        for (Map.Entry<String, String> header : headers.entrySet())
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        // Written only when the length is known; for 416 it is 0.
        if (length >= 0) head.append("Content-Length: ").append(length).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        try {
            // HEAD gets the same headers, including Content-Length, but no body.
            if (data != null && (request == null || request.getMethod() != HttpMethod.HEAD)) {
                byte[] buffer = new byte[16384];
                // A length of -1 means copy until the stream ends.
                long left = length >= 0 ? length : Long.MAX_VALUE;
                while (left > 0) {
                    int n = data.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (n <= 0) break;
                    out.write(buffer, 0, n);
                    left -= n;
                }
            }
            out.flush();
        } finally {
            // The body stream is closed whether copying finished or failed.
            if (data != null) data.close();
        }
    }
}
