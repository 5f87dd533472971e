package app.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.elvonia.core.CoreApplication;
import com.sun.net.httpserver.HttpServer;

import app.LogHolder;
import app.config.AppConfig;
import app.platform.ServiceRegistry;

/** Course files are fetched with byte ranges, resuming from the ".part" file a stopped download left. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String rangeHeader;
    private boolean ignoreRange;
    private final byte[] content = new byte[1000];
    private String url;
    private String savedRoom;

    @Before
    public void setUp() throws Exception {
        CoreApplication.setAppContext(RuntimeEnvironment.getApplication());
        LogHolder.setLogger(new ServiceRegistry());
        try (InputStream in = new FileInputStream("src/main/assets/config.txt")) {
            AppConfig.getInstance().loadFromStream(in);
        }
        savedRoom = AppConfig.getInstance().getValue("documentrootsize");
        AppConfig.getInstance().putValue("documentrootsize", "10MB");
        for (int i = 0; i < content.length; i++)
            content[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            rangeHeader = exchange.getRequestHeaders().getFirst("Range");
            int from = rangeHeader == null || ignoreRange ? 0 : Integer.parseInt(rangeHeader.replaceAll("\\D", ""));
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            if (from > 0)
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-999/1000");
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, content.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content, from, content.length - from);
            }
        });
        server.createContext("/gz/", exchange -> {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(content);
            }
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, zipped.size());
            try (OutputStream out = exchange.getResponseBody()) {
                zipped.writeTo(out);
            }
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/files/a.bin";
    }

    @After
    public void tearDown() {
        server.stop(0);
        AppConfig.getInstance().putValue("documentrootsize", savedRoom);
    }

    @Test
    public void resumesFromThePartFile() throws Exception {
        File target = new File(tmp.getRoot(), "course/a.bin");
        target.getParentFile().mkdirs();
        try (FileOutputStream part = new FileOutputStream(target.getPath() + ".part")) {
            part.write(Arrays.copyOf(content, 400));
        }
        Files.write(new File(target.getPath() + ".len").toPath(), "1000".getBytes());

        HttpResponse response = HttpUtils.rangeDownload(url, target.getPath(), true, "a");

        assertEquals("bytes=400-", rangeHeader);
        assertEquals(206, (int) response.statusCode);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        assertFalse(new File(target.getPath() + ".part").exists());
        assertFalse(new File(target.getPath() + ".len").exists());
    }

    @Test
    public void aFullAnswerToAResumeReplacesThePart() throws Exception {
        ignoreRange = true;
        File target = new File(tmp.getRoot(), "course/c.bin");
        target.getParentFile().mkdirs();
        try (FileOutputStream part = new FileOutputStream(target.getPath() + ".part")) {
            part.write(Arrays.copyOf(content, 400));
        }
        Files.write(new File(target.getPath() + ".len").toPath(), "1000".getBytes());

        HttpResponse response = HttpUtils.rangeDownload(url, target.getPath(), true, "c");

        assertEquals(200, (int) response.statusCode);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void aGzippedDownloadIsSavedDecompressed() throws Exception {
        File target = new File(tmp.getRoot(), "course/d.bin");
        String gzUrl = "http://localhost:" + server.getAddress().getPort() + "/gz/d.bin";

        HttpResponse response = HttpUtils.downloadFile(gzUrl, target.getPath(), true);

        assertEquals(200, (int) response.statusCode);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void noRoomLeftGives507AndWritesNothing() {
        AppConfig.getInstance().putValue("documentrootsize", "0MB");
        File target = new File(tmp.getRoot(), "course/b.bin");

        HttpResponse response = HttpUtils.rangeDownload(url, target.getPath(), true, "b");

        assertEquals(507, (int) response.statusCode);
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".part").exists());
    }
}
