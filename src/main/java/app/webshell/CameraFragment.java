/*
 * Fragment that shows a CameraX preview, records MP4 video into MediaStore and hands the result to
 * the current WebViewActivity. onCreateView reads the duration limit, and once CAMERA is granted,
 * startCamera binds a Preview and a VideoCapture to this fragment's lifecycle. startRecording acts
 * as a toggle: it starts a session when none is held and stops the held one otherwise. Recording
 * events come back on the main thread to handleVideoResult, which reports the file URI and asks
 * the activity to remove the web fragment. videoCapture must be bound before startRecording is
 * called.
 */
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

import androidx.activity.result.contract.ActivityResultContracts;

import com.elvonia.core.activity.WebViewActivity;

import androidx.camera.video.MediaStoreOutputOptions;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.common.IdRes;
import app.common.LayoutRes;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;

import com.google.common.util.concurrent.ListenableFuture;

import app.config.AppConfig;

public class CameraFragment extends Fragment {
    //Globals
    Context context;
    /**
     * Non-null while a session is held. startRecording uses it to choose between start and stop,
     * and stopRecording and the error path close and clear it.
     */
    Recording recording = null;
    /**
     * Assigned in bindCamera. startRecording reads its Recorder output, so the camera must be
     * bound first.
     */
    VideoCapture videoCapture = null;
    ExecutorService executor;
    /**
     * Passed unchanged to CameraSelector.requireLensFacing, so it must be one of CameraSelector's
     * lens-facing values.
     */
    int lensFacing = 0;
    //Views
    PreviewView previewView;
    //Variables
    public boolean returnUriToWeb = true;

    /**
     * Static, so the value written by any instance's onCreateView applies to all instances. It is
     * held in milliseconds, so a duration argument of 30 becomes 30000.
     */
    private static long maxDurationMs = 11 * 1000L;
    //Permission Launcher
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), isGranted -> onCameraPermissionResult(isGranted)
    );

    private void handleVideoResult(VideoRecordEvent videoEvent) {
        if (videoEvent instanceof VideoRecordEvent.Start) {
            // Started
        } else if (videoEvent instanceof VideoRecordEvent.Finalize) {
            // Reaching the duration limit also finalizes with an error code. That case therefore
            // takes the else branch, which closes and clears recording before reporting the file.
            VideoRecordEvent.Finalize finalizeEvent = (VideoRecordEvent.Finalize) videoEvent;
            if (!finalizeEvent.hasError()) {
                // Completed ok
                Uri uri = finalizeEvent.getOutputResults().getOutputUri();
                // When returnUriToWeb is false, the URI is not sent, but the web fragment is still
                // removed.
                if (returnUriToWeb){
                    ((WebViewActivity) WebViewActivity.getCurrentActivity()).sendVideoPath(uri);
                }
                ((WebViewActivity) WebViewActivity.getCurrentActivity()).removeWebFragment();
            } else {
                // Error
                if (recording != null) {
                    // Clearing recording here lets the next startRecording call begin a new
                    // session instead of trying to stop this one.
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

    /**
     * Reads the current CAMERA state rather than isGranted, because the one launcher is also used
     * for RECORD_AUDIO and storage requests. Any result that arrives while CAMERA is held rebinds
     * the camera.
     */
    private void onCameraPermissionResult(Boolean isGranted) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
        } else {
            // Start the camera with the selected lens
            startCamera(lensFacing);
        }
    }

    private void bindCamera(ListenableFuture cameraProviderFuture, int lensFacing) {
        try {
            // get() does not block here, because bindCamera runs from the future's listener after
            // the future completes.
            ProcessCameraProvider cameraProvider = (ProcessCameraProvider) cameraProviderFuture.get();
            Preview preview = new Preview.Builder().build();
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
            Recorder recorder = new Recorder.Builder()
                    .setQualitySelector(QualitySelector.from(Quality.HIGHEST))
                    .build();
            videoCapture = VideoCapture.withOutput(recorder);
            // Unbinding first leaves only this preview and capture bound, so repeated startCamera
            // calls do not stack use cases.
            cameraProvider.unbindAll();
            CameraSelector cameraSelector = new CameraSelector.Builder()
                    .requireLensFacing(lensFacing)
                    .build();
            // Bound to this fragment's lifecycle, so CameraX opens and closes the camera as the
            // fragment starts and stops.
            cameraProvider.bindToLifecycle(this, cameraSelector, preview,  videoCapture);
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Each call handles at most one missing permission. A missing CAMERA, then RECORD_AUDIO, then
     * storage on API 28 and lower each launch one request and return, so the caller must call
     * again after granting.
     */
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
            // stop() finalizes the file, which arrives later as a Finalize event in
            // handleVideoResult.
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
            // RELATIVE_PATH exists only from API 29. Older versions rely on the
            // WRITE_EXTERNAL_STORAGE grant checked above.
            if (Build.VERSION.SDK_INT > 28) {
                contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, "DCIM/Video");
            }
            MediaStoreOutputOptions mediaStoreOutput = new MediaStoreOutputOptions.Builder(

                    requireActivity().getContentResolver(),

                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI)

                    .setContentValues(contentValues)
                    .setDurationLimitMillis(maxDurationMs)
                    .build();
            // withAudio needs RECORD_AUDIO, so the check is repeated right before use. Without the
            // permission the call returns and records nothing.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // The main executor delivers events on the UI thread, where handleVideoResult can
            // reach the activity.
            recording = ((Recorder) videoCapture.getOutput()).prepareRecording(context, mediaStoreOutput)

                    .withAudio()

                    .start(ContextCompat.getMainExecutor(context), videoEvent -> {

                        handleVideoResult(videoEvent);

                    });

        }
    }
    //Start Camera
    public void startCamera(int seletorindex) {
        ListenableFuture cameraProviderFuture = ProcessCameraProvider.getInstance(context);
        // bindCamera runs on the main thread once the provider future completes, and startCamera
        // itself returns at once.
        cameraProviderFuture.addListener(() -> bindCamera(cameraProviderFuture, seletorindex), ContextCompat.getMainExecutor(context));

    }
    //Stop Recording
    public void stopRecording(){
            // close() stops the session if it is running and releases it.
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

        // Requires arguments. The "duration" value is read in seconds and stored as milliseconds,
        // so 15 becomes 15000, and a missing key reads as 0.
        View view = inflater.inflate(LayoutRes.camera_fragment, container, false);
        previewView = view.findViewById(IdRes.viewFinder);

        //get context
        context = getContext();
        //get duration value
        maxDurationMs = getArguments().getLong("duration")*1000;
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
    public void onDestroy() {

        super.onDestroy();
        executor.shutdown();

    }
}
