package com.calvabex.exoplayer;

import android.app.Activity;
import android.view.View;

import com.calvabex.analytics.FBAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.Utils;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * The video player inside a story's media pager. The story page hands it its player view and
 * video once (create), then starts, pauses, resumes and releases it as the page is shown and
 * hidden. While the story is cast the local player stays paused, and it picks up at the cast
 * device's position when casting ends. The pre-roll ad plays before the video when a tag is given;
 * its ads loader lasts until releaseAdsLoader.
 */
public class InlineVideoPlayer {

    private Activity activity;
    private PlayerView playerView;
    private View progressBar;
    private String videoUrl;
    private String prerollAdUrl;
    private String sectionLabel;

    private SimpleExoPlayer player;
    private ImaAdsLoader adsLoader;
    private long resumePosition;
    private boolean isCasting;

    public void create(Activity act, PlayerView view, String videoUrl, String imageUrl, String videoTitle,
                       String prerollAdUrl, View progressBar, String sectionLabel, String storyUrl) {
        // The saved position is kept only when the same video is handed in again; a first or
        // different video starts at 0.
        if (this.videoUrl == null || !this.videoUrl.equals(videoUrl))
            resumePosition = 0;
        this.activity = act;
        this.playerView = view;
        this.videoUrl = videoUrl;
        this.prerollAdUrl = prerollAdUrl;
        this.progressBar = progressBar;
        this.sectionLabel = sectionLabel;
    }

    /**
     * Builds the player if needed and starts playback; muteState R.integer.enabled starts muted,
     * anything else with sound.
     */
    public void initializePlayer(int muteState) {
        // Built once; later calls only change mute and play state.
        if (player == null) {
            player = new SimpleExoPlayer(activity);
            playerView.setPlayer(player);
            // The loader outlives releasePlayer and is reused by the next player; only
            // releaseAdsLoader drops it.
            if (adsLoader == null)
                adsLoader = PlayerActivity.buildAdsLoader(activity, prerollAdUrl);
            player.prepare(PlayerActivity.buildMediaSource(activity, videoUrl, adsLoader, playerView));
            // Seeks after prepare to where releasePlayer or the end of casting left off.
            player.seekTo(resumePosition);
            Utils.log("InlineVideoPlayer: playing " + videoUrl);
            FBAnalytics.logVideoPlaybackEvent(activity, sectionLabel, videoUrl, null);
        }
        muteAudio(muteState == activity.getResources().getInteger(R.integer.enabled));
        // Nothing buffers on the stand-in player, so the loading indicator goes at once.
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        // While casting the player is built and prepared but held paused.
        player.setPlayWhenReady(!isCasting);
    }

    public void muteAudio(boolean mute) {
        if (player != null)
            player.setVolume(mute ? 0f : 1f);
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
            // Saved for the next initializePlayer; the ads loader is kept.
            resumePosition = player.getCurrentPosition();
            player.release();
            player = null;
            // Detaches the released player from the view.
            playerView.setPlayer(null);
        }
    }

    public void releaseAdsLoader() {
        if (adsLoader != null) {
            adsLoader.release();
            adsLoader = null;
        }
    }

    /**
     * Same as onApplicationConnected: mark casting and hold the local player paused.
     */
    public void onCastSessionStarted() {
        isCasting = true;
        pauseVideo();
    }

    /** The cast session ended: the local player may play again. */
    public void onCastSessionPaused() {
        // Only clears the flag; playback waits for resumeVideo or initializePlayer.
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
            // Without a player only resumePosition is set, and the next initializePlayer seeks
            // there.
            player.seekTo(streamPositionMs);
            player.setPlayWhenReady(true);
        }
    }
}
