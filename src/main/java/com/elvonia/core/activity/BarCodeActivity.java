/*
 * Scans a barcode with the camera and returns it to the caller as an activity result. onCreate
 * builds a barcode detector and a camera source that feeds it. The camera starts once the preview
 * surface exists and stops when the surface goes away. The detector's processor takes the first
 * barcode found, puts it in the result Intent under the "Barcode" key with RESULT_OK and finishes.
 * onDestroy then releases both the camera and the detector.
 */
package com.elvonia.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.vision.barcode.Barcode;
import com.elvonia.core.CoreApplication;

import app.common.IdRes;
import app.common.LayoutRes;
import app.support.LocaleHelper;

import java.io.IOException;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.BarcodeDetector;

public class BarCodeActivity extends Activity {
    private SurfaceView surfaceView;
    private BarcodeDetector detector;
    private CameraSource cameraSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.bar_code_main);

        //  set activity Locale
        LocaleHelper.applySavedLocale(CoreApplication.getActivity());

        surfaceView = findViewById(IdRes.surface_view);

        detector = new BarcodeDetector.Builder(BarCodeActivity.this)
                .setBarcodeFormats(0)
                .build();
        // The camera source is built around the detector, so every frame it grabs goes to that
        // detector; building it does not open the camera, which waits for start in surfaceCreated.
        cameraSource = new CameraSource.Builder(BarCodeActivity.this, detector)
                .setRequestedPreviewSize(1600, 1024)
                .setAutoFocusEnabled(true)
                .build();

        surfaceView
                .getHolder()
                .addCallback(
                        new SurfaceHolder.Callback() {
                            @Override
                            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                                try {
                                    // Starting here rather than in onCreate is needed because the
                                    // preview must have a ready surface; if start throws
                                    // IOException the trace is printed and no frames reach the
                                    // detector.
                                    cameraSource.start(surfaceView.getHolder());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void surfaceChanged(
                                    SurfaceHolder surfaceHolder, int i, int i1, int i2) {}

                            @Override
                            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                                // Capture stops whenever the surface is destroyed, and
                                // surfaceCreated starts it again if the surface comes back.
                                cameraSource.stop();
                            }
                        });

        detector.setProcessor(
                new Detector.Processor() {
                    @Override
                    public void release() {}

                    @Override
                    public void receiveDetections(Detector.Detections detections) {
                        SparseArray barcodes = detections.getDetectedItems();
                        // An empty detection set leaves the activity open so later frames are
                        // still checked; of a non-empty set only the item at index 0 is returned.
                        if (barcodes.size() != 0) {
                            Barcode thisCode = (Barcode) barcodes.valueAt(0);
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("Barcode", thisCode);
                            setResult(RESULT_OK, resultIntent);
                            BarCodeActivity.this.finish();
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both objects are created in onCreate, so they are non-null here; the camera is released
        // before the detector it feeds.
        cameraSource.release();
        detector.release();
    }
}
