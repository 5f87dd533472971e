/*
 * Holds one static AppContext, shared by every logging call in FileUtils.
 */
package app;

import app.config.AppContext;

public abstract class LogHolder {
    static AppContext logger;

    public static AppContext getLogger() {
        return logger;
    }

    public static void setLogger(AppContext logger) {
        synchronized (LogHolder.class) {
            LogHolder.logger = logger;
        }
    }
}
