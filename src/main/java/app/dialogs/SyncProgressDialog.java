/*
 * Full-screen, non-cancelable dialog showing an endless animation, a "getting ready" text taken
 * from the update response when available, and the pending count from GroupSyncManager, refreshed
 * every 3000 ms on the main looper. Polling starts in the constructor, is restarted by show and
 * stopped by dismiss. showContinueButton makes the continue button visible, and pressing it
 * dismisses the dialog and suppresses GroupSyncManager.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.R;

import com.airbnb.lottie.LottieAnimationView;
import com.elvonia.core.CoreApplication;

import app.update.AppUpdater;

import app.LogHolder;
import app.common.DrawableResources;
import app.common.IdRes;
import app.common.LayoutRes;
import app.common.StringResources;
import app.support.LocaleHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncProgressDialog extends Dialog {

    private final static String               LOG_TAG         = "e0";
    private final       Context               context;
    /**
     * Alias for the dialog, used by the anonymous click listener where this refers to the
     * listener.
     */
    private final       Dialog                self;
    private             TextView              continueButton;
    private             Handler               handler         = null;
    private             Runnable              updateRunnable  = null;
    private             TextView              countView;

    public SyncProgressDialog(Context context) {
        super(context, R.style.Theme_AppCompat_Light_NoActionBar);
        this.context = context;
        self = this;
        init();
    }

    private String getLanguage() {
        // The current language code is read from the "lang" preference and used as a key in the
        // update response.
        return LogHolder.getLogger().getPreferences().getString("lang");
    }

    private String getLocalizedText() {
        try {
            String updateResponse = AppUpdater.getInstance().getUpdateResponse();
            // The response is expected to look like
            // {"localized_text":{"getting_ready":{"en":"..."}}}; with lang "en" the "en" string is
            // returned.
            JSONObject bodyObject = new JSONObject(updateResponse);
            JSONObject languageObject = bodyObject.getJSONObject("localized_text");
            // A missing "getting_ready" entry or missing language key falls through to the string
            // resource without logging, while a missing "localized_text" or malformed JSON is
            // logged first.
            if (languageObject.has("getting_ready")) {
                String lang = getLanguage();
                JSONObject titleObject = languageObject.getJSONObject("getting_ready");
                //return text for the current language
                if (titleObject.has(lang)) {
                    return titleObject.getString(lang);
                }
            }
        } catch (JSONException e) {
            LogHolder.getLogger().getLogger().logError(LOG_TAG + " getLocalizedText " + e.getMessage());
        }
        return this.context.getResources().getString(StringResources.getting_ready);
    }

    private void init() {
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(LayoutRes.group_sync_progress_layout);
            LocaleHelper.applySavedLocale(CoreApplication.getActivity());
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

            LottieAnimationView lottieAnimationView = findViewById(IdRes.group_sync_dialog_lottie_view);
            TextView messageView = findViewById(IdRes.getting_ready_text);
            TextView runInBackground = findViewById(IdRes.run_in_background);
            countView = findViewById(IdRes.sync_complete_count);
            continueButton = findViewById(IdRes.continue_btn);
            lottieAnimationView.setAnimation(DrawableResources.group_sync_progress);
            lottieAnimationView.playAnimation();
            // A repeat count of -1 makes the animation loop without end.
            lottieAnimationView.setRepeatCount(-1);
            messageView.setText(getLocalizedText());
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // dismiss stops the count loop; Continue also suppresses GroupSyncManager.
                    self.dismiss();
                    GroupSyncManager.getInstance().setSuppressed(true);
                }
            });
            this.setCancelable(false);
            // Polling starts last, so if an earlier step throws, it never starts and show has no
            // loop to restart.
            startCountUpdates();
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(LOG_TAG + " init " + e.getMessage());
        }
    }

    /**
     * The first update runs at once via post, then every 3000 ms, whether or not the dialog is
     * showing, until the dialog is dismissed.
     */
    private void startCountUpdates() {
        handler = new Handler(Looper.getMainLooper());
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread and reads the pending count from GroupSyncManager at
                // each tick.
                int count = GroupSyncManager.getInstance().getPendingCount();
                // The label is fixed English text rather than a string resource, for example "Item
                // synced so far: 7".
                countView.setText("Item synced so far: " + count);
                // Reposts itself every time, so only removeCallbacks in dismiss or show stops the
                // loop.
                handler.postDelayed(this, 3000);
            }
        };
        // The first tick runs as soon as the main looper handles it, before the dialog is shown.
        handler.post(updateRunnable);

    }

    @Override
    public void show(){
        super.show();
        if (handler != null && updateRunnable != null) {
            // Removing before posting leaves one pending tick, refreshes the count at once and
            // restarts the loop after an earlier dismiss.
            handler.removeCallbacks(updateRunnable);
            handler.post(updateRunnable);
        }
    }

    @Override
    public void dismiss() {
        // Stopping the loop here covers every path, including the continue button, and show
        // restarts it.
        if (handler != null && updateRunnable != null)
            handler.removeCallbacks(updateRunnable);
        super.dismiss();
    }

    public void showContinueButton() {
        // If setup failed before the button was bound, the exception is caught and printed.
        try {
            continueButton.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
