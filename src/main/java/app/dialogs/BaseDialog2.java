/*
 * Abstract Dialog base whose instances all use one statically stored context.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;

public abstract class BaseDialog2 extends Dialog {

    private static final String tag = BaseAlertDialog.class.getSimpleName();

    private static Context appContext;
    private static boolean initialized = false;

    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * setAppContext must have run first; otherwise the stored context is null.
     */
    protected BaseDialog2() {
        super(appContext);
    }
}
