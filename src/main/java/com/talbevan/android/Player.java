/*
 * Plays one media URL in a VideoView centered in a FrameLayout, with a MediaController anchored to
 * that layout. The URL comes from the intent's "media" extra, and the isAudio extra decides
 * whether the controls stay up once the media is prepared instead of hiding on their own.
 */
package com.talbevan.android;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the "media" URL. Audio has no picture, so its controls stay on screen.
 */
public class Player extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final boolean isAudio = getIntent().getBooleanExtra("isAudio", false);
		FrameLayout root = new FrameLayout(this);
		VideoView video = new VideoView(this);
		root.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(root);

		final MediaController controller = new MediaController(this);
		controller.setAnchorView(root);
		video.setMediaController(controller);
		video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// show(0) sets no timeout, so the bar stays until something hides it. For video
				// nothing is called here, and the controller keeps its usual timed hiding.
				if (isAudio)
					controller.show(0);
			}
		});
		video.setVideoURI(Uri.parse(getIntent().getStringExtra("media")));
		video.start();
	}
}
