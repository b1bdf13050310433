package com.calvabex.exoplayer;

import android.app.Activity;
import android.view.View;

import com.calvabex.analytics.FBAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.Utils;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * The video player inside a story's media pager. The story page hands it its player view and
 * video once (create), then starts, pauses, resumes and releases it as the page is shown and
 * hidden. While the story is cast the local player stays paused, and it picks up at the cast
 * device's position when casting ends. The ExoPlayer stand-in decodes nothing and has no volume or
 * ads loader, so the pre-roll ad tag and the mute state go nowhere.
 */
public class InlineVideoPlayer {

    private Activity activity;
    private PlayerView playerView;
    private View progressBar;
    private String videoUrl;
    private String sectionLabel;

    private SimpleExoPlayer player;
    private long resumePosition;
    private boolean isCasting;

    public void create(Activity act, PlayerView view, String videoUrl, String imageUrl, String videoTitle,
                       String prerollAdUrl, View progressBar, String sectionLabel, String storyUrl) {
        if (this.videoUrl == null || !this.videoUrl.equals(videoUrl))
            resumePosition = 0;
        this.activity = act;
        this.playerView = view;
        this.videoUrl = videoUrl;
        this.progressBar = progressBar;
        this.sectionLabel = sectionLabel;
    }

    /**
     * Builds the player if needed and starts playback; muteState R.integer.enabled starts muted,
     * anything else with sound.
     */
    public void initializePlayer(int muteState) {
        if (player == null) {
            player = new SimpleExoPlayer(activity);
            playerView.setPlayer(player);
            player.seekTo(resumePosition);
            Utils.log("InlineVideoPlayer: playing " + videoUrl);
            FBAnalytics.logVideoPlaybackEvent(activity, sectionLabel, videoUrl, null);
        }
        muteAudio(muteState == activity.getResources().getInteger(R.integer.enabled));
        // Nothing buffers on the stand-in player, so the loading indicator goes at once.
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        player.setPlayWhenReady(!isCasting);
    }

    /** The ExoPlayer stand-in has no volume to set, so muting changes nothing here. */
    public void muteAudio(boolean mute) {
    }

    public void pauseVideo() {
        if (player != null)
            player.setPlayWhenReady(false);
    }

    public void resumeVideo() {
        if (player != null && !isCasting)
            player.setPlayWhenReady(true);
    }

    public void releasePlayer() {
        if (player != null) {
            resumePosition = player.getCurrentPosition();
            player.release();
            player = null;
            playerView.setPlayer(null);
        }
    }

    /** The pre-roll ad tag has no ads loader to go to on the ExoPlayer stand-in: nothing to release. */
    public void releaseAdsLoader() {
    }

    public void onCastSessionStarted() {
        isCasting = true;
        pauseVideo();
    }

    /** The cast session ended: the local player may play again. */
    public void onCastSessionPaused() {
        isCasting = false;
    }

    public void onApplicationConnected() {
        isCasting = true;
        pauseVideo();
    }

    /** Casting stopped at streamPositionMs: local playback goes on from there. */
    public void onApplicationDisconnected(long streamPositionMs) {
        isCasting = false;
        resumePosition = streamPositionMs;
        if (player != null) {
            player.seekTo(streamPositionMs);
            player.setPlayWhenReady(true);
        }
    }
}
