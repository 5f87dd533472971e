/*
 * Process-wide holder for a single loader dialog bound to the activity field. Callers set that
 * activity, directly or through resolveTopActivity, before calling showOnUiThread. The dialog is
 * created on the first show and reused until reset drops it: a LoaderDialog when CoreApplication
 * reports a nonzero drawable, otherwise a ProgressDialog. Show and dismiss are posted to the
 * activity's UI thread, and failures are logged instead of thrown.
 */
package app.dialogs;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.activity.WebViewActivity;

import app.LogHolder;
import app.common.StyleRes;

public class LoaderDialogManager {

    private static LoaderDialogManager instance;
    private Dialog dialog;
    public Activity activity;

    private LoaderDialogManager() {
    }

    public static LoaderDialogManager getInstance() {
        if (instance == null) {
            // Checks again under the class lock so two threads that both saw null create only one
            // instance.
            synchronized (LoaderDialogManager.class) {
                if (instance == null) {
                    instance = new LoaderDialogManager();
                }
            }
        }
        return instance;
    }

    private void dismissDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("hideDialog " + e.getMessage());
        }
    }

    private void showDialog(String progressMessage) {
        try {
            // A cached dialog stays bound to the activity it was built with, even after the
            // activity field changes, until reset clears it.
            if (dialog == null) {
                if (CoreApplication.getLoaderResourceDrawable() != 0)
                    dialog = createLoaderDialog(activity, CoreApplication.getLoaderResourceDrawable());
                else dialog = createProgressDialog(activity,progressMessage);
            }
            // Only a ProgressDialog takes the new message on each show; a LoaderDialog ignores
            // progressMessage.
            if (dialog instanceof ProgressDialog) {
                ((ProgressDialog) dialog).setMessage(progressMessage);
            }
            // Skipping show on a visible dialog keeps repeated calls from showing it twice.
            if(!dialog.isShowing())
                dialog.show();
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(e.getMessage());
        }
    }

    public Dialog createLoaderDialog(Context context, int resDrawableId) {
        return new LoaderDialog(context, resDrawableId);
    }

    public Dialog createProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context, StyleRes.MyTheme);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        return dialog;
    }

    public void dismissOnUiThread() {
        // With no activity there is no UI thread to post to, so the call does nothing.
        if(activity==null) {
            return;
        }
        activity.runOnUiThread(this::dismissDialog);
    }

    /**
     * Unlike show and dismiss, this runs on the caller's thread, and the next show builds a new
     * dialog.
     */
    public void reset() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("reset " + e.getMessage());
        }
    }

    public void resolveTopActivity(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;
        String activityName = componentInfo.getClassName();
        // Keeps the simple class name after the last dot, for example "com.x.WebViewActivity"
        // becomes "WebViewActivity", and compares it without regard to case.
        String currentFileName = activityName.substring(activityName.lastIndexOf('.') + 1);
        this.activity = currentFileName.equalsIgnoreCase("WebViewActivity") ? WebViewActivity.getCurrentActivity() : CoreApplication.getActivity();
    }

    public void showOnUiThread(String progressMessage) {
        try {
            // A null activity raises an exception here, which is caught and logged, and no dialog
            // is shown.
            activity.runOnUiThread(() -> showDialog(progressMessage));
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(e.getMessage());
        }
    }
}
