/*
 * Shows a fixed message in a bottom sheet that back presses and outside touches cannot cancel. All
 * views are bound in the constructor, so callers may attach the close action through
 * setCloseListener at any point after construction.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.elvonia.core.CoreApplication;

import app.common.IdRes;
import app.common.LayoutRes;
import app.support.LocaleHelper;

public class DeviceAlertDialog extends BottomSheetDialog {

    private final Context context;
    private final String message;
    private TextView messageView, closeView;

    public DeviceAlertDialog(Context context, String message) {
        super(context);
        this.context = context;
        this.message = message;
        init();
    }

    private void init() {
        setContentView(LayoutRes.device_alert_dialog_view);
        // The saved locale is applied to the activity that CoreApplication reports, not to this
        // dialog's own context.
        LocaleHelper.applySavedLocale(CoreApplication.getActivity());
        messageView = findViewById(IdRes.device_alert_dialog_message_tv);
        closeView = findViewById(IdRes.device_alert_dialog_close_tv);
        messageView.setText(message);
        setCancelable(false);
    }

    public void setCloseListener(View.OnClickListener listener) {
        // A null listener is ignored and any earlier listener stays attached; with none attached,
        // tapping close does nothing because the dialog cannot be cancelled.
        if (listener != null)
            closeView.setOnClickListener(listener);
    }
}
