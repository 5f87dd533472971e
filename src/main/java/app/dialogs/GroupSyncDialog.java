/*
 * Full-screen, non-cancelable dialog that plays a progress animation and shows the processed count
 * from SyncManager, refreshed every 5 seconds on the main looper. Setup runs in the constructor
 * and starts polling for either sync type. Continue dismisses the dialog, sets the SyncManager
 * retry delay, suppresses GroupSyncManager and cancels polling. A listener passed to
 * setOnDismissListener is wrapped so that any dismissal also cancels polling. dismissDelayed
 * clears the message and closes the dialog two seconds later.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.elvonia.core.CoreApplication;

import app.LogHolder;
import app.common.DrawableResources;
import app.common.IdRes;
import app.common.LayoutRes;
import app.common.StringResources;
import app.common.StyleRes;
import app.support.LocaleHelper;
import app.sync2.SyncManager;

public class GroupSyncDialog extends Dialog {

    private static final String  LOG_TAG                 = "d0";

    public enum SyncType {
        GROUP_SYNC,
        CONTENT_SYNC
    }

    private final Context context;
    private final SyncType syncType;
    private       Handler handler       = null;
    /**
     * Holds the most recent count read by the update runnable.
     */
    private       int     syncCount     = 0;
    private       int     initialCount  = 0;
    private       Runnable        updateRunnable;
    private       TextView        messageView, countView;
    /**
     * Alias for the dialog, used inside anonymous classes where this refers to the listener or
     * runnable.
     */
    private final GroupSyncDialog self = this;

    public GroupSyncDialog(Context context, SyncType syncType) {
        super(context, StyleRes.GifLoaderTheme);
        this.context = context;
        this.syncType = syncType;
        init();

    }

    /**
     * Read sync count from the sync manager.
     */
    private int fetchSyncCount() {
        SyncManager syncManager = SyncManager.getInstance();
        // Called on the main thread at each tick and returns whatever SyncManager currently
        // reports.
        return syncManager.getProcessedCount();
    }

    private void init() {
        // If any step in this block throws, the error is logged and the remaining setup is
        // skipped, so later views may stay unbound.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(LayoutRes.group_sync_progress_layout);
            LocaleHelper.applySavedLocale(CoreApplication.getActivity());
            Window window = getWindow();
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            setCancelable(false);

            // A failure in insets or bar appearance is printed here and does not stop the rest of
            // the view setup.
            try {
                View mainLayout = findViewById(IdRes.update_content_layout);
                ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (v, insets) -> {
                    // Pads the root view by the system bar and cutout insets so content stays
                    // clear of them, then consumes the insets so child views do not apply them a
                    // second time.
                    Insets systemBarsAndCutout = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                    v.setPadding(systemBarsAndCutout.left, systemBarsAndCutout.top, systemBarsAndCutout.right, systemBarsAndCutout.bottom);
                    return WindowInsetsCompat.CONSUMED;
                });

                WindowInsetsControllerCompat windowInsetsController =
                        WindowCompat.getInsetsController(window, window.getDecorView());
                if (windowInsetsController != null) {
                    windowInsetsController.setAppearanceLightStatusBars(true);
                    // The navigation bar appearance is set only on API 29 and above; the status
                    // bar appearance is set on every version.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        windowInsetsController.setAppearanceLightNavigationBars(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            LottieAnimationView lottieAnimationView = findViewById(IdRes.group_sync_dialog_lottie_view);
            messageView = findViewById(IdRes.getting_ready_text);
            TextView continueButton = findViewById(IdRes.continue_btn);
            countView = findViewById(IdRes.sync_complete_count);
            continueButton.setVisibility(View.VISIBLE);

            // Both types set the same message and start polling, and a null syncType does neither.
            if (syncType == SyncType.GROUP_SYNC) {
                messageView.setText(StringResources.getting_ready);
                startCountUpdates();
            }

            if (syncType == SyncType.CONTENT_SYNC) {
                messageView.setText(StringResources.getting_ready);
                startCountUpdates();
            }

            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dismiss wrapper removes callbacks only if setOnDismissListener was
                    // called, so the removal below also covers the case where it was not.
                    self.dismiss();
                    SyncManager.getInstance().setRetryDelay(5000L); //set 5 sec
                    GroupSyncManager.getInstance().setSuppressed(true);
                    if (handler != null && updateRunnable != null)
                        handler.removeCallbacks(updateRunnable);
                }
            });
            lottieAnimationView.setAnimation(DrawableResources.group_sync_progress);
            lottieAnimationView.playAnimation();
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(LOG_TAG + " init " + e.getMessage());
        }
    }

    /**
     * Start periodic updates of the count of processed items.
     */
    private void startCountUpdates() {
        // The main-looper handler makes every tick update views on the UI thread, whatever thread
        // started the updates.
        handler = new Handler(Looper.getMainLooper());
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                // If countView is null the runnable does nothing and never posts itself again, so
                // polling ends.
                if (countView != null) {
                    String message = context.getResources().getString(StringResources.course_materials_updated);
                    syncCount = fetchSyncCount();
                    // For example, a count of 12 shows as "12", two spaces, then the localized
                    // text.
                    countView.setText(syncCount + "  " + message);
                    countView.invalidate();
                    // The first tick runs 5000 ms after construction. If the dialog is not showing
                    // by then, polling stops for good, and it also stops on the first tick after a
                    // dismissal.
                    if (self.isShowing()) {
                        // only run again, if dialog is still showing
                        handler.postDelayed(this, 5000);
                    }
                }
            }
        };
        handler.postDelayed(updateRunnable, 5000);
    }

    public void dismissDelayed() {
        messageView.setText("");
        // Any pending tick then finds the dialog hidden and stops, even if no dismiss listener was
        // registered.
        new Handler(Looper.getMainLooper()).postDelayed(self::dismiss, 2000);
    }

    /**
     * The registered dismiss listener is wrapped so that dismissal also cancels any pending count
     * update.
     */
    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        // The wrapper is installed even when listener is null, so passing null still cancels
        // polling on dismissal.
        super.setOnDismissListener(dialog -> {
            // teardown for updater
            if (handler != null && updateRunnable != null)
                handler.removeCallbacks(updateRunnable);
            if (listener != null)
                listener.onDismiss(dialog);
        });
    }
}
