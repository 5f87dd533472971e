/*
 * Records microphone audio to the file path passed in the fragment's arguments and plays it back,
 * inside a dialog. The three buttons are wired in onCreateView. The play and record handlers pick
 * their action from the button's current label, so each label change flips what the next click
 * does. Recording and playback each keep one MediaRecorder or MediaPlayer in a field, created on
 * start and released on stop or dismissal, and the record and play buttons disable each other
 * while one runs. Closing goes through the hosting BrowserShell's toggleAudioManager, which both
 * the done button and onPause call.
 */
package app.support;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.LogHolder;
import app.common.DrawableRes;
import app.common.IdRes;
import app.common.LayoutRes;
import app.config.Logger;
import app.permission.PermissionHelper;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.webshell.BrowserShell;

import java.io.File;
import java.io.IOException;

public class AudioRecorderDialog extends DialogFragment {
    private static Logger logger = LogHolder.getLogger().getLogger();
    Button playStopButton, recordStopButton, doneButton;

    /**
     * Set by startRecording and set back to null by releaseRecorder, or by the start-failure path
     * when prepare or start throws.
     */
    private MediaRecorder recorder = null;

    /**
     * Target file for both recording and playback, read in onAttach from the "filePath" argument
     * and left null when that argument is absent.
     */
    String filePath;

    /**
     * Created by startPlayback and set back to null by releasePlayer, which both the Stop click
     * and dismissal call.
     */
    private MediaPlayer player = null;

