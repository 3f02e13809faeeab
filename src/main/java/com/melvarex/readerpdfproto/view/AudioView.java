package com.melvarex.readerpdfproto.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.MediaController;

import java.io.FileInputStream;

/**
 * La classe {@link AudioView} apporte des services autour de la lecture des fichiers audio, elle
 * possède un media player et un media controller for afficher les contrôles permettant à l'utilisateur
 * de gérer l'affichage
 * 
 * @see BaseEnrichementView
 */
public class AudioView extends BaseEnrichementView implements MediaController.MediaPlayerControl,PausableMedia {

    /**
     * Lecteur de media qui gère de multiples formats
     * @see #prepareAudioStream()
     */
	private MediaPlayer mediaPlayer;
	
	/**
	 * Contrôleur de média, contôle la lecture et l'affichage du média
	 * @see #prepareAudioStream()
	 */
	private MediaController mediaController;

	/**
	 * Paths locaux et distant servant à la lecture
	 */
	private String audioURL, audioFilePath;
	
	/**
	 * Le boolean repeated contrôle la répétition du son quand il est à vrai et inversement
	 */
	public boolean repeated;
    /**
     * When true a tap on the view shows the controller; when false it is never shown.
     */
    public boolean playerIsVisible;

    /**
     * Constructeur de la classe spécifique au AudioView
     * @param context contexte de l'application
     */
    public AudioView(Context context) {
        super(context);
	}
	
	/**
	 * Only stores the path and flags; nothing is opened until activate() calls
	 * prepareAudioStream().
	 */
	public void initMediaPlayerWithLocalPath(String audioFilePath,boolean repeated,boolean playerIsVisible) {
		this.audioFilePath = audioFilePath;
        this.repeated=repeated;
        this.playerIsVisible=playerIsVisible;
	}

    /**
     * A non-empty URL takes precedence over the local path when the stream is prepared.
     */
    public void initMediaPlayerWithURL(String audioURL) {
        this.audioURL = audioURL;
    }

    /**
     * Activite la vue, appelle la méthode de la classe mère et prépare et active le flux de lecture
     * @see #prepareAudioStream()
     */
    @Override
    public void activate() {
        super.activate();
        prepareAudioStream();
    }

    /**
     * Desactive la vue, appelle la méthode de la classe mère, met sur pause et reset la vue en question
     * @see BaseEnrichementView#desactivate()
     */
	@Override
	public void desactivate() {
		super.desactivate();
		if (mediaPlayer != null) {
			// Pausing before reset stops playback at once; reset returns the player to its idle
			// state so a later activate() can prepare a fresh one.
			mediaPlayer.pause();
			mediaPlayer.reset();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.melvarex.readerpdfproto.view.BaseEnrichementView#isLayoutMaskable()
	 */
	@Override
	public boolean isLayoutMaskable() {
		return false;
	}

    /**
     * Prepare le flux audio de lecture à partir d'une URL ou, à défaut, d'un path local
     * puis affecte le contrôleur média au média
     */
	private void prepareAudioStream() {
		try {
			// A new player and controller are created on every activation, so the previous player
			// is released first.
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			mediaPlayer = new MediaPlayer();
			mediaController = new MediaController(getContext());
			
			mediaPlayer.setOnPreparedListener(OnPreparedListener);
			mediaPlayer.setOnCompletionListener(onCompletionListener);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			if (!TextUtils.isEmpty(audioURL)) {
				mediaPlayer.setDataSource(getContext(), Uri.parse(audioURL));
			} else if(!TextUtils.isEmpty(audioFilePath)) {
			    // The stream only needs to live until setDataSource has taken the descriptor, so
			    // it is closed right after.
			    FileInputStream fileInputStream = new FileInputStream(audioFilePath);
                mediaPlayer.setDataSource(fileInputStream.getFD());
                fileInputStream.close();
			}
            // The controller drives this view, not the player directly, which is why the
            // MediaPlayerControl methods forward to mediaPlayer.
            mediaController.setMediaPlayer(this);
            mediaController.setAnchorView(this);
            
			// Preparation is asynchronous; playback starts only in the prepared listener.
			mediaPlayer.prepareAsync();
	    } catch (Exception e) {
	        // Any failure here leaves the player unprepared and silent; no error reaches the
	        // caller.
	        e.printStackTrace();
	    }
	}
	
	@Override
	void onSingleTapOccured() {
		if (playerIsVisible) {
			mediaController.show();
		}
	}

	/* (non-Javadoc)
	 * @see com.melvarex.readerpdfproto.view.BaseEnrichementView#releaseResources()
	 */
	@Override
	void releaseResources() {
		super.releaseResources();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			// The controller is hidden only when a player existed, because both are created
			// together in prepareAudioStream().
			mediaPlayer = null;
			mediaController.hide();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.melvarex.readerpdfproto.view.PausableMedia#pauseMedia()
	 */
	@Override
	public void pauseMedia() {
	    if (mediaPlayer != null) {
	        mediaPlayer.pause();
	    }
	}

    /**
     * Listener du MediaPlayer lorsqu'il est pret à être utilisé
     * @see android.media.MediaPlayer#start()
     */
    private MediaPlayer.OnPreparedListener OnPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            mediaPlayer.start();
        }
    };

    private MediaPlayer.OnCompletionListener onCompletionListener=new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
          // When repeated is true the sound restarts from the beginning on completion; otherwise
          // it stays stopped.
          if(repeated)
          mp.start();
        }
    };

    /**
     * La lecture peut être mise en pause par le média controlleur
     */
    @Override
    public boolean canPause() {
        return true;
    }

    /**
     * Ecoute de l'utilisateur ne retenant pas le bouton backward
     */
    @Override
    public boolean canSeekBackward() {
        return false;
    }

    /**
     * Ecoute de l'utilisateur ne retenant pas le bouton forward
     */
    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        // These forwarding methods assume a player exists; after releaseResources() mediaPlayer is
        // null and they would throw.
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public void seekTo(int pos) {
        mediaPlayer.seekTo(pos);
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

}
