package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.views.TouchImageView;
import com.elvonia.core.webshell.BrowserShell;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import app.LogHolder;
import app.common.IdRes;
import app.common.LayoutRes;
import app.support.LocaleHelper;

/**
 * Full-screen zoomable image viewer. While it is open, the host activity follows the sensor;
 * dismiss restores the previous orientation.
 */
public class ImageDialog extends Dialog {

    private static final String TAG = "r";

    private Dialog dialog;
    private TouchImageView imageView;
    private ConstraintLayout imageHolder;
    private int previousOrientation;

    public ImageDialog(Context context) {
        // Calling the super class constructor with the specified theme
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.dialog = this;
        initView();
    }

    /**
     * Does blocking network or file I/O on the calling thread.
     */
    private static Bitmap loadBitmap(String url) throws IOException {
        // Add scheme if missing
        String finalUrl = (!url.startsWith("file://") && !url.startsWith("http")) ? "http:" + url : url;
        URL u = new URL(finalUrl);

        InputStream inputStream = u.openConnection().getInputStream();
        Bitmap bm = BitmapFactory.decodeStream(inputStream);

        // Undecodable data is retried up to five more times, each on a new connection, and then
        // returns null.
        if (bm == null) {
            // retry logic
            for (int i = 0; i < 5 && bm == null; i++) {
                bm = BitmapFactory.decodeStream(u.openConnection().getInputStream());
            }
        }

        if (inputStream != null) {
            inputStream.close(); // Close the stream if it was opened
        }
        return bm;
    }

    private void initView() {
        try {
            // Set the content view for the dialog
            setContentView(LayoutRes.image_dialog_view);

            LocaleHelper.applySavedLocale(CoreApplication.getActivity());

            // Initialize the image view with close button and touchable image view
            ImageView imageCloseView = findViewById(IdRes.image_dialog_close_btn);
            imageView = findViewById(IdRes.image_dialog_touch_image_view);
            imageHolder = findViewById(IdRes.image_dialog_view_holder);

            // Set up close button click listener
            imageCloseView.setOnClickListener(this::onCloseClick);

            // Saved before forcing sensor rotation so that dismiss can put it back.
            previousOrientation = BrowserShell.getBorwserShellActivity().getRequestedOrientation();

            // Set the required activity orientation
            BrowserShell.getBorwserShellActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            // Set orientation listener to handle rotation changes
            ((BrowserShell)BrowserShell.getBorwserShellActivity()).setOnRotateListner(this::onRotate);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes the dialog when the close button is clicked.
     *
     * @param view the view that was clicked
     */
    private void onCloseClick(View view) {
        dialog.dismiss();
    }

    /**
     * Callback function for orientation changes.
     *
     * @param configuration the new device configuration after the rotation
     */
    private void onRotate(Configuration configuration) {
        // Reset the image scale to 1.0 (normal size) when the orientation changes
        imageView.setImageScale(1.0f);
    }

    /**
     * Dismisses the dialog and restores the original activity orientation.
     */
    @Override
    public void dismiss() {
        // Runs for the close button and for load failures. It restores orientation and detaches
        // the rotation listener.
        super.dismiss();

        // Restore the original orientation of the activity
        ((BrowserShell)BrowserShell.getBorwserShellActivity()).setRequestedOrientation(previousOrientation);

        // Remove the orientation listener
        ((BrowserShell) BrowserShell.getBorwserShellActivity()).setOnRotateListner(null);
    }

    /**
     * Sets the source of the image to be displayed in the dialog.
     *
     * @param source the source of the image, which can be a URL or a data URI
     */
    public void setImageSource(String source) {
        try {
                // Anything not starting with "data" is treated as a URL. Data URIs must contain a
                // comma, and the Base64 text after the first comma is decoded, as in
                // "data:image/png;base64,<payload>".
                if (!source.startsWith("data")) {

                    String imageURL = source;
                    // Load the image from a URL into the touchable image view
                    Bitmap bitmap = loadBitmap(imageURL);

                    imageView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    // A null bitmap from a failed decode leaves the view blank, but the dialog
                    // stays open.
                    imageView.setImageBitmap(bitmap);

                    imageHolder.invalidate();

                } else {
                    // Handle Base64-encoded image data
                    byte[] imageBytes = Base64.decode(source.split(",")[1], Base64.DEFAULT);

                    // Decode the byte array into a Bitmap image
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                    imageView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    imageView.setImageBitmap(bitmap);

                    imageHolder.invalidate();
                }

        }
        catch (Exception ex)
        {
            // Any load or decode failure, including a data URI with no comma, closes the dialog.
            LogHolder.getLogger().getLogger().logError(TAG + " setImageSource " + ex.getMessage());

            dismiss();
        }

    }
}
