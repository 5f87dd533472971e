/*
 * Full-screen viewer that uses Glide to load the image at the intent's "url" into a zoomable
 * PhotoView and lets the user draw on it through a DrawingView overlay. Toolbar buttons switch
 * modes: draw shows and enables the overlay, pinch hides it so the PhotoView gets gestures again,
 * undo turns drawing off and clears all strokes, and share schedules ScreenshotTask. Each handler
 * also resets the four icons so that only the tapped one shows its _tap image. The screenshot
 * captures the window, crops off the status bar, header and button bar, stamps the username, saves
 * a PNG and offers it through a share chooser.
 */
package com.elvonia.core.imageannotation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import app.LogHolder;
import app.common.DrawableRes;
import app.common.IdRes;
import app.common.LayoutRes;

public class ImageViewActivity extends Activity {
    private float scale = 1.0f;
    PhotoView photoView = null;
    View buttonsLayout = null;
    View headerLayout = null;
    ImageView drawButton = null;
    ImageView shareButton = null;
    ImageView pinchButton = null;
    ImageView undoButton = null;
    DrawingView drawingView = null;
    Activity activity = null;
    ImageView closeButton = null;
    TextView headerTitle = null;
    String username = "";
    String url = "";

    private void handleBack() {
        closeActivity();
    }

    private void enterDrawMode(View view) {
        drawButton.setImageResource(DrawableRes.pencil_tap);
        pinchButton.setImageResource(DrawableRes.pinch);
        undoButton.setImageResource(DrawableRes.undo);
        shareButton.setImageResource(DrawableRes.share);
        drawingView.setVisibility(View.VISIBLE);
        drawingView.enableDrawing();
    }

    private void undoDrawing(View view) {
        undoButton.setImageResource(DrawableRes.undo_tap);
        drawButton.setImageResource(DrawableRes.pencil);
        pinchButton.setImageResource(DrawableRes.pinch);
        shareButton.setImageResource(DrawableRes.share);
        drawingView.disableDrawing();
        // Removes every stroke, not just the last one; drawing is also switched off, so draw must
        // be tapped again to continue.
        drawingView.clearPaths();
    }

    private void exitDrawMode(View view) {
        pinchButton.setImageResource(DrawableRes.pinch_tap);
        drawButton.setImageResource(DrawableRes.pencil);
        undoButton.setImageResource(DrawableRes.undo);
        shareButton.setImageResource(DrawableRes.share);
        drawingView.disableDrawing();
        // GONE takes the overlay out of touch handling, letting the PhotoView pan and zoom again.
        drawingView.setVisibility(View.GONE);
    }

    private void shareScreenshot(View view) {
        try {
            shareButton.setImageResource(DrawableRes.share_tap);
            drawButton.setImageResource(DrawableRes.pencil);
            undoButton.setImageResource(DrawableRes.undo);
            pinchButton.setImageResource(DrawableRes.pinch);
            // The Handler is created on the main thread, so takeScreenshot runs there one second
            // later, after the icons have been updated.
            new Handler().postDelayed(new ScreenshotTask(this), 1000);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void onCloseClick(View v) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling; the activity simply finishes.
        handleBack();
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(LayoutRes.imageannotaion);
        photoView = findViewById(IdRes.sampleimage);
        headerTitle = findViewById(IdRes.header_title);
        drawingView = findViewById(IdRes.drawing_view);
        // Hidden until draw mode, so the PhotoView receives touches from the start.
        drawingView.setVisibility(View.GONE);

        buttonsLayout = findViewById(IdRes.buttonsLayout);
        headerLayout = findViewById(IdRes.headerLayout);
        closeButton = findViewById(IdRes.closebutton);

        activity = this;


        this.drawButton = this.findViewById(IdRes.draw);
        this.drawButton.setOnClickListener(v -> enterDrawMode(v));


        this.undoButton = this.findViewById(IdRes.undo);
        this.undoButton.setOnClickListener(v -> undoDrawing(v));

        this.pinchButton = this.findViewById(IdRes.pinch);
        this.pinchButton.setOnClickListener(v -> exitDrawMode(v));

        this.shareButton = this.findViewById(IdRes.shareButton);
        this.shareButton.setOnClickListener(v -> shareScreenshot(v));

        this.closeButton.setOnClickListener(e -> onCloseClick(e));

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Each extra falls back to an empty string when absent; "username" is later stamped
            // onto screenshots.
            String title = bundle.containsKey("title") ? bundle.getString("title") : "";
            boolean showBackButtonEnabled = bundle.containsKey("showBackButton") && bundle.getBoolean("showBackButton");
            String url = bundle.containsKey("url") ? bundle.getString("url") : "";
            this.username = bundle.containsKey("username") ? bundle.getString("username") : "";

            String headerTilteValue = bundle.containsKey("title") ? bundle.getString("title") : title;
            this.headerTitle.setText(headerTilteValue);

            Glide.with(this).load(url).into(photoView);

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void closeActivity() {
        try {
            this.finish();
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(" closeActivity " + e.getMessage());
        }
    }


    public void takeScreenshot() {


        int statusBarHeight = 0;
        int headerHeight = 0;
        int buttonHeight = 0;

        // Looks up the system status bar height; a zero id means no such resource, and the height
        // then stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        if (headerLayout != null) {
            headerHeight = headerLayout.getHeight();
        }

        if (buttonsLayout != null) {
            buttonHeight = buttonsLayout.getHeight();
        }

        View view = getWindow().getDecorView().getRootView();
        // Draws the whole decor view into a fresh bitmap of the same size.
        view.setDrawingCacheEnabled(true);
        Bitmap rootViewBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rootViewBitmap);
        view.draw(canvas);

        // Crops to the area between the header and the button bar, e.g. a 1080x2340 window with a
        // 63 px status bar, a 150 px header and 200 px of buttons gives top 213 and height 2340 −
        // 213 − 200 = 1927.
        Rect rect = new Rect(0, statusBarHeight + headerHeight, rootViewBitmap.getWidth(), rootViewBitmap.getHeight() - buttonHeight);
        Bitmap bitmapWithoutStatusBar = Bitmap.createBitmap(
                rootViewBitmap, rect.left, rect.top,
                rect.width(), rect.height());
        view.setDrawingCacheEnabled(false);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(50);
        paint.setAntiAlias(true);

        float usernameWidth = paint.measureText(username);
        int width = bitmapWithoutStatusBar.getWidth();
        int height = bitmapWithoutStatusBar.getHeight();
        // Centers the name horizontally with its baseline 50 px above the bottom, e.g. width 1080
        // and text width 300 give x = 390.
        float xPos = (width - usernameWidth) / 2;
        float yPos = height - 50;
        Canvas canvasWithText = new Canvas(bitmapWithoutStatusBar);
        canvasWithText.drawText(username, xPos, yPos, paint);

        try {
            CharSequence dateTime = DateFormat.format("yyyy-MM-dd_hh:mm:ss", new Date());
            // Saved in the app's own external Pictures folder under a timestamped name, where hh
            // is the 12-hour clock.
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "screenshot-" + dateTime + ".png");
            FileOutputStream fos = new FileOutputStream(file);
            bitmapWithoutStatusBar.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            shareImage(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void shareImage(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        // The authority passed here is the package name, so it must match the FileProvider
        // authority declared in the manifest, or getUriForFile throws.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getApplicationContext().getPackageName(), file));
        startActivity(Intent.createChooser(intent, "Share Image"));
    }
}
