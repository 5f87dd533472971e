/*
 * Plays the video file named by the "filepath" extra on a SurfaceView and closes when playback
 * ends. The player exists only while the surface does: surfaceCreated builds, prepares and starts
 * it, surfaceDestroyed releases it, and onCompletion finishes the activity.
 */
package com.elvonia.core.utils;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.elvonia.core.CoreApplication;

import app.support.LocaleHelper;

import java.io.IOException;

import app.common.IdRes;
import app.common.LayoutRes;

public class VideoPlayer extends Activity implements MediaPlayer.OnCompletionListener,SurfaceHolder.Callback{
	String filePath;
	private MediaPlayer mediaPlayer;
	
	@Override
	public void onCompletion(MediaPlayer arg0) {
		finish();		
	}
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		filePath = getIntent().getStringExtra("filepath");
		// Shows the raw path as a toast when the activity opens.
		Toast.makeText(getApplicationContext(), filePath, Toast.LENGTH_LONG).show();
		setContentView(LayoutRes.video_view);
		LocaleHelper.applySavedLocale(CoreApplication.getActivity());
		SurfaceView surfaceView = (SurfaceView)findViewById(IdRes.surface);
		surfaceView.getHolder().addCallback(this);
	}
	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
		
	}
	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		// A new player is created each time the surface is created; surfaceDestroyed releases it.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setDisplay(arg0);
		mediaPlayer.setOnCompletionListener(this);
		// prepare runs synchronously on the UI thread. Any failure is only printed, which leaves a
		// blank surface while the player is held until the surface is destroyed.
		try {
			mediaPlayer.setDataSource(filePath);
		    mediaPlayer.prepare();
		    mediaPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		// The null check lets surfaceDestroyed run safely even if no player was ever created.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
	}
}
