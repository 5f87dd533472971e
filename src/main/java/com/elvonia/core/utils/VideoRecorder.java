/*
 * Records camera video with audio to the path from the "filepath" extra and lets the user play it
 * back in a dialog before leaving through the done button. The camera opens in onCreate and
 * onRestart and is released in onStop and surfaceDestroyed. surfaceChanged attaches the preview,
 * and each recording uses a new MediaRecorder that borrows the unlocked camera. Button labels
 * serve as state: the record button toggles between "Record" and "Stop", and the play button opens
 * playback only while it reads "Play".
 */
package com.elvonia.core.utils;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;
import android.widget.VideoView;

import com.elvonia.core.CoreApplication;

import app.support.LocaleHelper;

import java.io.IOException;

import app.common.IdRes;
import app.common.LayoutRes;

import app.LogHolder;

import app.config.Logger;

public class VideoRecorder extends Activity implements SurfaceHolder.Callback{
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	private Camera camera;
	/**
	 * startRecording replaces this first instance. The release paths set it to null and check for
	 * null first.
	 */
	public MediaRecorder mediaRecorder = new MediaRecorder();
	private static Logger logger = LogHolder.getLogger().getLogger();
	String filePath;	
	
	private void releaseCamera(){
        if(camera!=null) {
        	camera.release();
            camera = null;
        }
    }
	/**
	 * reset comes before release. Relocking afterwards takes the camera back from the recorder so
	 * it can be stopped and released.
	 */
	private void releaseRecorder(){
    	if(mediaRecorder!=null) {
    		mediaRecorder.reset();
    		mediaRecorder.release();
    		mediaRecorder = null;
    		if(camera!=null) {
    			camera.lock();
    		}
        }
    }
	private void showPlaybackDialog(){
		View view = getLayoutInflater().inflate(LayoutRes.videorecorder_video_play,null);
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        LocaleHelper.applySavedLocale(CoreApplication.getActivity());
		// The preview is stopped while the dialog plays, and the close handler restarts it.
		camera.stopPreview();
		final VideoView videoView = (VideoView) view.findViewById(IdRes.video_play);
		videoView.setVideoPath(filePath);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Toast.makeText(videoView.getContext(),"video play back done" , Toast.LENGTH_LONG).show();
			}
		});
		videoView.start();
		view.findViewById(IdRes.close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// These lookups run on the activity's layout, not the dialog's view, and restore
				// the buttons disabled by playButtonClick.
				findViewById(IdRes.record_stop).setEnabled(true);
	        	findViewById(IdRes.cancel_done).setEnabled(true);
	        	((Button)findViewById(IdRes.play_stop)).setText("Play");
				dialog.dismiss();
				camera.startPreview();
			}
		});
		dialog.show();
	}
	
	public void doneButtonClick(View v) {		
		finish();
	}
	protected void startRecording(){		   
		// MediaRecorder needs this order: the camera is unlocked before setCamera, the sources are
		// set before setProfile, and the output file is set before prepare.
		mediaRecorder = new MediaRecorder();
	    camera.unlock();
	    mediaRecorder.setCamera(camera);
	    mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
	    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
	    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
		mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
		mediaRecorder.setOutputFile(filePath);
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (IllegalStateException exc) {
			mediaRecorder.release();
			mediaRecorder = null;
			logger.logError("Audio Recorder"+exc.getLocalizedMessage());
			exc.printStackTrace();
		} catch (IOException exc) {
			mediaRecorder.release();
			mediaRecorder = null;
			logger.logError("Audio Recorder"+exc.getLocalizedMessage());
			exc.printStackTrace();
		}
	}
	protected void stopRecording() {
		if (mediaRecorder != null) {
			mediaRecorder.stop();
			mediaRecorder.release();
			mediaRecorder = null;
		}
		// Recording through the unlocked camera stops the preview, so it is restarted here.
		camera.startPreview();      
	}
	/**
	 * Back is ignored, so the done button is the only way out.
	 */
	@Override
	public void onBackPressed() {		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.videorecorder);
		LocaleHelper.applySavedLocale(CoreApplication.getActivity());
		filePath = getIntent().getStringExtra("filepath");
		// Camera.open returns null when there is no back-facing camera; surfaceCreated then shows
		// a toast and finishes.
		camera = Camera.open();
		surfaceView = (SurfaceView)findViewById(IdRes.video_surface_view);
		surfaceHolder = surfaceView.getHolder();		
		surfaceHolder.addCallback(this);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop released the camera, so it must be reopened when the activity returns.
		camera = Camera.open();
	}
	@Override
	protected void onStop() {		
		super.onStop();
		// The recorder is released first, so its relock still has a camera to act on.
		releaseRecorder();
		releaseCamera();
		
	}
	public void playButtonClick(View v) {
		Button playButton = (Button)v;
		if(playButton.getText().toString().contains("Play")) {
			findViewById(IdRes.record_stop).setEnabled(false);
        	findViewById(IdRes.cancel_done).setEnabled(false);
        	playButton.setText("Stop");
			showPlaybackDialog();	
        }		
	}
	public void recordButtonClick(View v) {
		final Button button = (Button)v;
		// While recording, the cancel button is relabelled "Done" but stays disabled until
		// recording stops.
		if(button.getText().toString().contains("Record")) {
			findViewById(IdRes.play_stop).setEnabled(false);
			findViewById(IdRes.blink_recording_text).setVisibility(View.VISIBLE);
			((Button)findViewById(IdRes.cancel_done)).setText("Done");
			findViewById(IdRes.cancel_done).setEnabled(false);
			startRecording();
			button.setText("Stop");			
			button.setEnabled(false);
			
			/* Re-enable the button after 2 seconds */
			button.postDelayed(new Runnable() {
			    @Override
			    public void run() {
			        button.setEnabled(true);
			    }
			}, 2000);
			
		}else {
			stopRecording();
			findViewById(IdRes.blink_recording_text).setVisibility(View.GONE);
			findViewById(IdRes.play_stop).setEnabled(true);
			findViewById(IdRes.cancel_done).setEnabled(true);
			button.setText("Record");
		}
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {
		// The camera may already have been released by onStop or surfaceDestroyed.
		if(camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException exc) {
			exc.printStackTrace();
		}
		camera.startPreview();
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if(camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			camera.setParameters(parameters);
		}else {
			Toast.makeText(getApplicationContext(), "Camera not available!", Toast.LENGTH_LONG).show();
			finish();
		}
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		if(camera != null) {
			// The preview stops first, then the recorder is released, which relocks the camera,
			// and the camera is released last.
			camera.stopPreview();
		}
		releaseRecorder();
		releaseCamera();
	}	
}
