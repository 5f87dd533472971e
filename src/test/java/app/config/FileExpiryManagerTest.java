/*
 * Covers FileExpiryManager: a download queued with FileManager.addDownloadFile gets its expiry set
 * from its server URL, and then getAllExpiredFiles and deleteExpiredFiles find and remove what has
 * expired. Each test points documentroot at a temporary folder and restores the earlier value
 * afterwards, because AppConfig is shared by all tests. A stop request must make
 * deleteExpiredFiles leave expired files in place, and a storage root must survive deleteFile.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.db.StorageTestSupport;

/** A finished download gets its expiry time; the sync then deletes whatever has expired. */
@RunWith(RobolectricTestRunner.class)
public class FileExpiryManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String docroot;
    /**
     * Holds the shared documentroot value so tearDown can put it back.
     */
    private String savedDocroot;

    @Before
    public void setUp() throws Exception {
        StorageTestSupport.start();
        StorageTestSupport.openDatabases();
        docroot = tmp.getRoot().getPath();
        savedDocroot = AppConfig.getInstance().getValue("documentroot");
        AppConfig.getInstance().putValue("documentroot", docroot);
        // Cleared so no value left by another test counts as a second storage root.
        AppConfig.getInstance().putValue("sdcarddocumentroot", "");
        // AppEnvFlags.refresh follows every change to the roots, here and in tearDown, so the
        // flags match AppConfig.
        Constants.AppEnvFlags.refresh();
    }

    @After
    public void tearDown() {
        AppConfig.getInstance().putValue("documentroot", savedDocroot);
        Constants.AppEnvFlags.refresh();
    }

    /** Queues the download the way the sync does, puts the file in place and marks it done. */
    private File download(String nid, String expiryHours) throws Exception {
        // The same serverUrl is given to addDownloadFile and setExpiry, because setExpiry finds
        // the queued entry by it.
        String serverUrl = "http://localhost:8765/api/download/" + nid + ".mp4";
        FileManager.addDownloadFile(new JSONObject()
                .put("localurl", "/video/" + nid + "/" + nid + "_1.mp4")
                .put("serverurl", serverUrl)
                .put("type", "content")
                .put("objectid", nid)
                .put("objecttype", "resource")
                .put("youtubeid", nid + "_1")
                .put("expiryduration", expiryHours)
                .put("message", "Video " + nid));
        // Same path as localurl, relative to docroot, so the file sits where the queued entry
        // points.
        File file = new File(docroot, "video/" + nid + "/" + nid + "_1.mp4");
        file.getParentFile().mkdirs();
        file.createNewFile();
        FileExpiryManager.setExpiry(serverUrl);
        return file;
    }

    @Test
    public void expiredDownloadsAreDeletedAndOthersKept() throws Exception {
        File expired = download("31", "-1");
        File current = download("32", "24");

        assertEquals(1, FileExpiryManager.getAllExpiredFiles().length());
        // Returns true because one file was deleted.
        assertTrue(FileExpiryManager.deleteExpiredFiles());

        // The whole folder video/31 goes, not just the file inside it.
        assertFalse(expired.getParentFile().exists());
        assertTrue(current.exists());
        assertEquals(0, FileExpiryManager.getAllExpiredFiles().length());
        // With nothing left to delete, the second run returns false.
        assertFalse(FileExpiryManager.deleteExpiredFiles());
    }

    @Test
    public void aStopRequestLeavesExpiredFilesForTheNextRun() throws Exception {
        File expired = download("33", "-1");
        // Static flag; set after the file is queued, so deleteExpiredFiles sees it before deleting
        // anything.
        Constants.AppEnvFlags.stopRequested = true;

        assertFalse(FileExpiryManager.deleteExpiredFiles());
        assertTrue(expired.exists());
    }

    @Test
    public void storageRootsAreNeverDeleted() {
        // The root folder itself is passed; it must still exist afterwards.
        FileExpiryManager.deleteFile(docroot);

        assertTrue(new File(docroot).exists());
    }
}
