/*
 * Checks how HttpHelper builds and signs platform requests against an in-process HttpServer that
 * records each request's raw path and query and always answers 200 with a one-element JSON array.
 * setUp loads the asset config, saves the keys the tests overwrite, starts the server on a free
 * port and points the API settings at it with a known key and secret. tearDown stops the server
 * and writes the saved values back, because AppConfig is a shared singleton. The tests also cover
 * which paths addCommonParams skips, and how FileManager.rewriteAesKeyUrl handles a key URL with
 * no query.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.elvonia.core.CoreApplication;
import com.sun.net.httpserver.HttpServer;

import app.LogHolder;
import app.platform.ServiceRegistry;

/** Requests to the platform server carry the device parameters and are signed with APPSECRET. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

    private HttpServer server;
    /**
     * Filled by the server's handler thread, one "path?query" entry per request, in the order they
     * arrive.
     */
    private final List<String> received = new ArrayList<>();
    private String apiDomain;
    private final Map<String, String> saved = new HashMap<>();
    /**
     * Every key setUp overwrites; tearDown writes all of them back from saved.
     */
    private static final String[] KEYS = {"APIDOMAIN", "PORTALDOMAIN", "APPKEY", "APPSECRET", "URL_ENCODING",
            "ENCODING_ALGORITHM", "TIMEOUT", "API_VERSION", "client_name"};

    @Before
    public void setUp() throws Exception {
        CoreApplication.setAppContext(RuntimeEnvironment.getApplication());
        LogHolder.setLogger(new ServiceRegistry());
        AppConfig config = AppConfig.getInstance();
        try (InputStream in = new FileInputStream("src/main/assets/config.txt")) {
            config.loadFromStream(in);
        }
        for (String key : KEYS)
            saved.put(key, config.getValue(key));
        // Port 0 lets the system pick a free port; apiDomain is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The raw forms keep the percent-encoding as sent, so the signature is checked against
            // the exact bytes that were signed.
            received.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
            byte[] body = "[{\"nid\":\"5\"}]".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        apiDomain = "http://localhost:" + server.getAddress().getPort();
        config.putValue("APIDOMAIN", apiDomain);
        config.putValue("PORTALDOMAIN", apiDomain);
        config.putValue("APPKEY", "key-1");
        config.putValue("APPSECRET", "secret-1");
        config.putValue("URL_ENCODING", "UTF-8");
        config.putValue("ENCODING_ALGORITHM", "HmacSHA256");
        config.putValue("TIMEOUT", "60");
        config.putValue("API_VERSION", "3");
        config.putValue("client_name", "itutor2");
        // addCommonParams is expected to append this uid as uid=101.
        LogHolder.getLogger().getPreferences().setUid("101");
    }

    @After
    public void tearDown() {
        server.stop(0);
        for (String key : KEYS)
            AppConfig.getInstance().putValue(key, saved.get(key));
    }

    /**
     * Works out the expected authtoken on its own: HmacSHA256 keyed with "secret-1", written as
     * lower-case hex with two digits per byte; the & 0xff keeps a negative byte such as -1 from
     * sign-extending, so it becomes "ff".
     */
    private static String hmac(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret-1".getBytes("UTF-8"), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes("UTF-8")))
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    @Test
    public void getRequestSendsASignedUrl() throws Exception {
        HttpResult result = new HttpHelper().getRequest(apiDomain + "/api/getusergroups?nid=5");

        assertEquals(200, result.getStatusCode());
        assertEquals("[{\"nid\":\"5\"}]", result.getMessage());
        String request = received.get(0);
        String deviceId = LogHolder.getLogger().getDeviceInfo().getDeviceId();
        // Fixes the exact order of the added parameters; only the prefix is compared, because the
        // timestamp changes on each run.
        assertTrue(request, request.startsWith("/api/getusergroups?nid=5&macaddress=" + deviceId + "&deviceid=" + deviceId
                + "&useragent=false&api_version=3&uid=101&lang=843&auth=true&accesskey=key-1&timestamp="));
        int token = request.indexOf("&authtoken=");
        // The signed text is "GET" followed by path and query up to, not including, "&authtoken=",
        // so the timestamp is covered by the signature.
        assertEquals(hmac("GET" + request.substring(0, token)), request.substring(token + "&authtoken=".length()));
    }

    @Test
    public void excludedPathsAndGivenUidAreLeftAlone() {
        // /api/verify/user is sent without auth parameters, and a uid already in the URL is not
        // replaced.
        String url = HttpHelper.addCommonParams(apiDomain + "/api/verify/user?uid=7");

        assertFalse(url, url.contains("auth=true"));
        assertFalse(url, url.contains("uid=101"));
        assertTrue(url, url.contains("uid=7"));
    }

    @Test
    public void aKeyUrlWithoutQueryIsRewrittenToItsPath() {
        // An absolute key URI with no query part is cut down to its path without the leading
        // slash; every other playlist line stays the same.
        String playlist = "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"https://cdn.example.com/keys/k1\"\n#EXTINF:10,\nseg0.ts\n";

        String rewritten = FileManager.rewriteAesKeyUrl(playlist);

        assertEquals("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"keys/k1\"\n#EXTINF:10,\nseg0.ts\n", rewritten);
    }
}
