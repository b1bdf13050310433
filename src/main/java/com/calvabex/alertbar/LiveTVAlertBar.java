/*
 * Shows a live TV bar when a live video URL is configured in app preferences; tapping it starts
 * the player with the current stream. Like the news bar, it is a process-wide singleton whose
 * updater task polls the live feed on a background thread. Each poll stores the stream URL, title,
 * share URL and paid flag. Then, on the UI thread, it shows the bar, or reports GONE to the
 * listener when no stream URL came back.
 */
package com.calvabex.alertbar;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.PlayerActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs;

import java.util.Date;
import java.util.TimerTask;

public class LiveTVAlertBar extends BaseAlertBar implements View.OnClickListener {

    private static LiveTVAlertBar liveTVAlertBar;

    private String liveTVStreamingUrl = null;
    private String title = null;
    private String sharingUrl = null;
    private boolean isPaid = false;

    private LiveTVAlertBar(Activity parent, int alertBarResId) {
        super(parent, alertBarResId);
    }

    /**
     * Returns null without creating anything when no live URL is set. An existing instance is
     * returned as is, ignoring both arguments.
     */
    public static LiveTVAlertBar getInstance(Activity parent, int alertBarResId) {
        if (liveTVAlertBar == null) {

            String liveUrl = new ConfigPrefs.AppPrefs(parent).getLiveVideoUrl();
            if (TextUtils.isEmpty(liveUrl))
                return null;

            liveTVAlertBar = new LiveTVAlertBar(parent, alertBarResId);

            TimerTask updater = new TimerTask() {
                @Override
                public void run() {
                    if (liveTVAlertBar != null)
                        liveTVAlertBar.updateLiveTVAlertBar();
                }
            };

            liveTVAlertBar.setUpdaterTask(updater);
        }

        return liveTVAlertBar;
    }

    @Override
    public void show() {
        // Reattaches the click handler and sets the title text on every show, so the text matches
        // the latest fetched feed. The title view is looked up across the whole activity.
        parent.findViewById(alertBarResId).setOnClickListener(this);
        ((TextView) parent.findViewById(android.R.id.title)).setText(title);
        super.show();
    }

    private void updateLiveTVAlertBar() {
        if (isUpdating)
            return;

        // Unlike the news bar, this check applies even after the user closed the bar. Any call
        // within 120000 ms of the last successful show is skipped.
        if (lastUpdatedTimestamp > 0) {
            Date curDate = new Date();
            long currentMs = curDate.getTime();
            if (lastUpdatedTimestamp + UPDATE_INTERVAL > currentMs) {
                return;
            }
        }

        Log.d("", "Checking live tv feed...");

        new Thread() {
            @Override
            public void run() {
                isUpdating = true;
                try {
                    final Activity parent = getParent();
                    ContentTable.ContentItem item = NetworkHelper.getLiveTVFeed(parent);
                    // Cleared before each fetch so a null feed item leads to the GONE branch. In
                    // that case the title, share URL and paid flag keep their previous values.
                    liveTVStreamingUrl = null;
                    if (item != null) {
                        liveTVStreamingUrl = item.getUri();
                        title = item.getTitle();
                        sharingUrl = item.getShareUrl();
                        isPaid = item.isPaid();
                    }
                    parent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!TextUtils.isEmpty(liveTVStreamingUrl)) {
                                    show();
                                    startAlertBar();
                                    lastUpdatedTimestamp = new Date().getTime();
                                } else {
                                    parent.findViewById(R.id.abDivider).setVisibility(View.GONE);
                                    if (onVisibilityChangedListener != null)
                                        onVisibilityChangedListener.onVisibilityChanged(liveTVAlertBar, View.GONE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    isUpdating = false;
                }
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        // Only clicks on the bar's own view open the player. It plays the stream from the latest
        // fetch, together with the preroll ad URL read from preferences.
        if (v.getId() == alertBarResId) {
            String adUrl = new ConfigPrefs.AppPrefs(parent).getLiveVideoPrerollAd();
            PlayerActivity.startActivity(parent, true, false, false, title, liveTVStreamingUrl, sharingUrl, adUrl, 0);
            parent.overridePendingTransition(R.anim.slide_right_to_middle, R.anim.fade_out);
        }
    }

    @Override
    public void destroy() {
        // Clearing the singleton makes later updater runs no-ops and lets getInstance create a new
        // bar.
        liveTVAlertBar = null;
    }
}
