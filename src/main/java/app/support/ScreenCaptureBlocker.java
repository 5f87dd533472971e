/*
 * Decides from app config and the signed-in user whether the current activity's window should
 * carry FLAG_SECURE, which stops screenshots and screen recording, and sets or clears that flag.
 * setScreenCaptureFromSetting picks the target activity from the caller's class name and stores it
 * in mActivity, which the other methods use, so it has to run before enforceScreenCaptureBlock.
 * shouldBlockScreenCapture holds the whole rule set.
 */
package app.support;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import app.LogHolder;
import app.config.AppConfig;
import app.config.CommonUtils;
import app.config.Constants;
import app.form.ContentStore;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.activity.WebViewActivity;
import com.elvonia.core.webshell.BrowserShell;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenCaptureBlocker {
	public static final String TAG = "a";
	static ScreenCaptureBlocker mInstance = null;
	/**
	 * Window owner whose flags are changed; it is assigned only in setScreenCaptureFromSetting and
	 * is null until then.
	 */
	Activity mActivity;

	static void callEnableScreenCapture(final ScreenCaptureBlocker takeScreenShot) {
		takeScreenShot.enableScreenCapture();
	}

	private void enableScreenCapture() {
		try {
			AppConfig appConfig = AppConfig.getInstance();
			String screenFlag2 = appConfig.getValue("disable_screen_capture");
			// A disable_screen_capture value of "true" keeps the flag on, even when a caller asks
			// to enable capture.
			if ("true".equals(screenFlag2)) {
				return;
			}
			mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + " enableScreenCapture " + e.getMessage());
		}
	}

	public static ScreenCaptureBlocker getInstance() {
		if (mInstance == null) {
			mInstance = new ScreenCaptureBlocker();
		}
		return mInstance;
	}

	protected void blockScreenCapture() {
		try {
			if (shouldBlockScreenCapture()) {
				this.mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + " blockScreenCapture " + e.getMessage());
		}
	}

	/**
	 * Only request code 14 does anything. enabled goes through Boolean.parseBoolean, so "TRUE"
	 * blocks capture and any other value, null included, re-enables it. Callers other than
	 * WebViewActivity or MainActivity keep whatever activity was stored before.
	 */
	public void setScreenCaptureFromSetting(final int requestCode, final String enabled, Context context) {
		final String className = context.getClass().getSimpleName();
		if (className.equalsIgnoreCase("WebViewActivity")) {
			this.mActivity = WebViewActivity.getCurrentActivity();
		} else if (className.equalsIgnoreCase("MainActivity")) {
			this.mActivity = BrowserShell.getBorwserShellActivity();
		}

		Activity mAct = mActivity;
		if (mAct != null) {
			mAct.runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (requestCode == 14) {
							if (Boolean.parseBoolean(enabled)) {
								blockScreenCapture();
							} else {
								callEnableScreenCapture(ScreenCaptureBlocker.this);
							}
						}
					} catch (Exception e) {
						System.out.println(TAG + e.getMessage());
					}
				}
			});
		}
	}

	public void enforceScreenCaptureBlock() {
		if (shouldBlockScreenCapture()) {
			WindowManager.LayoutParams windowLayout = this.mActivity.getWindow().getAttributes();
			WindowManager.LayoutParams getLayout = this.mActivity.getWindow().getAttributes();
			// If FLAG_SECURE is already set nothing happens; otherwise the flag is set and the
			// process is ended through finish and System.exit.
			if ((windowLayout.flags & getLayout.FLAG_SECURE) != 0) {
				System.out.println("Hello");
			} else {
				this.mActivity.runOnUiThread(new Runnable() {
					public void run() {
						mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
						CoreApplication.getActivity().finish();
						System.exit(0);
					}
				});
			}
		}
	}

	public boolean shouldBlockScreenCapture() {
		// Starts at true, so a missing user record or any exception blocks capture. Example: with
		// allow_screen_capture and disable_screen_capture both unset, a user whose email ends in
		// one of Constants.excludedEmailDomains gets false and any other user gets true.
		boolean shouldBlock = true;
		try {
			String screenFlag = AppConfig.getInstance().getValue("allow_screen_capture");
			if ("true".equals(screenFlag)) {
				return false;
			}
			final String allowTrainer = AppConfig.getInstance().getValue("allow_trainer_to_screen_capture");
			String disableFlag = AppConfig.getInstance().getValue("disable_screen_capture");
			// Only the exact value "false" turns blocking off here; an unset value goes on to the
			// per-user checks.
			if (!"false".equals(disableFlag)) {
				// User details come from the content store first, then from the userDetailsJson
				// preference.
				String userDetails = ContentStore.getContentJson("user", LogHolder.getLogger().getPreferences().getUid(), "content");
				if (CommonUtils.isNullOrEmptyValue(userDetails)) {
					userDetails = LogHolder.getLogger().getPreferences().getString("userDetailsJson");
					if (CommonUtils.isNullOrEmptyValue(userDetails)) {
						return true;
					}
				}

				JSONObject obj = new JSONObject(userDetails);
				// When trainer capture is allowed, the only users let through are those whose
				// roles entry "10" is "trainer" and whose email ends in an excluded domain. Other
				// trainers fall through to true, and a missing key is logged and also gives true.
				if (!CommonUtils.isNullOrEmptyValue(allowTrainer) && allowTrainer.equalsIgnoreCase("true")) {
					try {
						JSONObject role = obj.getJSONObject("roles");
						String getCustomRole = role.getString("10");
						if (getCustomRole.equalsIgnoreCase("trainer")) {
							String email = obj.getString("email");
							for (String suffix : Constants.excludedEmailDomains) {
								if (email.endsWith(suffix)) {
									return false;
								}
							}
						} else {
							return shouldBlock;
						}
					} catch (JSONException e) {
						LogHolder.getLogger().getLogger().logError(TAG + " blockScreenCapture " + e.getMessage());
					}

				} else {
					String getRoles = obj.getString("email");
					for (String suffix : Constants.excludedEmailDomains) {
						if (getRoles.endsWith(suffix)) {
							return false;
						}
					}
				}
			} else {
				shouldBlock = false;
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + " blockScreenCapture " + e.getMessage());
		}
		return shouldBlock;

	}


}
