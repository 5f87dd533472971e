/*
 * Shows a dialog describing one permission group by its title, icon and description, with an
 * accept button and a not-now text. The views are filled and wired once, in the constructor.
 * Accept dismisses the dialog and then calls the optional AcceptListener; not-now only dismisses
 * it. The listener is read at click time, so setListener may be called after construction.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvonia.core.CoreApplication;

import app.common.IdRes;
import app.common.LayoutRes;
import app.permission.PermissionGroup;
import app.support.LocaleHelper;

public class PermissionRequestDialog extends Dialog {

    private final Activity activity;
    private final PermissionGroup permission;
    private AcceptListener listener;

    public PermissionRequestDialog(Activity activity, PermissionGroup permission) {
        super(activity, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        this.activity = activity;
        this.permission = permission;

        setupViews();
    }

    private void setupViews() {
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutRes.permission_request_dialog);

        Context context = CoreApplication.getActivity();

        // The saved locale is applied before any text is set on the views.
        LocaleHelper.applySavedLocale(CoreApplication.getActivity());

        ImageView image = findViewById(IdRes.permission_dialog_image);
        TextView text = findViewById(IdRes.permission_dialog_text);
        TextView title = findViewById(IdRes.permission_dialog_title);
        Button accept = findViewById(IdRes.permission_dialog_accept);
        TextView notNow = findViewById(IdRes.permission_dialog_notnow);

        // toUpperCase() follows the rules of the default locale.
        title.setText(permission.getTitle().toUpperCase());
        image.setImageDrawable(activity.getDrawable(permission.getIcon()));
        text.setText(permission.getDescription());

        accept.setOnClickListener(this::onAcceptClicked);
        notNow.setOnClickListener(this::onNotNowClicked);
    }

    private void onAcceptClicked(View v) {
        // Dismissing first means the listener runs with this dialog already closed.
        dismiss();

        // Without a listener, accept behaves like not-now.
        if(listener != null) {
            listener.onAccept();
        }
    }

    private void onNotNowClicked(View v) {
        dismiss();
    }

    public void setListener(AcceptListener listener) {
        this.listener = listener;
    }

    public interface AcceptListener {
        void onAccept();
    }

}
