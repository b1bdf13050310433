package com.calvabex.exoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvabex.activity.MFActivity;
import com.calvabex.activity.SectionFront;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;

/**
 * Full-screen video player: plays the given stream (from the section list with no URL, item
 * "position" of the section front's list), after the pre-roll ad when a tag is given. The player is
 * built when the activity starts and released when it stops, keeping the position of on-demand
 * videos; a live stream rejoins live.
 */
public class PlayerActivity extends MFActivity {

    /**
     * Extra keys; startActivity and onCreate must use the same names.
     */
    private static final String IS_LIVE = "isLive";
    private static final String SINGLE_MEDIA = "isSingleMedia";
    private static final String FROM_PUSH = "fromPush";
    private static final String TITLE = "title";
    private static final String URL = "url";
    private static final String POSITION = "position";
    private static final String PREROLL_AD_TAG = "prerollAdTagUrl";

    private PlayerView playerView;
    private SimpleExoPlayer player;
    private ImaAdsLoader adsLoader;
    private String videoUrl;
    private String prerollAdTagUrl;
    private boolean isLive;
    private boolean isFromPush;
    private long resumePosition;

    /**
     * isLive: a live stream (live TV bar, alert table, scheme video); isSingleMedia: one media item
     * of a story (MediaViewer); isFromPush: opened from a push message. An empty url means item
     * position of SectionFront's content list, unless isSingleMedia. The share URL is taken for the
     * callers' sake; an empty pre-roll ad tag means no ad.
     */
    public static void startActivity(Context ctx, boolean isLive, boolean isSingleMedia, boolean isFromPush,
                                     String title, String url, String shareUrl, String prerollAdTagUrl, int position) {
        Intent intent = new Intent(ctx, PlayerActivity.class);
        intent.putExtra(IS_LIVE, isLive);
        intent.putExtra(SINGLE_MEDIA, isSingleMedia);
        intent.putExtra(FROM_PUSH, isFromPush);
        intent.putExtra(TITLE, title);
        intent.putExtra(URL, url);
        intent.putExtra(POSITION, position);
        intent.putExtra(PREROLL_AD_TAG, prerollAdTagUrl);
        // Callers include receivers and background threads, which have no task to start into.
        if (!(ctx instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_activity);
        playerView = (PlayerView) findViewById(R.id.player_view);

        Intent intent = getIntent();
        isLive = intent.getBooleanExtra(IS_LIVE, false);
        isFromPush = intent.getBooleanExtra(FROM_PUSH, false);
        String title = intent.getStringExtra(TITLE);
        videoUrl = intent.getStringExtra(URL);
        prerollAdTagUrl = intent.getStringExtra(PREROLL_AD_TAG);
        int position = intent.getIntExtra(POSITION, 0);
        // The section front's list is used only when the URL is empty, the item is not single
        // media and position is within the list; otherwise the given URL stays, even if empty.
        if (!intent.getBooleanExtra(SINGLE_MEDIA, false) && TextUtils.isEmpty(videoUrl) && SectionFront.mContentList != null && position < SectionFront.mContentList.size()) {
            ContentItem item = SectionFront.mContentList.get(position);
            videoUrl = item.getUri();
            title = item.getTitle();
        }
        setTitle(title);
        Utils.log("PlayerActivity: playing " + videoUrl + ", pre-roll " + prerollAdTagUrl);
    }

    /**
     * The stream read through the app's data sources (an HLS playlist or a media file), wrapped with
     * the ads loader's pre-roll when there is one.
     */
    static MediaSource buildMediaSource(Activity activity, String url, ImaAdsLoader adsLoader, PlayerView playerView) {
        // One data source factory serves both the stream and the ad media source.
        DataSource.Factory dataSourceFactory = ((MFApp) activity.getApplication()).buildDataSourceFactory(null);
        Uri uri = Uri.parse(url);
        // The content type is inferred from the URL, e.g. a .m3u8 path is HLS; everything else is
        // read as a media file.
        MediaSource mediaSource = Util.inferContentType(uri) == C.TYPE_HLS
                ? new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
                : new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        if (adsLoader == null)
            return mediaSource;
        // The ad UI is drawn in the player view's overlay frame.
        return new AdsMediaSource(mediaSource, dataSourceFactory, adsLoader, playerView.getOverlayFrameLayout());
    }

    /** The ads loader for a pre-roll ad tag; null when there is none. */
    static ImaAdsLoader buildAdsLoader(Activity activity, String adTagUrl) {
        // A null or empty tag gives no loader, so buildMediaSource returns the plain stream.
        return TextUtils.isEmpty(adTagUrl) ? null : new ImaAdsLoader(activity, Uri.parse(adTagUrl));
    }

    private void initializePlayer() {
        if (player == null) {
            player = new SimpleExoPlayer(this);
            playerView.setPlayer(player);
            // Each player gets its own ads loader, released with it in releasePlayer.
            adsLoader = buildAdsLoader(this, prerollAdTagUrl);
            player.prepare(buildMediaSource(this, videoUrl, adsLoader, playerView));
            player.seekTo(resumePosition);
        }
        // Runs on every start or resume, so an existing player just resumes playing.
        player.setPlayWhenReady(true);
    }

    private void releasePlayer() {
        if (player != null) {
            // On-demand videos keep their position; a live stream stores 0.
            resumePosition = isLive ? 0 : player.getCurrentPosition();
            player.release();
            player = null;
            playerView.setPlayer(null);
            if (adsLoader != null) {
                adsLoader.release();
                adsLoader = null;
            }
        }
    }

    /**
     * From API 24 an activity can stay visible in multi-window while paused, so the player lives
     * from onStart to onStop; up to API 23 it lives from onResume to onPause.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (Util.SDK_INT > 23)
            initializePlayer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Util.SDK_INT <= 23)
            initializePlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23)
            releasePlayer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23)
            releasePlayer();
    }

    @Override
    public void onBackPressed() {
        // A video opened from a push has no app screen behind it: go on to the section front.
        if (isFromPush && isTaskRoot())
            UIUtils.launchSectionFront(this);
        // After the section front is launched this still finishes the player.
        super.onBackPressed();
    }
}
