/*
 * Plays a video from the shttpurl intent extra in a VideoView10 with standard media controls,
 * finishing with result 0 on completion or 550 on the first error. Playback is set up only when
 * the extra is longer than six characters; otherwise the screen stays open with nothing playing.
 */
package com.cyrenex;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;

import com.phoenixp2p.R;

public class UrlVideoActivity extends Activity {
	private VideoView10 videoView;
	private MediaController mediaController;
	public String videoUrl;
	/**
	 * Set true in onCreate and cleared by the first error, so later errors neither set a result
	 * nor finish again.
	 */
	public Boolean active;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_view);
		videoView = (VideoView10) findViewById(R.id.vv_video);
		active = true;
		mediaController = new MediaController(this);
		videoUrl = getIntent().getStringExtra("shttpurl");
		
		Toast.makeText(this, videoUrl, Toast.LENGTH_LONG).show();
		
		if (videoUrl != null && videoUrl.length() > 6) {
			videoView.setVideoPath(videoUrl);
			videoView
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							// Result 0 marks normal completion. The player is reset and released
							// only on API 26 and above, by the video view, which then lets it go.
							setResult(0);
							if(mediaPlayer != null) {
								mediaPlayer.stop();
								if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
  	  						 		videoView.suspend();
  	  						 	}
							} 
							finish();
						}
					});
			// Linked both ways so the controller can drive playback and the view can show the
			// controller.
			videoView.setMediaController(mediaController);
			mediaController.setMediaPlayer(videoView);
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {				
				@Override
				public boolean onError(MediaPlayer mediaPlayer, int i, int arg2) {
					if(active) {
						setResult(550);
						active = false;
						if (mediaPlayer!=null) {
							if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
  	  						 		videoView.suspend();
  	  						 	}
						}
						finish();
					}
					return false;
				}
			});
			videoView.start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
}
