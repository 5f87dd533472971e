/*
 * Abstract Dialog base whose constructor hands a null context to Dialog.
 */
package app.dialogs;

import android.app.Dialog;

public abstract class BaseDialog extends Dialog {
    protected BaseDialog() {
        super(null);
    }
}
