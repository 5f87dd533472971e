/*
 * Writes one request by hand and reads until the server closes the connection. It then splits the
 * bytes at the first blank line into a status code, lower-cased headers and the raw body, which
 * tests read from the public fields.
 */
package app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Test client: one raw HTTP/1.1 request over a socket to the local server, the answer read whole. */
public class HttpProbe {
    public int status;
    /**
     * Keys are lower-cased, so lookups use names like content-type. A repeated header keeps its
     * last value.
     */
    public final Map<String, String> headers = new HashMap<>();
    public byte[] body;

    public String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** extraHeaders are whole header lines; body may be null. */
    public static HttpProbe send(int port, String method, String target, String body, String... extraHeaders) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // A ten-second read timeout keeps a stalled server from hanging the test.
            socket.setSoTimeout(10000);
            StringBuilder request = new StringBuilder(method + " " + target + " HTTP/1.1\r\nHost: localhost\r\n");
            for (String header : extraHeaders) request.append(header).append("\r\n");
            byte[] payload = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // The headers go only with a non-null body, so an empty string still sends
            // Content-Length: 0.
            if (body != null) request.append("Content-Type: application/x-www-form-urlencoded\r\nContent-Length: ").append(payload.length).append("\r\n");
            request.append("\r\n");
            OutputStream out = socket.getOutputStream();
            // ISO-8859-1 writes one byte per character of header text.
            out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(payload);
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads to the end of the stream, so the reply is complete only once the server closes
            // the connection.
            for (int n; (n = in.read(buffer)) > 0; ) all.write(buffer, 0, n);
            byte[] raw = all.toByteArray();
            // ISO-8859-1 maps each byte to one char, so indexes in text equal byte offsets in raw.
            // That is what lets end + 4 skip the blank line and slice the body.
            String text = new String(raw, StandardCharsets.ISO_8859_1);
            int end = text.indexOf("\r\n\r\n");
            String[] lines = text.substring(0, end).split("\r\n");
            HttpProbe probe = new HttpProbe();
            // Takes the second word of the status line, e.g. 206 from "HTTP/1.1 206 Partial
            // Content".
            probe.status = Integer.parseInt(lines[0].split(" ")[1]);
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                probe.headers.put(lines[i].substring(0, colon).toLowerCase(), lines[i].substring(colon + 1).trim());
            }
            probe.body = java.util.Arrays.copyOfRange(raw, end + 4, raw.length);
            return probe;
        }
    }
}
