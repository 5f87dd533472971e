/*
 * Runs a manual sync through CronScheduler, either blocking the caller until it ends (performSync)
 * or in the background behind a progress dialog (startSync). Sync work runs on one single-thread
 * executor, so queued syncs run one after another, while dialog creation and dismissal are posted
 * to the main looper. The dialog field is shared: each new dialog replaces it, and the dismiss
 * helpers act on whichever dialog is current.
 */
package app.common;

import android.os.Handler;
import android.os.Looper;

import com.elvonia.core.CoreApplication;

import app.cron.CronScheduler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.sync2.SyncManager;

import app.LogHolder;

import app.dialogs.GroupSyncDialog;

import app.dialogs.GroupSyncManager;

import app.config.Constants;

public class SyncDialogController {

    private GroupSyncDialog dialog;
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private void dismissAndCountDown(CountDownLatch latch) {
        if (dialog != null && dialog.isShowing())
            dialog.dismissDelayed();
        latch.countDown();
    }

    private void runAdaptiveAsync(AtomicBoolean success, CountDownLatch latch) {
        try {
            // The retry delay is zeroed before the manual run; success keeps runSync's result and
            // stays false if it throws.
            SyncManager.getInstance().setRetryDelay(0L);
            success.set(CronScheduler.runSync(Constants.SyncTrigger.MANUAL));
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("executeAdaptiveAsync: " + e.getMessage());
        } finally {
            // The dialog is dismissed and the latch released on the main thread
            mainHandler.post(() -> dismissAndCountDown(latch));
        }
    }

    private void showAndRunAsync(AtomicBoolean success, CountDownLatch latch) {
        dialog = new GroupSyncDialog(CoreApplication.getActivity(), GroupSyncDialog.SyncType.CONTENT_SYNC);
        dialog.show();
        executor.execute(() -> runAdaptiveAsync(success, latch));
    }

    /**
     * Does the same work as runAdaptiveAsync without a dialog, releasing the latch on the worker
     * thread.
     */
    private static void runSyncNow(AtomicBoolean success, CountDownLatch latch) {
        try {
            SyncManager.getInstance().setRetryDelay(0L);
            success.set(CronScheduler.runSync(Constants.SyncTrigger.MANUAL));
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("executeAdaptiveAsync: " + e.getMessage());
        } finally {
            latch.countDown();
        }
    }

    private void runSyncOnWorker() {
        startWorkerSync();
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismissDelayed();
    }

    /**
     * runSync's result is ignored here; afterSync follows it, and then the dismissal is posted to
     * the main thread.
     */
    private void finishSync() {
        CronScheduler.runSync(Constants.SyncTrigger.MANUAL);
        CronScheduler.afterSync(Constants.SyncTrigger.MANUAL);
        mainHandler.post(this::dismissDialog);
    }

    private void startWorkerSync() {
        executor.execute(this::finishSync);
    }

    /**
     * Blocks until the latch reaches zero; each path counts it down once, so a latch of count 1
     * returns after one sync. With showDialog true it must not be called on the main thread,
     * because the posted dialog step could never run while await holds that thread. Returns false
     * when runSync throws.
     */
    public boolean performSync(boolean showDialog, CountDownLatch latch) {
        AtomicBoolean success = new AtomicBoolean(false);
        if (showDialog)
            mainHandler.post(() -> showAndRunAsync(success, latch));
        else
            executor.execute(() -> runSyncNow(success, latch));
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LogHolder.getLogger().getLogger().logError("Latch wait interrupted: " + e.getMessage());
        }
        return success.get();
    }

    public void startSync() {
            dialog = new GroupSyncDialog(CoreApplication.getActivity(), GroupSyncDialog.SyncType.CONTENT_SYNC);
            dialog.show();

        // Wait for a running group sync to finish before starting this one
        if (GroupSyncManager.getInstance().isSyncInProgress()) {
            // runSyncOnWorker is handed over as the listener, so this sync starts only when
            // GroupSyncManager invokes it.
            GroupSyncManager.getInstance().setListener(this::runSyncOnWorker);
        } else
            startWorkerSync();
    }
}
