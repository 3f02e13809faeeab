package com.melvarex.readerpdfproto.view.fullscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.VideoView;

import com.melvarex.iledelareunion.R;
import com.melvarex.readerpdfproto.model.ReaderConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FullScreenFileVideoActivityTest {

    @Test
    public void theFullscreenVideoResumesAtThePagePositionLoopsAndCloses() {
        // As MuPDFActivity sets it and EnrichementsBehaviourHandler.launchFullscreenVideoFile fills the intent.
        ReaderConst.TEXT_CLOSE_RES_ID = R.string.close;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenFileVideoActivity.class)
                .putExtra("file_video_path_key", "/issue/enrichements/clip.mp4")
                .putExtra("playback_position_key", 4200)
                .putExtra("video_is_repeated_key", true);
        FullScreenFileVideoActivity activity = Robolectric.buildActivity(FullScreenFileVideoActivity.class, intent).setup().get();

        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        VideoView videoView = (VideoView) root.getChildAt(0);
        ShadowVideoView video = shadowOf(videoView);
        assertEquals("/issue/enrichements/clip.mp4", video.getVideoPath());
        assertEquals(4200, videoView.getCurrentPosition());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        MediaPlayer player = new MediaPlayer();
        video.getOnPreparedListener().onPrepared(player);
        assertTrue(player.isLooping());

        Button close = (Button) root.getChildAt(1);
        assertEquals("Fermer", close.getText().toString());
        close.performClick();
        assertTrue(activity.isFinishing());
    }
}
