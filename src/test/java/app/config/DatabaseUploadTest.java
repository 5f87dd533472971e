/*
 * Uploads the databases folder end to end against a PlatformStandIn that answers from the files
 * under stubs/platform/data and records what it receives into a temporary store folder. start
 * resets storage, opens the databases and points the API settings at the local port with a fixed
 * key and secret. The test calls FileManager.mailDatabase(true), then checks four things: one
 * upload-URL request, one zip upload, the local zip byte for byte against the stored copy, and the
 * preference flag.
 */
package app.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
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
    /**
     * Gives each test new store and docroot folders and deletes them afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PlatformStandIn standIn;
    private File store;

    @Before
    public void start() throws Exception {
        StorageTestSupport.start();
        StorageTestSupport.openDatabases();
        // the shipped stand-in data answers the upload-url request of user 101 with where to put the file
        store = tmp.newFolder("store");
        // Port 8765 is fixed and must match APIDOMAIN and PORTALDOMAIN below; the test cannot run
        // while another process holds that port.
        standIn = new PlatformStandIn(new File("stubs/platform/data"), store).start(8765);
        AppConfig config = AppConfig.getInstance();
        config.putValue("APIDOMAIN", "http://localhost:8765");
        config.putValue("PORTALDOMAIN", "http://localhost:8765");
        config.putValue("APPKEY", "itutor2-local-key");
        config.putValue("APPSECRET", "itutor2-local-secret");
        config.putValue("ENCODING_ALGORITHM", "HmacSHA256");
        config.putValue("URL_ENCODING", "UTF-8");
        config.putValue("TIMEOUT", "3600");
        // datadir is the data folder of Robolectric's application, so the code under test works
        // inside the sandbox.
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

        // Requests are filtered by path and by "101", the uid that StorageTestSupport.start
        // stores.
        List<String> asked = standIn.received("/api/generate/s3uploadurl", "101");
        assertEquals(1, asked.size());
        // The request must name a file starting with "itutor2_" and a target under
        // userdatabase/101.
        assertTrue(asked.get(0), asked.get(0).contains("itutor2_") && asked.get(0).contains("userdatabase/101"));
        List<String> uploaded = standIn.received("/api/upload/userdatabase", "101");
        assertEquals(1, uploaded.size());
        // A zip archive begins with the bytes "PK", so this shows the upload body is a zip.
        assertTrue(uploaded.get(0).startsWith("PK"));
        // The zip that was sent is kept under documentroot/files/upload; exactly one must be
        // there.
        File[] sent = new File(AppConfig.getInstance().getValue("documentroot"), "files/upload").listFiles((dir, name) -> name.endsWith(".zip"));
        assertEquals(1, sent.length);
        // Byte equality shows the platform stored the local zip unchanged.
        assertArrayEquals(Files.readAllBytes(sent[0].toPath()),
                Files.readAllBytes(new File(store, "api/upload/userdatabase/uid=101").listFiles()[0].toPath()));
        // After a successful upload the preferences hold the text "true" under database_upload.
        assertEquals("true", LogHolder.getLogger().getPreferences().getStoredString("database_upload"));
    }
}
