package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.airbnb.lottie.LottieAnimationView;

import app.LogHolder;
import app.common.DrawableResources;
import app.common.IdRes;
import app.common.LayoutRes;
import app.common.StyleRes;

/**
 * Full-screen, non-cancelable loader playing a Lottie animation. The two message lines appear only
 * for the internet-error animation.
 */
public class LoaderDialog extends Dialog {

    private static final String TAG = "l";

    // UI components
    private Context context;
    private LottieAnimationView loaderAnimation;
    private TextView messageText;
    private TextView subMessageText;
    private final int gifResId;

    /**
     * Constructor to initialize the dialog.
     * @param context         Context for the dialog.
     * @param gifResId        Resource ID of the GIF animation.
     */
    public LoaderDialog(Context context, int gifResId) {
        super(context, StyleRes.GifLoaderTheme);
        this.context = context;
        this.gifResId = gifResId;
        initView();
    }

    /**
     * Initializes the dialog view and sets up animations and text.
     */
    private void initView() {
        try {
            // Set the custom layout for the dialog
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(LayoutRes.progress_dialog_layout);

            Window window = getWindow();

            // A null window skips sizing only. The internet-error branch below also uses window,
            // and any exception in initView is only logged.
            if (window != null) {
                // Set transparent background and full-screen size
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            // Inset and system-bar failures are isolated here, so the animation still loads.
            try {
                // Apply window insets for the dialog layout to avoid overlapping content.
                View loaderView = findViewById(IdRes.loader_layout);
                // Padding the root by the insets keeps content clear of the system bars while the
                // window spans the whole screen.
                ViewCompat.setOnApplyWindowInsetsListener(loaderView, (v, insets) -> applyWindowInsets(v, insets));

                WindowInsetsControllerCompat windowInsets = WindowCompat.getInsetsController(window, window.getDecorView());
                if (windowInsets != null) {
                    // Light system bar appearance
                    windowInsets.setAppearanceLightStatusBars(true);
                    // The second appearance setting is applied only from API 29.
                    if ((Build.VERSION.SDK_INT >= 29)) {
                        windowInsets.setAppearanceLightNavigationBars(true);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Initialize views
            loaderAnimation = findViewById(IdRes.progress_dialog_layout_lottieview);

            // Load the animation and start it
            loaderAnimation.setAnimation(gifResId);
            loaderAnimation.loop(true);
            loaderAnimation.playAnimation();

            // Initialize TextViews
            messageText = findViewById(IdRes.progress_dialog_message);
            subMessageText = findViewById(IdRes.progress_dialog_submessage);

            // Only this resource switches to an opaque white error screen with both messages. Any
            // other animation keeps the transparent backdrop.
            if(gifResId == DrawableResources.internet_error_gif) {
                // Show the messages
                messageText.setVisibility(View.VISIBLE);
                subMessageText.setVisibility(View.VISIBLE);

                // Set background to white
                window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            } else {
                messageText.setVisibility(View.GONE);
                subMessageText.setVisibility(View.GONE);
            }

            // Make the dialog non-cancelable
            setCancelable(false);

        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().logError(TAG + " init " + ex.getMessage());
        }
    }

    /**
     * Applies the window insets to avoid overlapping content.
     *
     * @param view     The view to apply the insets to.
     * @param insets   The window insets to apply.
     * @return The consumed insets.
     */
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        // Pads by the union of both inset types and returns CONSUMED, so child views receive no
        // further insets.
        Insets innerPadding = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(innerPadding.left, innerPadding.top, innerPadding.right, innerPadding.bottom);
        return WindowInsetsCompat.CONSUMED;
    }
}
