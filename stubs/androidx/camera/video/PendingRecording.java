package androidx.camera.video;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

/**
 * Stand-in for CameraX's PendingRecording (androidx.camera:camera-video): starts a recording with
 * the device's MediaRecorder into a new MediaStore entry, and reports Start and Finalize (at
 * stop, at the length limit, or with an error when the output can't be made).
 */
public final class PendingRecording {
    private final Recorder recorder;
    private final Context context;
    private final MediaStoreOutputOptions options;
    private boolean audio;
    private Executor executor;
    private Consumer<VideoRecordEvent> listener;
    private MediaRecorder mediaRecorder;
    private ParcelFileDescriptor descriptor;
    private Uri outputUri = Uri.EMPTY;
    private boolean finished;

    PendingRecording(Recorder recorder, Context context, MediaStoreOutputOptions options) {
        this.recorder = recorder;
        this.context = context;
        this.options = options;
    }

    /**
     * No permission check here; CameraX's audio switch throws SecurityException when RECORD_AUDIO
     * is not granted.
     */
    public PendingRecording withAudio() {
        audio = true;
        return this;
    }

    /**
     * Starts even while the same Recorder has another recording running, which CameraX rejects
     * with IllegalStateException; only Start and Finalize are sent, never Status events.
     */
    public Recording start(Executor executor, Consumer<VideoRecordEvent> listener) {
        this.executor = executor;
        this.listener = listener;
        Recording recording = new Recording(this);
        try {
            outputUri = options.resolver.insert(options.collectionUri, options.contentValues);
            if (outputUri == null) {
                outputUri = Uri.EMPTY;
                finish(VideoRecordEvent.Finalize.ERROR_INVALID_OUTPUT_OPTIONS);
                return recording;
            }
            descriptor = options.resolver.openFileDescriptor(outputUri, "rw");
            mediaRecorder = new MediaRecorder();
            if (audio) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            if (audio) {
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoSize(recorder.qualitySelector.quality.width, recorder.qualitySelector.quality.height);
            if (options.durationLimitMillis > 0) {
                mediaRecorder.setMaxDuration((int) options.durationLimitMillis);
                mediaRecorder.setOnInfoListener((mr, what, extra) -> {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        finish(VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED);
                    }
                });
            }
            mediaRecorder.setOutputFile(descriptor.getFileDescriptor());
            mediaRecorder.prepare();
            mediaRecorder.start();
            executor.execute(() -> listener.accept(new VideoRecordEvent.Start()));
        } catch (Exception e) {
            finish(VideoRecordEvent.Finalize.ERROR_UNKNOWN);
        }
        return recording;
    }

    synchronized void finish(int error) {
        if (finished) {
            return;
        }
        finished = true;
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // stopped before any data was written
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (java.io.IOException e) {
                // nothing more to write
            }
        }
        VideoRecordEvent.Finalize event = new VideoRecordEvent.Finalize(new OutputResults(outputUri), error);
        executor.execute(() -> listener.accept(event));
    }
}
