package app.sync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.os.Handler;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.elvonia.core.CoreApplication;
import com.elvonia.core.webshell.BrowserShell;

import app.common.ColorRes;

import com.google.android.play.core.install.InstallStateUpdatedListener;

/**
 * Singleton that drives the Play in-app update flow. init must run first, since every callback
 * uses the manager, activity and context it stores.
 */
public class InAppUpdate {
    private static InAppUpdate instance;
    private AppUpdateManager updateManager;
    private Activity activity;
    private InstallStateUpdatedListener installListener;

    /**
     * Holds the application context from init, which is used only to resolve snackbar colours.
     */
    @SuppressLint("StaticFieldLeak")
    private Context context;

    private void registerListener() {
        //registering a listener
        updateManager.getAppUpdateInfo().addOnSuccessListener(this::handleUpdateInfo);
    }

    public static InAppUpdate getInstance() {
        if (instance == null) {
            instance = new InAppUpdate();
        }
        return instance;
    }

    /**
     * Passed to updateManager.getAppUpdateInfo().addOnSuccessListener(...) as a callback. A new download is only started when update
     * type 0 is allowed, and startUpdate requests that same type 0, so the two values must stay
     * equal.
     */
    private void handleUpdateInfo(AppUpdateInfo appUpdateInfo) {
        //start a flexible update if one is available, or offer to install one that is already downloaded
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                appUpdateInfo.isUpdateTypeAllowed(0)) {
            startUpdate(appUpdateInfo);
        } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateSnackbar();
        }
    }

    // Offers to install a downloaded update, or finishes up once it is installed.
    private void handleInstallState(InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateSnackbar();
        } else if (state.installStatus() == InstallStatus.INSTALLED) {

            completeUpdate();
        }
    }

    /**
     * new Handler() binds to the calling thread's looper and throws if that thread has none; the
     * catch covers only that and the posting. Errors inside run(), such as a null shell activity,
     * are not caught here.
     */
    private void showUpdateSnackbar() {
        try {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Shown 5000 ms after the event on the shell activity's content view.
                    // LENGTH_INDEFINITE keeps it up until the user acts or it is dismissed.
                    Snackbar.make(
                                    BrowserShell.getBorwserShellActivity().findViewById(android.R.id.content),
                                    "An update has just been downloaded!",
                                    Snackbar.LENGTH_INDEFINITE)
                            .setAction("Install", InAppUpdate.this::onInstallClicked)
                            .setActionTextColor(context.getResources().getColor(ColorRes.white))
                            .setBackgroundTint(context.getResources().getColor(ColorRes.colorBlue))
                            .setTextColor(context.getResources().getColor(ColorRes.white))
                            .show();
                }
            }, 5000);

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // Called when the user taps Install on the snackbar.
    private void onInstallClicked(View view) {
        // updateManager stays null if init failed before creating it.
        if (updateManager != null) {
            updateManager.completeUpdate();
        }
    }

    private void completeUpdate() {
        // Called once the update has been installed.
        if (updateManager != null) {
            // Passes the same listener object that init registered.
            updateManager.unregisterListener(installListener);
        }
    }

    private void startUpdate(AppUpdateInfo appUpdateInfo) {
        //start update flow
        try {
            // The result comes back to the activity passed to init under request code 9845. That
            // activity has to match this code. A SendIntentException is only logged.
            updateManager.startUpdateFlowForResult(appUpdateInfo, 0, activity, /*REQUEST_CODE=*/ 9845);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception here stops the remaining steps, which can leave updateManager null. That is
     * why later calls check for null.
     */
    public void init(Activity activity) {
        try {
            this.context = CoreApplication.getAppContext();
            this.activity = activity;
            //Initialize update manager
            updateManager = AppUpdateManagerFactory.create(context);
            //Initialize listener
            installListener = installState -> handleInstallState(((InstallState) installState != null ? (InstallState) installState : null));
            //Register listener
            updateManager.registerListener(installListener);

            //Register listener to get info
            registerListener();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
