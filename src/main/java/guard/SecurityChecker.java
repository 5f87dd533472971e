/*
 * Checks that the running app's target SDK is at least 30 and that its package name matches the
 * configured package value. For each failed check it shows a device alert whose close action exits
 * the process.
 */
package guard;

import android.content.Context;
import android.view.View;

import app.config.AppConfig;
import app.dialogs.DeviceAlertDialog;

public class SecurityChecker {

    private final Context context;

    public SecurityChecker(Context context) {
        this.context = context;
    }

    private static void exitAppOnClick(View v) {
        System.exit(0);
    }

    private static void exitAppOnDismiss(View v) {
        System.exit(0);
    }

    private boolean isPackageNameValid() {
        // The configured value is the receiver, so it must be non-null; the comparison ignores
        // case.
        return AppConfig.getInstance()
                .getValue("package")
                .equalsIgnoreCase(context.getPackageName());
    }

    private boolean isTargetSdkValid() {
        return context.getApplicationInfo().targetSdkVersion >= 30;
    }

    public void checkAppIntegrity() {

        // The two checks are independent, so both dialogs can be shown when both fail.
        if (!this.isTargetSdkValid()) {
            this.showDialog("Application launch failed. Insufficient Permissions",
                    (v) -> exitAppOnClick(v));
        }

        if (!this.isPackageNameValid()) {
            this.showDialog("Application launch failed. Insufficient Permissions",
                    (v) -> exitAppOnDismiss(v));
        }

    }

    public void showDialog(String message, View.OnClickListener onClick) {
        final DeviceAlertDialog alert = new DeviceAlertDialog(context, message);
        alert.setCloseListener(onClick);
        alert.show();
    }
}
