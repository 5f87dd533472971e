/*
 * Checks that ScreenCaptureBlocker sets FLAG_SECURE on the activity window when capture is
 * disabled and the user has no exemption, and leaves it clear when allow_screen_capture is true.
 * startApp boots the app, saves the two config values the tests change, turns
 * disable_screen_capture on, and stores user 501 with only an authenticated-user role. restore
 * puts the saved values back so later tests in the same JVM see the original config. Each test
 * sets allow_screen_capture, then secureFlag builds a fresh MainActivity, applies the setting and
 * reads the flag bit.
 */
package app.support;

import static org.junit.Assert.assertEquals;

import android.view.WindowManager;

import com.elvonia.core.CoreApplication;
import com.elvonia.iTutor2.MainActivity;

import app.LogHolder;
import app.bootstrap.BootstrapManager;
import app.config.AppConfig;
import app.form.ContentStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The page's screen-capture toggle: FLAG_SECURE for a user without the exemption. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureBlockerTest {

    private final AppConfig config = AppConfig.getInstance();
    private MainActivity activity;
    private String allow;
    private String disable;

    @Before
    public void startApp() {
        CoreApplication.setDatabaseVersion(10);
        BootstrapManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        allow = config.getValue("allow_screen_capture");
        disable = config.getValue("disable_screen_capture");
        // Forced to true in every test, so the outcome depends only on allow_screen_capture and
        // the stored user's roles.
        config.putValue("disable_screen_capture", "true");
        LogHolder.getLogger().getPreferences().setUid("501");
        ContentStore.saveContent("user", "501", "content", "{\"uid\":\"501\",\"email\":\"learner@example.com\",\"roles\":{\"2\":\"authenticated user\"}}", false, "");
    }

    @After
    public void restore() {
        config.putValue("allow_screen_capture", allow);
        config.putValue("disable_screen_capture", disable);
    }

    private int secureFlag() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScreenCaptureBlocker.getInstance().setScreenCaptureFromSetting(14, "true", activity);
        // Runs anything the call posted to the main looper, so the window attributes are read
        // after the change has taken effect.
        ShadowLooper.idleMainLooper();
        // Masking yields FLAG_SECURE itself when the flag is set and 0 otherwise, which are the
        // two values the tests compare against.
        return activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE;
    }

    @Test
    public void aUserWithoutTheExemptionGetsFlagSecure() {
        config.putValue("allow_screen_capture", "false");

        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, secureFlag());
    }

    @Test
    public void allowScreenCaptureLeavesTheWindowOpen() {
        config.putValue("allow_screen_capture", "true");

        assertEquals(0, secureFlag());
    }
}
