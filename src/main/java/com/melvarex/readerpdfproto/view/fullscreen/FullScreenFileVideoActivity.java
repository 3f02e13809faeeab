package com.melvarex.readerpdfproto.view.fullscreen;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.melvarex.readerpdfproto.model.ReaderConst;

/**
 * Lit en plein écran la vidéo d'une enrichement, depuis {@link ReaderConst#VIDEO_URL_KEY} ou à défaut
 * {@link ReaderConst#FILE_VIDEO_PATH_KEY}, à partir de la position {@link ReaderConst#PLAYBACK_POSITION_KEY}
 * (ms) où la vidéo de la page en était.
 */
public class FullScreenFileVideoActivity extends FullScreenActivity {

	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final boolean repeated = getIntent().getBooleanExtra(ReaderConst.VIDEO_IS_REPEATED_KEY, false);

		videoView = new VideoView(this);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.setLooping(repeated);
			}
		});
		setFullScreenContentView(videoView, Color.BLACK);

		String videoURL = getIntent().getStringExtra(ReaderConst.VIDEO_URL_KEY);
		if (videoURL != null) {
			videoView.setVideoURI(Uri.parse(videoURL));
		} else {
			videoView.setVideoPath(getIntent().getStringExtra(ReaderConst.FILE_VIDEO_PATH_KEY));
		}
		videoView.seekTo(getIntent().getIntExtra(ReaderConst.PLAYBACK_POSITION_KEY, 0));
		videoView.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		videoView.pause();
	}
}
