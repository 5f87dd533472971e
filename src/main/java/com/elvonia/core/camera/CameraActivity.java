/*
 * Full-screen camera preview that saves one JPEG to the path from the "file_path" extra, or a
 * default path, and then returns to the caller. onResume attaches a surface callback that opens
 * the camera, sizes and starts the preview, and stops the preview when the surface goes away.
 * takePicture writes the captured bytes and finishes with RESULT_OK, while onPause releases the
 * camera and cancels when no file exists yet at the path. The camera field is shared by all of
 * these and is null whenever no camera is held.
 */
package com.elvonia.core.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.elvonia.core.CoreApplication;

import app.LogHolder;
import app.common.IdRes;
import app.common.LayoutRes;
import app.config.Constants;
import app.config.FileManager;
import app.config.Logger;
import app.support.LocaleHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class CameraActivity extends Activity implements View.OnTouchListener {

    String filePath;
    Camera camera = null;
    private SurfaceHolder.Callback surfaceCallback;
    private static Logger logger = LogHolder.getLogger().getLogger();

    static Logger getLogger() {
        return logger;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.camera_activity);
        LocaleHelper.applySavedLocale(CoreApplication.getActivity());

        filePath = getIntent().getStringExtra("file_path");

        if (filePath == null) {
            filePath = Constants.Paths.cameraImagePath;
        }

        logger.logInfo("image file path -" + filePath);
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves touches unconsumed, so other handlers still receive them.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the device camera whenever the screen leaves the foreground; surfaceCreated
        // opens a new one on return.
        if (camera != null) {
            camera.release();
            camera = null;
        }
        // Leaving without a saved photo ends the activity with result 0, which is RESULT_CANCELED.
        if (!FileManager.fileExists(filePath)) {
            setResult(0);
            finish();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        SurfaceView cameraSurface = (SurfaceView) findViewById(IdRes.camera_surface);

        SurfaceHolder holder = cameraSurface.getHolder();
        // onResume runs on every return to this screen, so the previous callback is removed to
        // keep only one set of handlers on the holder.
        if (surfaceCallback != null) {
            holder.removeCallback(surfaceCallback);
        }
        surfaceCallback = new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder holder) {
                camera = Camera.open();
                // Camera.open gives null when there is no back-facing camera, so the screen closes
                // instead of showing an empty preview.
                if (camera == null) {
                    finish();
                    return;
                }
                try {
                    camera.setPreviewDisplay(holder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                try {
                    Camera.Parameters parameters = camera.getParameters();

                    parameters.setPreviewSize(width, height);
                    camera.setParameters(parameters);
                    camera.startPreview();

                } catch (Exception e) {
                    // If the surface-sized preview is rejected, the camera is reopened and
                    // previewed with its default parameters.
                    getLogger().logError("camera service set parameters failed" + e.getLocalizedMessage());
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                    camera = Camera.open();
                    try {
                        camera.setPreviewDisplay(holder);
                        camera.startPreview();
                    } catch (IOException ei) {
                        ei.printStackTrace();
                    }
                }
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                if (camera != null)
                    camera.stopPreview();

            }
        };
        holder.addCallback(surfaceCallback);


    }

    public void takePicture(final View v) {

        if (camera != null) {
            // Disabled so that a second tap cannot start another capture while this one is
            // pending.
            v.setEnabled(false);
            // The third argument is the JPEG callback, so data holds the encoded image bytes.
            camera.takePicture(null, null, new Camera.PictureCallback() {

                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    try {
                        File imgFile = new File(filePath);
                        getLogger().logInfo(" image taken " + filePath);

                        if (!imgFile.exists()) {
                            // The folder is the text before the last slash, e.g. "/x/y/img.jpg"
                            // gives "/x/y"; mkdirs creates any missing parents and returns false
                            // when nothing was created, so the log line appears only when a folder
                            // is made.
                            String dirName = filePath.substring(0, filePath.lastIndexOf("/"));
                            File dir = new File(dirName);
                            boolean success = dir.mkdirs();
                            if (success) {
                                getLogger().logInfo("file directory created" + dir.getAbsolutePath());
                            }
                        }

                        FileOutputStream fos = new FileOutputStream(filePath);

                        fos.write(data);
                        fos.flush();
                        fos.close();

                    } catch (FileNotFoundException e) {
                        getLogger().logError(e.getLocalizedMessage());
                    } catch (IOException e) {
                        getLogger().logError(e.getLocalizedMessage());
                    } finally {
                        // Runs after the write attempt however it ended, re-enabling the button
                        // and closing the activity with RESULT_OK.
                        v.setEnabled(true);
                        setResult(RESULT_OK);
                        finish();
                    }

                }

            });
        }
    }

}