    private void startPlayback() {
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // When playback ends the button reads "Stop", so this simulated click takes the
                // stop branch of playButtonClick, which restores the UI and releases the player.
                playStopButton.performClick();
            }
        });
        try {
            player.setDataSource(filePath);
            player.prepare();
            player.start();
        } catch (IOException e) {
            // On failure nothing plays and the completion listener never fires, so the UI stays in
            // its playing state until Stop is pressed.
            logger.logError("Audio Recorder Audio Player Failed" + e.getMessage());
        }
    }

    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            // Shows the raw MediaRecorder error codes to the user; the recorder itself is left as
            // it is here.
            Toast.makeText(AudioRecorderDialog.this.getActivity(), "Error: " + what + ", " + extra, Toast.LENGTH_SHORT).show();
        }
    };

    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {

        }
    };


    private void startRecording() {
        recorder = new MediaRecorder();
        // MediaRecorder needs the source, then the output format, then the encoder and output
        // file, in that order, before prepare; this records AMR narrowband in a 3GPP container.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(filePath);
        recorder.setOnErrorListener(errorListener);
        recorder.setOnInfoListener(infoListener);
        // The click handler already runs on the UI thread, so runOnUiThread executes this at once.
        // If prepare or start throws, the recorder is released and nulled, so a later
        // releaseRecorder does nothing.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    recorder.prepare();
                    recorder.start();
                } catch (IllegalStateException e) {
                    logger.logError("Audio Recorder Audio Recorder Failed" + e.getMessage());
                    recorder.release();
                    recorder = null;
                } catch (IOException e) {
                    logger.logError("Audio Recorder Audio Recorder Failed" + e.getMessage());
                    recorder.release();
                    recorder = null;
                }
            }
        });
    }


    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            try {
                // stop throws a RuntimeException when no valid audio was captured, for example on
                // a stop right after start; catching it lets release still run.
                recorder.stop();
            } catch (RuntimeException e) {
                logger.logError("Audio Recorder stop failed" + e.getMessage());
            }
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Asks the host activity to remove the dialog instead of dismissing it here, so the activity
     * must be a BrowserShell.
     */
    public void doneButtonClick(View view) {
        ((BrowserShell) getActivity()).toggleAudioManager("Remove_Dialog_Box");

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Without a "filePath" argument nothing can be recorded, so the dialog asks the host to
        // remove it and passes its own tag.
        if (getArguments().containsKey("filePath")) {
            filePath = getArguments().getString("filePath");
            if (filePath != null) {
                // Everything before the last slash is the parent directory, which is created so
                // the recorder can write the file; for "/a/b/c.3gp" that is "/a/b".
                String path = filePath.substring(0, filePath.lastIndexOf("/"));
                File f = new File(path);
                if (!f.exists()) {
                    f.mkdirs();
                    if (!f.exists() || !f.isDirectory()) {
                        logger.logInfo("AudioRecorderDirectory creation failed path - " + path);
                    }
                }
            }
        } else {
            logger.logInfo("file path for recording audio is null");
            ((BrowserShell) getActivity()).toggleAudioManager(this.getTag());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog cannot be closed by touching outside it.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_DialogWhenLarge_NoActionBar);
        dialog.setContentView(LayoutRes.audiorecoder);
        // Reapplies the saved language to the app's current activity each time the dialog is
        // built.
        app.support.LocaleHelper.applySavedLocale(CoreApplication.getActivity());
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // DialogFragment makes the view returned here the dialog's content, in place of the layout
        // set in onCreateDialog, so these are the buttons the user sees.
        View v = inflater.inflate(LayoutRes.audiorecoder, null);
        playStopButton = (Button) v.findViewById(IdRes.play_stop);
        recordStopButton = (Button) v.findViewById(IdRes.record_stop);
        doneButton = (Button) v.findViewById(IdRes.cancel_done);

        playStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playButtonClick(v);
            }
        });

        recordStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordButtonClick(v);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneButtonClick(v);
            }
        });

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stops and frees any active recording or playback whenever the dialog goes away, whatever
        // state the buttons are in.
        releaseRecorder();
        releasePlayer();
    }

    @Override
    public void onPause() {
        // Every pause of the fragment asks the host to remove the dialog, the same call the done
        // button makes.
        super.onPause();
        ((BrowserShell) getActivity()).toggleAudioManager("Remove_Dialog_Box");

    }

    public void playButtonClick(View view) {
        Button button = (Button) view;

        // A label containing "Play" starts playback, changes the label to "Stop" and disables
        // Record and Done. Any other label stops playback and re-enables them.
        if (button.getText().toString().contains("Play")) {
            ((ImageView) getView().findViewById(IdRes.mic_image)).setImageResource(DrawableRes.speaker);
            ((TextView) getView().findViewById(IdRes.recordingText)).setText("Playing ...");
            recordStopButton.setEnabled(false);
            // findViewById on a view checks the view's own id first, so this disables doneButton
            // itself.
            doneButton.findViewById(IdRes.cancel_done).setEnabled(false);
            button.setText("Stop");
            startPlayback();
        } else {
            ((ImageView) getView().findViewById(IdRes.mic_image)).setImageResource(DrawableRes.audio_recording_stopped);
            ((TextView) getView().findViewById(IdRes.recordingText)).setText("Playing Done");
            recordStopButton.setEnabled(true);
            doneButton.setEnabled(true);
            button.setText("Play");
            releasePlayer();
        }
    }


    public void recordButtonClick(View view) {
        Button button = (Button) view;

        if (button.getText().toString().contains("Record")) {
            // Without microphone permission the click only requests it and changes nothing, so the
            // user must press Record again after granting.
            if (!PermissionHelper.isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
                PermissionHelper.requestSinglePermission(Manifest.permission.RECORD_AUDIO);
                return;
            }
            playStopButton.setEnabled(false);
            // Done and Play stay disabled until Stop is pressed.
            doneButton.setText("Done");
            doneButton.setEnabled(false);
            startRecording();
            ((TextView) getView().findViewById(IdRes.recordingText)).setText("Recording...");
            ((ImageView) getView().findViewById(IdRes.mic_image)).setImageResource(DrawableRes.audio_recording_started);
            button.setText("Stop");


        } else {
            ((TextView) getView().findViewById(IdRes.recordingText)).setText("Recording Done");
            // Stopping finalizes the file at filePath, after which Play and Done are enabled
            // again.
            releaseRecorder();
            playStopButton.setEnabled(true);
            doneButton.setEnabled(true);
            ((ImageView) getView().findViewById(IdRes.mic_image)).setImageResource(DrawableRes.audio_recording_stopped);
            button.setText("Record");

        }
    }
}
