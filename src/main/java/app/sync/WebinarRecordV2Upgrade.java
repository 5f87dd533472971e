/*
 * For each "webinar" item from ContentStore whose type is webinar and whose record id is set,
 * fetches the record form through FormSync.downloadForm under id "webinar_record-" plus the item's
 * nid. Exceptions per item or for the whole walk set upgradeFailed, which markUpgraded checks
 * before storing the flag, so upgrade and markUpgraded must run on one instance in that order.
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

public class WebinarRecordV2Upgrade implements Upgrade{

    private static final String logTag = "f";
    private final String flagKey ="myliveclasses_2_update";
    /**
     * Reset at the start of each upgrade call, so a retry that succeeds clears an earlier failure.
     */
    private boolean upgradeFailed = false;

    @Override
    public void markUpgraded() {
        if (upgradeFailed) {
            LogHolder.getLogger().getLogger().logInfo(logTag + " upgrade incomplete, not marking as upgraded ");
            return;
        }
        LogHolder.getLogger().getLogger().logInfo(logTag + " marking app as upgraded ");
        LogHolder.getLogger().getPreferences().putString(flagKey,"UPDATED");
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
            LogHolder.getLogger().getLogger().logInfo(logTag + " updating Bluefin to app version 2");

            List<String> contentItemList = ContentStore.getAll("webinar");
            String nid;
            String contentType;
            String recordType;
            for (String jsonObject : contentItemList) {
                try {
                JSONObject obj = new JSONObject(jsonObject);
                // A missing "nid" throws, which skips this item only.
                nid = obj.getString("nid");
                contentType = CommonUtils.isJsonFieldEmpty(obj, "type")?null:obj.getString("type");
                // Empty or absent fields become null rather than throwing, so an item without a
                // record id is passed over and not counted as failed.
                recordType = CommonUtils.isJsonFieldEmpty(obj,"webinar_record_id")?null:obj.getString("webinar_record_id");

                if("webinar".equalsIgnoreCase(contentType) && recordType != null) {
                    String url = Constants.ApiEndpoints.WEBINAR_RECORD_URL + "&nid=" + recordType;
                    // Example: nid "15" with record id "90" gives a URL ending "&nid=90" and form
                    // id "webinar_record-15".
                    String id = "webinar_record-" + nid ;
                    FormSync.downloadForm(url, id);
                }
                } catch (Exception e) {
                    // One bad item sets the flag, but the loop goes on with the rest.
                    upgradeFailed = true;
                    LogHolder.getLogger().getLogger().logError(logTag + " update item " + e.getMessage());
                }
            }

        } catch (Exception e) {
            upgradeFailed = true;
            LogHolder.getLogger().getLogger().logError(logTag + " update " + e.getMessage());
        }
    }

    public String getUpgradeStatus() {
        String upgradeStatus = LogHolder.getLogger().getPreferences().getString(flagKey);
        if(upgradeStatus != null && upgradeStatus.equals("UPDATED")){
            return "UPDATED";
        }
        return "NOT_UPDATED";
    }
}
