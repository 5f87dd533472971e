package app.webshell;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import contract.PermissionContract;

import com.elvonia.core.activity.WebViewActivity;

import video.ActiveRecording;
import video.MediaStoreOutput;
import video.QualityPreference;
import video.RecordEvent;
import video.VideoCaptureUseCase;
import video.VideoQuality;
import video.VideoRecorder;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.common.IdRes;
import app.common.LayoutRes;

import camera.LensSelector;
import camera.PreviewUseCase;

import future.ResultFuture;

import app.config.AppConfig;

public class CameraFragment extends Fragment {
    //Globals
    Context context;
    ActiveRecording recording = null;
    VideoCaptureUseCase videoCapture = null;
    ExecutorService executor;
    int lensFacing = 0;
    //Views
    PreviewView previewView;
    //Variables
    public boolean returnUriToWeb = true;

    private static long maxDurationMs = 11 * 1000L;
    //Permission Launcher
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new PermissionContract(), isGranted -> onCameraPermissionResult(isGranted)
    );

    private void handleVideoResult(RecordEvent videoEvent) {
        if (videoEvent instanceof RecordEvent.Started) {
            // Started
        } else if (videoEvent instanceof RecordEvent.Finalized) {
            RecordEvent.Finalized finalizeEvent = (RecordEvent.Finalized) videoEvent;
            if (!finalizeEvent.hasError()) {
                // Completed ok
                Uri uri = finalizeEvent.getOutputResults().getOutputUri();
                if (returnUriToWeb){
                    ((WebViewActivity) WebViewActivity.getCurrentActivity()).sendVideoPath(uri);
                }
                ((WebViewActivity) WebViewActivity.getCurrentActivity()).removeWebFragment();
            } else {
                // Error
                if (recording != null) {
                    recording.close();
                    recording = null;
                }
                finalizeEvent.getError();
                Uri uri = finalizeEvent.getOutputResults().getOutputUri();
                if (returnUriToWeb){
                    ((WebViewActivity) WebViewActivity.getCurrentActivity()).sendVideoPath(uri);
                }
                ((WebViewActivity) WebViewActivity.getCurrentActivity()).removeWebFragment();
            }
        }
    }

    private void onCameraPermissionResult(Boolean isGranted) {
        if (ContextCompat.checkSelfPermission(p(), Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
        } else {
            // Start the camera with the selected lens
            startCamera(lensFacing);
        }
    }

    private void bindCamera(ResultFuture cameraProviderFuture, int lensFacing) {
        try {
            ProcessCameraProvider cameraProvider = (ProcessCameraProvider) cameraProviderFuture.get();
            PreviewUseCase preview = new PreviewUseCase.Builder().build();
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
            VideoRecorder recorder = new VideoRecorder.Builder()
                    .setQualitySelector(QualityPreference.of(VideoQuality.PREFERRED))
                    .build();
            videoCapture = VideoCaptureUseCase.create(recorder);
            cameraProvider.o();
            LensSelector cameraSelector = new LensSelector.Builder()
                    .requireLensFacing(lensFacing)
                    .build();
            cameraProvider.bindToLifecycle(this, cameraSelector, preview,  videoCapture);
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }
    @SuppressLint("MissingPermission")
    public void startRecording() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(Manifest.permission.CAMERA);

            // If the audio permission is not granted, ask for it before starting the recording
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO);

            // If the external storage permission is not granted and the API level is 28 or lower, ask for it before starting the recording
        } else if (Build.VERSION.SDK_INT <= 28 && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        } else {
            if (recording != null) {
                // Stop the current recording session.
                recording.stop();
                recording = null;
                return;
            }
            String name = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.getDefault())
                    .format(System.currentTimeMillis())+".mp4";
            final ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            AppConfig appCnfg = AppConfig.getInstance();
            appCnfg.getValue("documentroot");
            if (Build.VERSION.SDK_INT > 28) {
                contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, "DCIM/Video");
            }
            MediaStoreOutput mediaStoreOutput = new MediaStoreOutput.Builder(

                    l1().getContentResolver(),

                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI)

                    .setContentValues(contentValues)
                    .setDurationLimitMillis(maxDurationMs)
                    .build();
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                return;
            }
            recording = ((VideoRecorder) videoCapture.getOutput()).prepareRecording(context, mediaStoreOutput)

                    .withAudio()

                    .start(ContextCompat.getMainExecutor(context), videoEvent -> {

                        handleVideoResult(videoEvent);

                    });

        }
    }
    //Start Camera
    public void startCamera(int seletorindex) {
        ResultFuture cameraProviderFuture = ProcessCameraProvider.getInstance(context);
        cameraProviderFuture.addListener(() -> bindCamera(cameraProviderFuture, seletorindex), ContextCompat.getMainExecutor(context));

    }
    //Stop Recording
    public void stopRecording(){
            if (recording != null) {
                // Stop the current recording session.
                recording.close();
                recording = null;
                return;
            }
    }
    //On create view
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        View view = inflater.inflate(LayoutRes.camera_fragment, container, false);
        previewView = view.findViewById(IdRes.viewFinder);

        //get context
        context = p();
        //get duration value
        maxDurationMs = n().getLong("duration")*1000;
        //Check if the CAMERA permission is granted
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            // Launching the permission launcher to request the CAMERA permission
            permissionLauncher.launch(Manifest.permission.CAMERA);
        } else {

            // Start the camera with the selected lens
            startCamera(lensFacing);
        }
        executor = Executors.newSingleThreadExecutor();

        return view;

    }
    @Override
    public void o0() {

        super.o0();
        executor.shutdown();

    }
}
