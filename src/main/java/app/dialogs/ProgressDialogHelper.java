/*
 * Process-wide singleton that shows and hides one loading dialog for the current activity. Callers
 * set the activity, optionally a layout resource, and then call showOnUiThread and
 * dismissOnUiThread, which post the work to that activity's UI thread. Changing the activity hides
 * and drops the held dialog, so the next show builds a new one against the new activity.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import app.LogHolder;
import app.common.StyleRes;

public class ProgressDialogHelper {


	public Dialog dialog;
	public Activity activity;
	public int layoutResId;

	private static ProgressDialogHelper instance = null;

	public static ProgressDialogHelper getInstance() {
		if (instance == null) {
			synchronized (ProgressDialogHelper.class) {
				if (instance == null) {
					instance = new ProgressDialogHelper();
				}
			}
		}
		return instance;
	}

	private ProgressDialogHelper() {

	}

	public Dialog createDialog(Context context, int layoutResId) {
		return new LoaderDialog(context, layoutResId);
	}

	public Dialog createProgressDialog(Context context, String message) {
		ProgressDialog progressDialog = new ProgressDialog(context, StyleRes.MyTheme);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		return progressDialog;
	}

	private void showDialog(String message) {
		try {
			// The dialog is built once per activity and then reused. Changing layoutResId
			// afterwards does not affect a dialog that already exists.
			if (dialog == null) {
				// A layout id of 0 means no custom layout, so a non-cancelable ProgressDialog
				// showing the message is used instead.
				if(layoutResId != 0) {
					dialog = createDialog(activity, layoutResId);
				}else {
					dialog = createProgressDialog(activity, message);
				}
			}
			// Only a ProgressDialog gets the new message; a layout-based dialog keeps its own
			// content.
			if (dialog instanceof ProgressDialog) {
				((ProgressDialog) dialog).setMessage(message);
			}
			if (!dialog.isShowing()) {
				dialog.show();
			}

		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(e.getMessage());
		}
	}

	private void hideDialog() {
		try {
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError("hideDialog " + e.getMessage());
		}
	}

	public void setActivity(Activity activity) {
		// Passing the same activity keeps the existing dialog.
		if (this.activity != activity) {
			hideDialog();
			dialog = null;
		}
		this.activity = activity;
	}

	public void setLayoutResId(int layoutResId){
		this.layoutResId = layoutResId;
	}

	public void showOnUiThread(final String message) {
		// setActivity must already have been called with a non-null activity.
		activity.runOnUiThread(() -> showDialog(message));
	}

	public void dismissOnUiThread() {
		activity.runOnUiThread(() -> hideDialog());
	}



}
