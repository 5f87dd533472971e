/*
 * One-off upgrade step that downloads the record form of each webinar item holding a record id.
 * upgrade walks the items ContentStore.getAll returns for "webinar", builds a URL and form id per
 * item and calls FormSync.downloadForm, setting upgradeFailed on any exception. markUpgraded reads
 * that field, so it must follow upgrade on the same instance, and stores the done flag only when
 * nothing failed.
 */
package app.sync;

import app.LogHolder;
import app.config.CommonUtils;
import app.config.Constants;
import app.form.ContentStore;
import app.form.FormSync;

import java.util.List;

import org.json.JSONObject;

import app.upgrade.Upgrade;

public class WebinarRecordV11Upgrade implements Upgrade {

    private static final String logTag = "g";
    private final String flagKey = "NIIT_11_update";
    /**
     * False on a fresh instance, so markUpgraded called without upgrade still stores the flag.
     */
    private boolean upgradeFailed = false;

    @Override
    public void markUpgraded() {
        if (upgradeFailed) {
            LogHolder.getLogger().getLogger().logInfo(logTag + " upgrade incomplete, not marking as upgraded ");
            return;
        }
        LogHolder.getLogger().getLogger().logInfo(logTag + " marking app as upgraded ");
        LogHolder.getLogger().getPreferences().putString(flagKey, "UPDATED");
    }

    @Override
    public boolean isUpgradeNeeded() {
        return getUpgradeStatus().equals("NOT_UPDATED");
    }

    @Override
    public void upgrade() {
        // Failures are logged and keep markUpgraded from storing the done flag, so the refetch runs again.
        upgradeFailed = false;
        try {
            LogHolder.getLogger().getLogger().logInfo(logTag + " updating Orchard to app version 11");

            List<String> contentItemList = ContentStore.getAll("webinar");
            String nid;
            String contentType;
            String recordType;
            for (String jsonObject : contentItemList) {
                try {
                JSONObject obj = new JSONObject(jsonObject);
                nid = obj.getString("nid");
                // A missing or empty type or record id becomes null, and such an item is skipped
                // without counting as a failure.
                contentType = CommonUtils.isJsonFieldEmpty(obj, "type") ? null : obj.getString("type");
                recordType = CommonUtils.isJsonFieldEmpty(obj, "webinar_record_id") ? null : obj.getString("webinar_record_id");

                if ("webinar".equalsIgnoreCase(contentType) && recordType != null) {
                    // Example: {"nid":"7","type":"Webinar","webinar_record_id":"42"} gives a URL
                    // ending "&nid=42" and id "webinar_record-7"; the type check ignores case.
                    String url = Constants.ApiEndpoints.WEBINAR_RECORD_URL + "&nid=" + recordType;
                    String id = "webinar_record-" + nid;
                    FormSync.downloadForm(url, id);
                }
                } catch (Exception e) {
                    upgradeFailed = true;
                    LogHolder.getLogger().getLogger().logError(logTag + " update item " + e.getMessage());
                }
            }

        } catch (Exception e) {
            // Reached when the item list can't be fetched or walked; no item is processed then.
            upgradeFailed = true;
            LogHolder.getLogger().getLogger().logError(logTag + " update " + e.getMessage());
        }
    }

    public String getUpgradeStatus() {
        String upgradeStatus = LogHolder.getLogger().getPreferences().getString(flagKey);
        if (upgradeStatus != null && upgradeStatus.equals("UPDATED")) {
            return "UPDATED";
        }
        return "NOT_UPDATED";
    }
}
