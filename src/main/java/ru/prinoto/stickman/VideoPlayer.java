package ru.prinoto.stickman;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a made video: the file path in extra "play", or else the uri string in "play_uri".
 */
public class VideoPlayer extends Activity {

	private VideoView mVideo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mVideo = new VideoView(this);
		setContentView(mVideo);
		mVideo.setMediaController(new MediaController(this));

		String path = getIntent().getStringExtra("play");
		String uri = getIntent().getStringExtra("play_uri");
		if (path != null) {
			mVideo.setVideoPath(path);
		} else if (uri != null) {
			mVideo.setVideoURI(Uri.parse(uri));
		} else {
			finish();
			return;
		}
		mVideo.start();
	}
}
