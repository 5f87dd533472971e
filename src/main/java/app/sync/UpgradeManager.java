/*
 * Picks at most one upgrade step from the app version and client name, both read once when the
 * shared instance is built, and runs it if its stored flag says not yet done.
 */
package app.sync;

import app.LogHolder;
import app.config.AppConfig;

import app.upgrade.Upgrade;

public class UpgradeManager {

    private int appVersion;
    private String clientName;
    private static UpgradeManager instance = null;

    private UpgradeManager(){
        // A version string that is not a plain integer throws NumberFormatException out of
        // getInstance.
        appVersion = Integer.parseInt(LogHolder.getLogger().getDeviceInfo().getVersion());
        clientName = AppConfig.getInstance().getValue("client_name");
    }

    public static UpgradeManager getInstance(){
        if(instance==null)
            instance = new UpgradeManager();
        return instance;
    }

    public Upgrade getUpgrade(){
        if(appVersion == 38 && clientName.equals("vidyamandir")){
            return new Version38Upgrade();
        }
        else if(appVersion == 2 && "myliveclasses".equalsIgnoreCase(clientName)){
            return new WebinarRecordV2Upgrade();
        }
        else if(appVersion == 11 && "NIIT".equalsIgnoreCase(clientName)){
            return new WebinarRecordV11Upgrade();
        }

        return null;
    }

    public void runUpgrade(){
        Upgrade upgrade = getUpgrade();
        if(upgrade == null){
            return;
        }

        // markUpgraded follows upgrade directly; each step decides whether to store its flag.
        if(upgrade.isUpgradeNeeded()){
            upgrade.upgrade();
            upgrade.markUpgraded();
        }
    }
}
