/*
 * Checks how AppConfig reads the asset config.txt through loadFromStream, reads values back with
 * getValue, getNestedValue and getJsonObject, lets a device file override some keys, and keeps
 * only its first load. setUp loads the shared instance, because other code reads configuration
 * from it, and works out the device file's path. Each test then builds its own AppConfig through
 * loadShipped, so no test depends on what another test loaded. tearDown deletes the device file so
 * an override written by one test is not read by the next.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.elvonia.core.CoreApplication;

import app.LogHolder;
import app.platform.ServiceRegistry;

/** The start loads the asset config.txt into AppConfig; the device's conf.txt may override a few keys. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    /**
     * Path of the device override file, taken from the device name that ServiceRegistry reports;
     * only the override test writes it.
     */
    private File confTxt;

    @Before
    public void setUp() throws Exception {
        // The device-info lookup at the end of setUp goes through LogHolder, so the context and
        // the logger are set before it.
        CoreApplication.setAppContext(RuntimeEnvironment.getApplication());
        LogHolder.setLogger(new ServiceRegistry());
        try (InputStream in = new FileInputStream("src/main/assets/config.txt")) {
            AppConfig.getInstance().loadFromStream(in);
        }
        // The override test proves that a new AppConfig reads this file while loading, so whatever
        // is written here changes loadShipped's result.
        confTxt = new File(LogHolder.getLogger().getDeviceInfo().getDeviceName());
    }

    @After
    public void tearDown() {
        // Runs even when the test wrote nothing; File.delete then just returns false.
        confTxt.delete();
    }

    /**
     * A new AppConfig instead of getInstance, so the load done here is that object's first load
     * and setUp's load does not count against it.
     */
    private static AppConfig loadShipped() throws Exception {
        AppConfig config = new AppConfig();
        try (FileInputStream in = new FileInputStream("src/main/assets/config.txt")) {
            config.loadFromStream(in);
        }
        return config;
    }

    @Test
    public void shippedConfigLoadsWithItsKeysDecrypted() throws Exception {
        AppConfig config = loadShipped();

        assertEquals("itutor2", config.getValue("client_name"));
        assertEquals("http://localhost:8765", config.getValue("APIDOMAIN"));
        assertEquals("9999", config.getValue("application_port"));
        assertEquals("itutor2-local-key", config.getValue("APPKEY"));
        assertEquals("itutor2-local-secret", config.getValue("APPSECRET"));
        assertEquals("quiz", config.getNestedValue("client-constants", "OBJECT_QUIZ"));
        assertTrue(config.getJsonObject("sync").getBoolean("product_sync"));
        // A key that is missing gives an empty string, not null.
        assertEquals("", config.getValue("no_such_key"));
    }

    @Test
    public void deviceConfOverridesOnlyItsFourKeys() throws Exception {
        // Creates any parent folders the device-name path has before the file is opened for
        // writing.
        confTxt.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(confTxt)) {
            // APIDOMAIN is written along with two keys that may be overridden, to show that a key
            // outside that set keeps its shipped value.
            out.write(("{\"version_url\":\"http://localhost:8765/version\",\"database_swap_duration\":\"12\","
                    + "\"APIDOMAIN\":\"http://elsewhere\"}").getBytes("UTF-8"));
        }

        AppConfig config = loadShipped();

        assertEquals("http://localhost:8765/version", config.getValue("version_url"));
        assertEquals("12", config.getValue("database_swap_duration"));
        assertEquals("http://localhost:8765", config.getValue("APIDOMAIN"));
    }

    @Test
    public void onlyTheFirstLoadCounts() throws Exception {
        AppConfig config = loadShipped();
        // A second load that names client_name again is ignored, so the value from the first load
        // stays.
        config.loadFromStream(new ByteArrayInputStream("{\"client_name\":\"other\"}".getBytes()));

        assertEquals("itutor2", config.getValue("client_name"));
    }
}
