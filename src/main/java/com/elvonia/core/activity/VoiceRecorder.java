/*
 * Records microphone audio to a timestamped file under the configured "documentroot", can stop on
 * its own after the "duration" extra in milliseconds, lets the user play the take back, and
 * returns its path as the "filepath" extra to a caller in the same package. The button labels act
 * as state: toggleRecording and playButtonClick pick their branch by whether the label contains
 * "Record" or "Play", and each branch rewrites the label. The recorder and player fields hold the
 * current session, stopRecording and releasePlayer null them, and onDestroy calls both so closing
 * mid-session frees them.
 */
package com.elvonia.core.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elvonia.core.CoreApplication;

import app.FileUtils;
import app.LogHolder;
import app.common.DrawableRes;
import app.common.IdRes;
import app.common.LayoutRes;
import app.common.StringResources;
import app.config.AppConfig;
import app.config.Logger;
import app.support.LocaleHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VoiceRecorder extends Activity implements View.OnClickListener, MediaPlayer.OnCompletionListener {

    private static Logger logger = LogHolder.getLogger().getLogger();
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;
    /**
     * Bound to the thread that creates the activity. It only carries the auto-stop callback, which
     * stopRecording removes.
     */
    private final Handler timeoutHandler = new Handler();
    Button playButton, recordButton, doneButton;
    /**
     * Set at each recording start and left null if nothing was recorded.
     */
    String recordingPath;
    @Override
    public void onCompletion(MediaPlayer arg0) {}
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(LayoutRes.audiorecoder);
        LocaleHelper.applySavedLocale(CoreApplication.getActivity());
        this.setFinishOnTouchOutside(false);
        playButton = (Button) findViewById(IdRes.play_stop);
        recordButton = (Button) findViewById(IdRes.record_stop);
        doneButton = (Button) findViewById(IdRes.cancel_done);
        // Milliseconds. The default of 0 means no limit and no auto-stop timer.
        int duration = getIntent().getIntExtra("duration", 0);

        // Request code 1, with no result callback here. onRecordClick checks the permission again
        // before each start.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
        playButton.setOnClickListener(v -> onPlayClick(v));
        recordButton.setOnClickListener(v -> onRecordClick(duration, v));
        doneButton.setOnClickListener(v -> onDoneClick(v));

    }

    @Override
    public void onClick(View arg0) {
    }

    private String createRecordingPath() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US);
        final String path = AppConfig.getInstance().getValue("documentroot") + "/VoiceRecorder/" + "RECORDING_"
                + sdf.format(new Date()) + ".mp3";
        FileUtils.createParentDirectories(path);
        return path;
    }

    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        public void onError(MediaRecorder mr, int what, int extra) {
            // Only shows the error and extra codes. The recorder is not stopped here.
            Toast.makeText(CoreApplication.getAppContext(), "Error: " + what + ", " + extra, Toast.LENGTH_SHORT).show();
        }
    };
    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        public void onInfo(MediaRecorder mr, int what, int extra) {
        }
    };
    private void onPlayClick(View v) {
        playButtonClick(v);
    }
    private void onRecordClick(int duration, View v) {
        // The permission is checked only when no recorder exists, so a stop tap always goes
        // through.
        if (recorder == null && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            return;
        }
        toggleRecording(v, duration);
    }
    private void onDoneClick(View v) {
        doneButtonClick(v);
    }
    // Stops the recording once the requested duration has elapsed
    private void onRecordTimeout(int duration) {
        toggleRecording(recordButton, duration);
    }
    private void startPlayback() {
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The play button's label reads Stop at this point, so the click takes the stop
                // branch, which resets the UI and releases the player.
                playButton.performClick();
            }
        });
        try {
            player.setDataSource(recordingPath);
            player.prepare();
            player.start();
        } catch (IOException e) {
            logger.logError("Audio Recorder Audio Player Failed" + e.getMessage());
        }
    }
    private void startRecording(int duration) {
        recordingPath = createRecordingPath();
        // MediaRecorder needs the audio source set before the output format, and the encoder, bit
        // rate, sampling rate and output file after it.
        recorder = new MediaRecorder();
        recorder.setAudioChannels(2);
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioEncodingBitRate(64000);
        recorder.setAudioSamplingRate(16000);
        recorder.setOutputFile(recordingPath);
        recorder.setOnErrorListener(errorListener);
        recorder.setOnInfoListener(infoListener);
        // The recorder's own maximum (in milliseconds) and the handler timer below are both set,
        // and the timer is what updates the UI.
        if (duration > 0)
            recorder.setMaxDuration(duration);
        try {
            recorder.prepare();
            recorder.start();
            if (duration > 0) {
                // For example, with a duration of 5000 the record button's label reads Stop after
                // 5 seconds, so toggleRecording takes its stop branch.
                timeoutHandler.postDelayed(() -> onRecordTimeout(duration), duration);
            }
            logger.logInfo("Recording started for " + duration + "ms.");
        } catch (IllegalStateException e) {
            // If prepare or start fails, recorder stays non-null but unstarted. stopRecording then
            // copes with stop throwing.
            logger.logError("Audio Recorder preparation failed: " + e.getMessage());
        } catch (IOException e) {
            logger.logError("Audio Recorder preparation failed: " + e.getMessage());
        }
    }
    private void stopRecording() {
        // Clears a pending timeout so that after a manual stop it cannot fire a second toggle,
        // which would see "Record" and start a new recording.
        timeoutHandler.removeCallbacksAndMessages(null);
        if (recorder != null) {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured.
                // The recorder is released either way.
                recorder.stop();
            } catch (RuntimeException e) {
            }
            recorder.release();
            recorder = null;
        }
    }
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
    public void doneButtonClick(View v) {
        // A result is set only for a caller in this app's package. Any other caller just sees the
        // activity finish.
        if ((getCallingActivity() != null)
                && getCallingActivity().getPackageName().equals(CoreApplication.getAppContext().getPackageName())) {
            Intent intent = getIntent();
            // setFlags replaces every flag on the reused launch intent.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (recordingPath != null)
                intent.putExtra("filepath", recordingPath);
            else
                recordingPath = null;

            if (getParent() == null) {
                setResult(RESULT_OK, intent);
            } else {
                getParent().setResult(RESULT_OK, intent);
            }
        }

        finish();
    }
    public void toggleRecording(View v, int duration) {
        Button button = (Button) v;
        String text = button.getText().toString();
        if (text.contains("Record")) {
            playButton.setEnabled(false);
            // While recording, the play and done buttons are disabled. The stop branch enables
            // them again.
            doneButton.setText(StringResources.done);
            doneButton.setEnabled(false);
            startRecording(duration);
            TextView recordingText = (TextView) findViewById(IdRes.recordingText);
            ImageView micImg = (ImageView) findViewById(IdRes.mic_image);
            recordingText.setText(StringResources.recording);
            micImg.setImageResource(DrawableRes.audio_recording_started);
            button.setText(StringResources.stop);
        } else {
            TextView recordingText = (TextView) findViewById(IdRes.recordingText);
            recordingText.setText(StringResources.recording_done);
            stopRecording();
            playButton.setEnabled(true);
            doneButton.setEnabled(true);
            ImageView micImg = (ImageView) findViewById(IdRes.mic_image);
            micImg.setImageResource(DrawableRes.audio_recording_stopped);
            button.setText(StringResources.record);
        }
    }
    @Override
    public void onBackPressed() {
        if ((getCallingActivity() != null)
                && getCallingActivity().getPackageName().equals(CoreApplication.getAppContext().getPackageName())) {
            Intent intent = getIntent();
            // Back also returns a result, with "filepath" present even when it is null.
            intent.putExtra("filepath", recordingPath);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            setResult(RESULT_OK, intent);
        }

        super.onBackPressed();
        finish();
    }
    @Override
    protected void onDestroy() {
        stopRecording();
        releasePlayer();
        super.onDestroy();
    }
    public void playButtonClick(View v) {
        Button button = (Button) v;
        String text = button.getText().toString();
        if (text.contains("Play")) {
            ImageView micImg = (ImageView) findViewById(IdRes.mic_image);
            micImg.setImageResource(DrawableRes.speaker);
            TextView recordingText = (TextView) findViewById(IdRes.recordingText);
            recordingText.setText(StringResources.playing);
            recordButton.setEnabled(false);
            // A view's findViewById matches the view's own id, so this returns doneButton itself.
            doneButton.findViewById(IdRes.cancel_done).setEnabled(false);
            button.setText(StringResources.stop);
            startPlayback();
        } else {
            ImageView micImg = (ImageView) findViewById(IdRes.mic_image);
            micImg.setImageResource(DrawableRes.audio_recording_stopped);
            TextView recordingText = (TextView) findViewById(IdRes.recordingText);
            recordingText.setText(StringResources.playing);
            recordButton.setEnabled(true);
            doneButton.setEnabled(true);
            button.setText(StringResources.play);
            releasePlayer();
        }
    }

}
