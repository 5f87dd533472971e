/*
 * Starts the app's local HTTP server through BootstrapManager.initialize before each test, then
 * sends real requests to the port named in the LOCALDOMAIN config value and checks status, headers
 * and bodies. Test files are written under the documentroot config value through
 * FileUtils.encodePathForFile, which is where the server looks for them; encrypted ones are
 * written with CipherFactory streams. startApp turns local_auth off and restore puts the earlier
 * value back, so only localAuthAcceptsOnlySignedRequests, which switches it on, needs signed URLs.
 * The AppConfig singleton is shared with the running server, so a config change made in one test
 * has to be undone.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import android.os.Environment;

import com.elvonia.core.CoreApplication;
import com.sun.net.httpserver.HttpServer;

import app.bootstrap.BootstrapManager;
import app.config.AppConfig;
import app.db.DatabaseManager;
import app.db.StorageTestSupport;
import app.form.ContentStore;
import app.http.HttpUtils;
import auth.AuthUtils;
import crypto.CipherFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local server as BootstrapManager.startServer builds it, asked over a real socket. */
@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The same singleton the server reads, so a value put here changes how the running server
     * answers, as the local_auth test shows.
     */
    private final AppConfig config = AppConfig.getInstance();
    private int port;
    private String root;
    /**
     * The local_auth value from before the test, kept so restore can put it back.
     */
    private String localAuth;

    @Before
    public void startApp() {
        // As MainActivity starts the platform.
        CoreApplication.setDatabaseVersion(10);
        // Fails the test at once if initialization, which also starts the server, does not
        // succeed.
        assertTrue(BootstrapManager.getInstance().initialize(RuntimeEnvironment.getApplication()));
        port = URI.create(config.getValue("LOCALDOMAIN")).getPort();
        root = config.getValue("documentroot");
        localAuth = config.getValue("local_auth");
        // With auth off, plain paths are served unsigned; with it on, the same request gets 403,
        // as localAuthAcceptsOnlySignedRequests shows.
        config.putValue("local_auth", "false");
    }

    @After
    public void restore() {
        // Without this, a test that turned auth on would leave it on in the shared singleton.
        config.putValue("local_auth", localAuth);
    }

    private File write(String path, byte[] data) throws Exception {
        // Going through encodePathForFile stores the file under the name the server resolves the
        // URL path to, not under the raw path.
        File file = new File(FileUtils.encodePathForFile(root + path));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    private static byte[] bytes(int count) {
        byte[] data = new byte[count];
        // The same count always gives the same bytes, so a second call such as bytes(3000) can
        // serve as the expected body; for example i = 1 gives 38 and i = 9 gives 286, truncated to
        // 30.
        for (int i = 0; i < count; i++) data[i] = (byte) (i * 31 + 7);
        return data;
    }

    @Test
    public void servesAPlainFileWithItsMimeType() throws Exception {
        write("/sites/course/index.html", "<p>Welcome</p>".getBytes(StandardCharsets.UTF_8));

        HttpProbe reply = HttpProbe.send(port, "GET", "/sites/course/index.html", null);

        assertEquals(200, reply.status);
        // The type follows the .html extension.
        assertEquals("text/html", reply.headers.get("content-type"));
        assertEquals("<p>Welcome</p>", reply.text());
        // A path with no file behind it gives 404, not an empty 200.
        assertEquals(404, HttpProbe.send(port, "GET", "/sites/course/missing.html", null).status);
    }

    @Test
    public void servesAnEncryptedFileDecrypted() throws Exception {
        // The keys are set before openOutputStream, so the file is encrypted with the same
        // settings the server decrypts with.
        CipherFactory.setKeys("5f1c9a0b7d3e42a8b6c0d9e1f2a3b4c5", "AES", "content");
        String path = root + "/video/7/notes.txt";
        File stored = new File(FileUtils.encodePathForFile(path));
        stored.getParentFile().mkdirs();
        try (OutputStream out = CipherFactory.openOutputStream(stored.getPath())) {
            out.write("Chapter one notes".getBytes(StandardCharsets.UTF_8));
        }
        // CipherFactory writes the length file beside the encoded name; it is moved to the encoded
        // form of path + ".len", the name the server is expected to read it from.
        new File(stored.getPath() + ".len").renameTo(new File(FileUtils.encodePathForFile(path + ".len")));
        // The stored bytes differ from the plain text, so a 200 with the plain text shows the
        // server decrypted the file rather than reading it as is.
        assertTrue(!Arrays.equals("Chapter one notes".getBytes(StandardCharsets.UTF_8), java.nio.file.Files.readAllBytes(stored.toPath())));

        HttpProbe reply = HttpProbe.send(port, "GET", "/video/7/notes.txt", null);

        assertEquals(200, reply.status);
        assertEquals("Chapter one notes", reply.text());

        // A .toc that downloadFile fetched is stored encrypted, with its length file.
        HttpServer origin = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        origin.createContext("/", exchange -> {
            byte[] toc = "Table of contents".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, toc.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(toc);
            }
        });
        origin.start();
        try {
            HttpUtils.downloadFile("http://localhost:" + origin.getAddress().getPort() + "/book.toc", root + "/book/3/book.toc", true);
        } finally {
            // Stopped in finally so the origin's port is freed even if the download throws.
            origin.stop(0);
        }
        // Read back through the local server, the downloaded file gives its plain text.
        assertEquals("Table of contents", HttpProbe.send(port, "GET", "/book/3/book.toc", null).text());
    }

    @Test
    public void servesByteRangesOfAnMp4() throws Exception {
        byte[] movie = bytes(200000);
        write("/media/intro.mp4", movie);

        // Ranges are inclusive: 1000-1999 asks for 1000 bytes, offsets 1000 through 1999.
        HttpProbe part = HttpProbe.send(port, "GET", "/media/intro.mp4", null, "Range: bytes=1000-1999");
        // A suffix range: the last 500 bytes, offsets 199500 through 199999.
        HttpProbe tail = HttpProbe.send(port, "GET", "/media/intro.mp4", null, "Range: bytes=-500");
        // The start lies past the 200000-byte length, so the server answers 416.
        HttpProbe beyond = HttpProbe.send(port, "GET", "/media/intro.mp4", null, "Range: bytes=300000-");

        assertEquals(206, part.status);
        assertEquals("bytes 1000-1999/200000", part.headers.get("content-range"));
        assertEquals("video/mp4", part.headers.get("content-type"));
        assertArrayEquals(Arrays.copyOfRange(movie, 1000, 2000), part.body);
        assertArrayEquals(Arrays.copyOfRange(movie, 199500, 200000), tail.body);
        assertEquals(416, beyond.status);
    }

    @Test
    public void servesRangesOfAnEncryptedMp4PastItsEncryptedHeader() throws Exception {
        CipherFactory.setKeys("5f1c9a0b7d3e42a8b6c0d9e1f2a3b4c5", "AES", "content");
        byte[] movie = bytes(150000);
        File stored = new File(FileUtils.encodePathForFile(root + "/video/9/lesson.mp4"));
        stored.getParentFile().mkdirs();
        try (OutputStream out = CipherFactory.openOutputStream(stored.getPath())) {
            out.write(movie);
        }

        HttpProbe whole = HttpProbe.send(port, "GET", "/video/9/lesson.mp4", null);
        // 65530-70000 is inclusive, so 4471 bytes are expected, hence copyOfRange ending at 70001.
        HttpProbe part = HttpProbe.send(port, "GET", "/video/9/lesson.mp4", null, "Range: bytes=65530-70000");

        assertArrayEquals(movie, whole.body);
        assertEquals("bytes 65530-70000/150000", part.headers.get("content-range"));
        assertArrayEquals(Arrays.copyOfRange(movie, 65530, 70001), part.body);
        // The /localcast prefix serves the same decrypted file and the same range.
        HttpProbe cast = HttpProbe.send(port, "GET", "/localcast/video/9/lesson.mp4", null, "Range: bytes=65530-70000");
        assertEquals(206, cast.status);
        assertArrayEquals(Arrays.copyOfRange(movie, 65530, 70001), cast.body);
    }

    @Test
    public void servesARoleplayRecordingByItsDevicePath() throws Exception {
        File recording = new File(Environment.getExternalStorageDirectory(), "DCIM/Video/rec.mp4"); // where CameraFragment records
        recording.getParentFile().mkdirs();
        java.nio.file.Files.write(recording.toPath(), bytes(3000));

        // The request path is "/roleplay" followed by the recording's absolute path on the device,
        // which lies outside the document root.
        HttpProbe reply = HttpProbe.send(port, "GET", "/roleplay" + recording.getAbsolutePath(), null);

        assertEquals(200, reply.status);
        assertArrayEquals(bytes(3000), reply.body);
    }

    @Test
    public void localAuthAcceptsOnlySignedRequests() throws Exception {
        write("/sites/course/quiz.html", "<p>Quiz</p>".getBytes(StandardCharsets.UTF_8));
        // Switched on after the file is written; restore switches it back after the test.
        config.putValue("local_auth", "true");

        HttpProbe unsigned = HttpProbe.send(port, "GET", "/sites/course/quiz.html", null);
        HttpProbe signed = HttpProbe.send(port, "GET", AuthUtils.getAuthenticatedUrl("/sites/course/quiz.html", "GET"), null);
        // A URL signed for GET but sent as POST is refused, so the signature covers the method as
        // well as the path.
        HttpProbe otherMethod = HttpProbe.send(port, "POST", AuthUtils.getAuthenticatedUrl("/sites/course/quiz.html", "GET"), "");

        assertEquals(403, unsigned.status);
        assertEquals("FORBIDDEN: Reading encrypted file failed.", unsigned.text());
        assertEquals(200, signed.status);
        assertEquals("<p>Quiz</p>", signed.text());
        assertEquals(403, otherMethod.status);

        write("/video/88/88.mp4", bytes(4000));
        // Media paths need signing too once local_auth is on.
        assertEquals(403, HttpProbe.send(port, "GET", "/video/88/88.mp4", null).status);
        assertArrayEquals(bytes(4000), HttpProbe.send(port, "GET", AuthUtils.getAuthenticatedUrl("/video/88/88.mp4", "GET"), null).body);
    }

    @Test
    public void apiReturnsAStoredObjectById() throws Exception {
        // The database directory has to exist before openDatabases.
        new File(DatabaseManager.dbDirectory).mkdirs();
        StorageTestSupport.openDatabases();
        String course = config.getValue("OBJECT_COURSE");
        ContentStore.saveContent(course, "4711", "content", "{\"nid\":\"4711\",\"title\":\"Algebra\"}", false, "");

        // The endpoint name is built from the configured course object type, and the id goes in a
        // form-encoded body.
        HttpProbe reply = HttpProbe.send(port, "POST", "/api/get" + course + "fromid", "nid=4711");
        HttpProbe unknown = HttpProbe.send(port, "POST", "/api/get" + course + "fromid", "nid=4712");

        assertEquals(200, reply.status);
        assertEquals("{\"nid\":\"4711\",\"title\":\"Algebra\"}", reply.text());
        // An id with no stored object gives an empty body.
        assertEquals("", unknown.text());

        String category = config.getValue("OBJECT_CATEGORY");
        ContentStore.saveContent(category, "21", "content", "{\"nid\":\"21\",\"title\":\"Physics\"}", false, "");
        // Links group 11 to category 21; the getall request below finds the category only through
        // this relation.
        ContentStore.saveRelation(config.getValue("OBJECT_GROUP"), "11", category, "21", "0", false);
        HttpProbe categories = HttpProbe.send(port, "POST", "/api/getall" + config.getValue("OBJECT_CATEGORIES"), "groupid=11");
        assertEquals("[{\"nid\":\"21\",\"title\":\"Physics\"}]", categories.text());
    }

    @Test
    public void refusesPathsThatLeaveTheDocumentRoot() throws Exception {
        write("/sites/course/index.html", "<p>Welcome</p>".getBytes(StandardCharsets.UTF_8));

        // Each path would leave the document root or its prefix, through a plain "..", a
        // percent-encoded "%2e%2e" or the /roleplay prefix, and each is refused with 403 instead
        // of being resolved.
        assertEquals(403, HttpProbe.send(port, "GET", "/sites/../../../etc/hosts", null).status);
        assertEquals(403, HttpProbe.send(port, "GET", "/sites/%2e%2e/course/index.html", null).status);
        assertEquals(403, HttpProbe.send(port, "GET", "/roleplay/../etc/hosts", null).status);
    }
}
