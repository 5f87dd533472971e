/*
 * Sets expiry_hours to "8760" in the file expiry table, with no where clause, once, guarded by the
 * "update_expiry" preference.
 */
package app.sync;

import android.content.ContentValues;

import app.LogHolder;
import app.config.CommonUtils;
import app.db.SqlUtils;

public abstract class ExpiryUpdater {


    public static void updateContentExpiry() {
        try {
            String updateExpiry = LogHolder.getLogger().getPreferences().getString("update_expiry");
            // Runs unless the flag already reads "true" in any case; the flag is written after the
            // update, so a throw skips it and the next call retries.
            if (CommonUtils.isNullOrEmptyValue(updateExpiry) || !updateExpiry.equalsIgnoreCase("true")) {
                ContentValues cv = new ContentValues();
                cv.put("expiry_hours", "8760");
                SqlUtils.updateSafe("fileexpirytable", cv, null, null);
                LogHolder.getLogger().getPreferences().putString("update_expiry", "true");
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("updateContentExpiry hours " + e.getMessage());
        }
    }
}
