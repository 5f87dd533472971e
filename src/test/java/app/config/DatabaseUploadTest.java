package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.LogHolder;
import app.db.StorageTestSupport;
import platform.PlatformStandIn;

/** The settings entry and the push command upload the databases folder to the platform. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PlatformStandIn standIn;

    @Before
    public void start() throws Exception {
        StorageTestSupport.start();
        StorageTestSupport.openDatabases();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // the platform answers the upload-url request with where to put the file
        File data = tmp.newFolder("data");
        Files.write(new File(data, "keys.properties").toPath(), "itutor2-app=standin-secret\nalgorithm=HmacSHA256\n".getBytes("UTF-8"));
        new File(data, "api/generate/s3uploadurl").mkdirs();
        Files.write(new File(data, "api/generate/s3uploadurl/uid=101.txt").toPath(),
                ("http://localhost:" + port + "/api/upload/userdatabase?uid=101").getBytes("UTF-8"));
        standIn = new PlatformStandIn(data, tmp.newFolder("store")).start(port);
        AppConfig config = AppConfig.getInstance();
        config.putValue("APIDOMAIN", "http://localhost:" + port);
        config.putValue("PORTALDOMAIN", "http://localhost:" + port);
        config.putValue("APPKEY", "itutor2-app");
        config.putValue("APPSECRET", "standin-secret");
        config.putValue("ENCODING_ALGORITHM", "HmacSHA256");
        config.putValue("URL_ENCODING", "UTF-8");
        config.putValue("TIMEOUT", "3600");
        config.putValue("datadir", RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
        config.putValue("documentroot", tmp.newFolder("docroot").getPath());
    }

    @After
    public void stop() {
        standIn.stop();
    }

    @Test
    public void databaseZipReachesThePlatform() throws Exception {
        FileManager.mailDatabase(true);

        List<String> asked = standIn.received("/api/generate/s3uploadurl", "101");
        assertEquals(1, asked.size());
        assertTrue(asked.get(0), asked.get(0).contains("itutor2_") && asked.get(0).contains("userdatabase/101"));
        List<String> uploaded = standIn.received("/api/upload/userdatabase", "101");
        assertEquals(1, uploaded.size());
        assertTrue(uploaded.get(0).startsWith("PK"));
        assertEquals("true", LogHolder.getLogger().getPreferences().getStoredString("database_upload"));
    }
}
