package com.melvarex.readerpdfproto.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * La classe {@link FileVideoView} lit une vidéo, fichier local ou URL, dans la zone de l'enrichement.
 * La lecture démarre à l'activation et s'arrête à la désactivation ; le contrôleur média n'est
 * affiché que si le lecteur est demandé visible.
 *
 * @see BaseEnrichementView
 */
public class FileVideoView extends BaseEnrichementView implements PausableMedia {

	public interface OnFileVideoViewEventListener {
		public void onDoubleTapOccuredAtTime(String id, int currentPlaybackPosition);
	}

	private OnFileVideoViewEventListener onFileVideoViewEventListener;
	private VideoView videoView;
	private String videoURL, videoFilePath;
	private boolean repeated;

	public FileVideoView(Context context) {
		super(context);
	}

	@Override
	void initView() {
		super.initView();
		videoView = new VideoView(getContext());
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.setLooping(repeated);
			}
		});
		addView(videoView);
	}

	public void setOnFileVideoViewEventListener(OnFileVideoViewEventListener onFileVideoViewEventListener) {
		this.onFileVideoViewEventListener = onFileVideoViewEventListener;
	}

	/**
	 * Ne fait que retenir la source ; rien n'est ouvert avant activate()
	 */
	public void initMediaPlayerWithURL(String videoURL, boolean repeated, boolean playerIsVisible) {
		this.videoURL = videoURL;
		initPlayer(repeated, playerIsVisible);
	}

	public void initMediaPlayerWithLocalPath(String videoFilePath, boolean repeated, boolean playerIsVisible) {
		this.videoFilePath = videoFilePath;
		initPlayer(repeated, playerIsVisible);
	}

	private void initPlayer(boolean repeated, boolean playerIsVisible) {
		this.repeated = repeated;
		if (playerIsVisible) {
			MediaController mediaController = new MediaController(getContext());
			mediaController.setAnchorView(this);
			videoView.setMediaController(mediaController);
		}
	}

	@Override
	public void activate() {
		super.activate();
		if (!TextUtils.isEmpty(videoURL)) {
			videoView.setVideoURI(Uri.parse(videoURL));
		} else {
			videoView.setVideoPath(videoFilePath);
		}
		videoView.start();
	}

	@Override
	public void desactivate() {
		super.desactivate();
		videoView.stopPlayback();
	}

	@Override
	public void pauseMedia() {
		videoView.pause();
	}

	/**
	 * Signale le double tap avec la position de lecture, pour reprendre la vidéo au même endroit en plein écran
	 */
	@Override
	boolean onDoubleTapOccured() {
		if (super.onDoubleTapOccured() && onFileVideoViewEventListener != null) {
			onFileVideoViewEventListener.onDoubleTapOccuredAtTime(getTag().toString(), videoView.getCurrentPosition());
		}
		return true;
	}

	@Override
	void releaseResources() {
		super.releaseResources();
		videoView.stopPlayback();
	}
}
