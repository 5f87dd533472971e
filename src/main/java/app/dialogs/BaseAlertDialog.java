/*
 * Abstract AlertDialog base; its constructor hands the superclass a null context.
 */
package app.dialogs;

import android.app.AlertDialog;

public abstract class BaseAlertDialog extends AlertDialog {

    protected BaseAlertDialog() {
        super(null);
    }
}
