package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvonia.core.CoreApplication;

import app.LogHolder;
import app.common.IdRes;
import app.common.LayoutRes;
import app.support.LocaleHelper;

/**
 * A custom dialog that displays a GIF animation.
 * The dialog is non-cancelable.
 */
public class SkeletonDialog extends Dialog {

    private static final String TAG = "m";

    // UI components
    private Context context;
    private final int gifResId;
    /**
     * Passed straight to LinearLayout.LayoutParams, so they are in pixels or can be MATCH_PARENT
     * or WRAP_CONTENT.
     */
    private int width, height;

    /**
     * Constructor to initialize the dialog.
     *
     * @param context         Context for the dialog.
     * @param gifResId        Resource ID of the GIF animation.
     * @param width           Width for the GIF display
     * @param height          Height for the GIF display
     */
    public SkeletonDialog(Context context, int gifResId, int width, int height) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen); // Translucent full-screen theme
        this.context = context;
        this.gifResId = gifResId;
        this.width = width;
        this.height = height;
        initView();
    }

    /**
     * Initializes the dialog view and sets up the GIF animation.
     */
    private void initView() {
        // Any failure, including a null window, is only logged. setCancelable(false) is then
        // skipped and the dialog remains cancelable.
        try {
            // Set the custom layout for the dialog
            setContentView(LayoutRes.skeleton_gif_layout);

            // The locale is applied to the app's current activity, not to this dialog's context.
            LocaleHelper.applySavedLocale(CoreApplication.getActivity());

            Window dialogWindow = getWindow();
            // Set transparent background
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Remove FLAG_FULLSCREEN flag to display status bar
            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Initialize GIF ImageView
            ImageView gifImageView = findViewById(IdRes.skeleton_dialog_layout_gifview);

            // Programmatically set layout parameters for the ImageView
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            gifImageView.setLayoutParams(params);

            // Load and display the GIF
            com.bumptech.glide.Glide.with(context).asGif().load(gifResId).into(gifImageView);

            // Make the dialog non-cancelable
            setCancelable(false);
        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().logError(TAG + " init " + ex.getMessage());
        }
    }
}
