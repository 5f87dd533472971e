/*
 * One-off upgrade step whose upgrade only writes a log line; its state is a preference under
 * flagKey.
 */
package app.sync;

import app.LogHolder;

import app.upgrade.Upgrade;

public class Version38Upgrade implements Upgrade {
    private static final String logTag = "j";
    private final String flagKey ="Vidyamandir_38_update";

    @Override
    public void markUpgraded() {
        LogHolder.getLogger().getLogger().logInfo(logTag + " marking app as upgraded ");
        // Stored without any check, so after one runUpgrade pass isUpgradeNeeded returns false.
        LogHolder.getLogger().getPreferences().putString(flagKey,"UPDATED");
    }

    @Override
    public boolean isUpgradeNeeded() {
        return getUpgradeStatus().equals("NOT_UPDATED");
    }

    @Override
    public void upgrade() {
        try{
            LogHolder.getLogger().getLogger().logInfo(logTag + " updating Maplewood to app version 38");
        }
        catch (Exception e){
            LogHolder.getLogger().getLogger().logError(logTag + " update "+e.getMessage());
        }
    }

    public String getUpgradeStatus() {
        // Only the exact string "UPDATED" counts as done; a missing value or any other text reads
        // as "NOT_UPDATED".
        String upgradeStatus = LogHolder.getLogger().getPreferences().getString(flagKey);
        if(upgradeStatus != null && upgradeStatus.equals("UPDATED")){
            return "UPDATED";
        }
        return "NOT_UPDATED";
    }
}
