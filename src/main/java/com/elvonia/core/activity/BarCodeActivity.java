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

import k6.b_2;

import l6.a_2;

public class BarCodeActivity extends Activity {
    private SurfaceView surfaceView;
    private a_2 detector;
    private k6.a_2 cameraSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.bar_code_main);

        //  set activity Locale
        LocaleHelper.applySavedLocale(CoreApplication.getActivity());

        surfaceView = findViewById(IdRes.surface_view);

        detector = new a_2.a_3(BarCodeActivity.this)
                .b(0)
                .a();
        cameraSource = new k6.a_2.a_3(BarCodeActivity.this, detector)
                .c(1600, 1024)
                .b(true)
                .a();

        surfaceView
                .getHolder()
                .addCallback(
                        new SurfaceHolder.Callback() {
                            @Override
                            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                                try {
                                    cameraSource.b(surfaceView.getHolder());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void surfaceChanged(
                                    SurfaceHolder surfaceHolder, int i, int i1, int i2) {}

                            @Override
                            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                                cameraSource.c();
                            }
                        });

        detector.e(
                new b_2.b_3() {
                    @Override
                    public void a() {}

                    @Override
                    public void b(b_2.a_2 detections) {
                        SparseArray barcodes = detections.a();
                        if (barcodes.size() != 0) {
                            Barcode thisCode = (Barcode) barcodes.valueAt(0);
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("Barcode", thisCode);
                            setResult(0, resultIntent);
                            BarCodeActivity.this.finish();
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraSource.a();
        detector.d();
    }
}
