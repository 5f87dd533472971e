package guard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.provider.Settings;
import android.widget.TextView;

import com.elvonia.core.CoreApplication;
import com.elvonia.iTutor2.MainActivity;

import app.bootstrap.BootstrapManager;
import app.common.IdRes;
import app.config.AppConfig;
import app.dialogs.DeviceAlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start-up guards: on a rejected device the start shows the closing alert, a clean one starts. */
@RunWith(RobolectricTestRunner.class)
public class DeviceGuardsTest {

    private final AppConfig config = AppConfig.getInstance();
    private String usbDebugging;

    @Before
    public void setUp() {
        CoreApplication.setDatabaseVersion(10);
        BootstrapManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        usbDebugging = config.getValue("ALLOW_USB_DEBUGGING");
        // as the remote settings turn the developer-options check on
        config.putValue("ALLOW_USB_DEBUGGING", "false");
    }

    @After
    public void restore() {
        config.putValue("ALLOW_USB_DEBUGGING", usbDebugging);
    }

    private static void setAdb(int enabled) {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ADB_ENABLED, enabled);
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ADB_ENABLED, enabled);
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void assertClosingAlert(String message) {
        Dialog alert = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof DeviceAlertDialog && dialog.isShowing()
                    && message.equals(((TextView) dialog.findViewById(IdRes.device_alert_dialog_message_tv)).getText().toString()))
                alert = dialog;
        }
        assertNotNull(alert);
        assertFalse(shadowOf(alert).isCancelable());
        assertTrue(alert.findViewById(IdRes.device_alert_dialog_close_tv).hasOnClickListeners());
    }

    @Test
    public void adbTurnedOnShowsTheDeveloperOptionsAlert() {
        setAdb(1);

        start();

        assertClosingAlert("We have detected developer options has been turned on in your device. Please turn it off to continue using the App.");
    }

    @Test
    public void aRepackagedAppShowsTheIntegrityAlert() {
        setAdb(0);
        MainActivity activity = start();

        // the running app as seen under another package name
        new SecurityChecker(new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return "com.example.repackaged";
            }
        }).checkAppIntegrity();

        assertClosingAlert("Application launch failed. Insufficient Permissions");
    }

    @Test
    public void aCleanDeviceStartsWithoutAlert() {
        setAdb(0);

        MainActivity activity = start();

        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog instanceof DeviceAlertDialog);
        assertFalse(activity.isFinishing());
    }
}
