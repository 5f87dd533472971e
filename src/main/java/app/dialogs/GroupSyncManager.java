/*
 * Keeps an app-wide count of pending sync items per group, as a JSON object mapping group names to
 * counts, along with a running total. The counts are saved through ContentStore under "group_sync"
 * and reloaded when the singleton is first created. Callers raise counts with incrementGroup, mark
 * a sync as started with beginSync, and clear everything with reset, which also closes the
 * progress dialog and notifies the listener. showIfNeeded opens a blocking SyncProgressDialog when
 * the app config asks for one and sync has not begun.
 */
package app.dialogs;

import android.content.Context;

import com.elvonia.core.webshell.BrowserShell;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppConfig;
import app.form.ContentStore;

public class GroupSyncManager {
    private static GroupSyncManager instance;
    /**
     * Field initializers run before this body, so groupCounts starts empty and pendingCount at
     * zero. Saved JSON, if any, replaces both, and a parse error keeps the empty state.
     */
    private GroupSyncManager() {
        try {
            String str = ContentStore.getNodeJson("group_sync");
            if(str!=null && str.length() > 0)
            {
                this.groupCounts = new JSONObject(str);
                this.pendingCount = computePendingTotal();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums every value, with optInt reading non-numeric entries as 0; for example, {"a":2,"b":3}
     * gives 5.
     */
    private int computePendingTotal() {
        JSONObject counts = getGroupCounts();
        int total = 0;
        java.util.Iterator<String> keys = counts.keys();
        while (keys.hasNext()) {
            String _key = keys.next();
            total += counts.optInt(_key);
        }
        return total;
    }

    public interface SyncCallback { void onReset(); }


    private static final String TAG = "o";

    private boolean syncInProgress = false;
    private int pendingCount = 0;

    public int getPendingCount() {
        return this.pendingCount;
    }

    private JSONObject groupCounts = new JSONObject();
    public JSONObject getGroupCounts() {
        return this.groupCounts;
    }

    private boolean suppressed = false;
    private SyncProgressDialog dialog;
    private SyncCallback listener;
    public void setListener(SyncCallback l) { this.listener = l; }

    public static GroupSyncManager getInstance() {
        if (instance == null) {
            synchronized (TAG) {
                if (instance == null) {
                    instance = new GroupSyncManager();
                }
            }
        }
        return instance;
    }
    private void showDialog(Context context) {
        dialog = new SyncProgressDialog(context);
        dialog.show();
    }


    /**
     * A new group is seeded at 0 and then becomes 1, and the total moves in step with the
     * per-group count.
     */
    public void incrementGroup(String group) {
        try {
            if (!groupCounts.has(group)) {
                groupCounts.put(group, 0);
            }
            int current = groupCounts.getInt(group) + 1;
            groupCounts.put(group, current);
            pendingCount++;
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Clears only the in-memory state; the stored JSON changes only when saveState runs.
     */
    public void reset() {
        syncInProgress = false;
        groupCounts = new JSONObject();
        pendingCount = 0;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        if (listener != null) listener.onReset();
    }

    public void saveState() {
        ContentStore.saveContent("group_sync", "group_sync",
                "content", groupCounts.toString(), false, "");
    }

    public boolean isSyncInProgress() {
        return syncInProgress;
    }

    public void beginSync() {
        syncInProgress = true;
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    /**
     * Does not close the dialog; it asks the dialog to show its continue button. When there is no
     * dialog, the resulting exception is caught and printed.
     */
    public void dismissDialog() {
        try {
           dialog.showContinueButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the dialog only when not suppressed, when the config value is exactly "true", when
     * sync has not begun, and when no dialog is showing. The context must be a BrowserShell,
     * because the dialog is created on its UI thread.
     */
    public void showIfNeeded(Context context) {
        if (suppressed) return;
        // block the UI based on the app config key "block_ui_during_group_sync"
        boolean isBlocked = "true".equals(AppConfig.getInstance().getValue("block_ui_during_group_sync"));
        String s = String.valueOf(isSyncInProgress());


        if (isBlocked && !isSyncInProgress()) {
            if (dialog == null || !dialog.isShowing()) {
                ((BrowserShell) context).runOnUiThread(() -> showDialog(context));

            }
        }
    }

}
