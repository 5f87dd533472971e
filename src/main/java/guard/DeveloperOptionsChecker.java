/*
 * Blocks use of the app on rooted devices or with USB debugging on, when configuration asks for
 * it. The constructor reads ALLOW_USB_DEBUGGING once. check then shows a device alert whose close
 * action ends the process, either directly or after opening developer settings.
 */
package guard;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import root.RootChecker;

import app.config.AppConfig;
import app.dialogs.DeviceAlertDialog;

public class DeveloperOptionsChecker {

    private final Context context;
    private String tag = DeveloperOptionsChecker.class.getSimpleName();
    private boolean checkDeveloperOptions;
    private boolean checkRoot;

    public DeveloperOptionsChecker(Context context) {
        this.context = context;

        // Only the exact strings false or true, in any case, set the flags. Any other value,
        // including null, leaves both flags false, so check does nothing.
        final String value = AppConfig.getInstance().getValue("ALLOW_USB_DEBUGGING");
        if ("false".equalsIgnoreCase(value)) {
            checkDeveloperOptions = true;
            checkRoot = true;
        } else if ("true".equalsIgnoreCase(value)) {
            checkDeveloperOptions = false;
            checkRoot = false;
        }
    }

    private boolean isAdbEnabled() {
        // Reads the ADB enabled setting and treats a missing entry as 0, meaning off.
        return (Settings.Secure.getInt(context.getContentResolver(),
                Settings.Global.ADB_ENABLED, 0) == 1);
    }

    private static void exitApp(View v) {
        System.exit(0);
    }

    private void openDeveloperSettings(View v) {
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        System.exit(0);
    }

    public void check() {
        final RootChecker rootChecker = new RootChecker(this.context);
        // Root is tested first and returns early, so at most one dialog is shown per call.
        if (this.checkRoot && rootChecker.isRooted()) {
            this.showDialog("Rooted device detected. Please use this app on another device.",
                    (v) -> exitApp(v));
            return;
        }

        if (this.checkDeveloperOptions && this.isAdbEnabled()) {
            this.showDialog("We have detected developer options has been turned on in your device. Please turn it off to continue using the App.",
                    (v) -> openDeveloperSettings(v));
        }
    }

    public void showDialog(String message, View.OnClickListener onClick) {
        final DeviceAlertDialog alert = new DeviceAlertDialog(context, message);
        alert.setCloseListener(onClick);
        alert.show();
    }
}
