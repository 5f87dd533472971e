package com.google.android.gms.vision;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Stand-in for Google Mobile Vision's CameraSource: runs the device's back camera with a preview
 * on a surface and gives every preview frame to a detector.
 */
public class CameraSource {
    private final Detector<?> detector;
    private final int width;
    private final int height;
    private final boolean autoFocus;
    private Camera camera;

    CameraSource(Detector<?> detector, int width, int height, boolean autoFocus) {
        this.detector = detector;
        this.width = width;
        this.height = height;
        this.autoFocus = autoFocus;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return this;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            throw new IOException("camera not available", e);
        }
        if (camera == null) {
            throw new IOException("no camera");
        }
        Camera.Parameters params = camera.getParameters();
        // The requested size is set exactly as given; Mobile Vision's CameraSource picks the
        // nearest size the camera supports, and setParameters throws a RuntimeException when the
        // device lacks this one.
        params.setPreviewSize(width, height);
        if (autoFocus) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(params);
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback((data, cam) -> {
            Camera.Size size = cam.getParameters().getPreviewSize();
            detector.receiveFrame(data, size.width, size.height);
        });
        camera.startPreview();
        return this;
    }

    /**
     * The camera stays open until release(); Mobile Vision's stop() closes the camera.
     */
    public void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    public void release() {
        stop();
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public static class Builder {
        private final Detector<?> detector;
        private int width = 1024;
        private int height = 768;
        private boolean autoFocus;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            this.autoFocus = enabled;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector, width, height, autoFocus);
        }
    }
}
