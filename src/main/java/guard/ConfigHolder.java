/*
 * Reports the feature as disabled: isEnabled returns false for every context, and neither static
 * field is read by it.
 */
package guard;

import android.content.Context;

import app.LogHolder;
import app.config.Logger;

public abstract class ConfigHolder {

    private static Logger config = LogHolder.getLogger().getLogger();
    private static String encodedConfig = "db08007d6dda3304cb689d18bd5649e9ae23e8d4837ba74b0587c039ca4316e14992edac243997b1490311a1be221db5da6cc995d375f306b401b828b592301f";
    
    public static boolean isEnabled(Context context) {
        return false;
    }
}
