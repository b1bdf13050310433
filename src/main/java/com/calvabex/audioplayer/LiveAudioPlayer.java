/*
 * Wires an activity's live audio player views to AudioService and keeps them in step with playback
 * state and the system music volume. initLiveAudioPlayer must run first. It stores the play,
 * pause, loading and volume views in static fields, which updateButtonState and
 * SettingsContentObserver then read. Play and pause taps go to AudioService. The seek bar writes
 * the music stream volume, and a settings observer registered once per process on the application
 * context writes it back when the system volume changes.
 */
package com.calvabex.audioplayer;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;

public class LiveAudioPlayer {

    /**
     * Playback states shared with the notification code; each value picks which controls
     * updateButtonState shows.
     */
    public enum State {
        UNINITIALIZED, PREPARING, PLAYING, PAUSED, STOPPED, ERROR,
    }

    /**
     * Static and overwritten on every initLiveAudioPlayer call, so only the views of the most
     * recently initialised activity get updated.
     */
    private static ImageView btnPlay;
    private static ImageView btnPause;
    private static ProgressBar loading;
    private static SeekBar volumeLevelBar;
    /**
     * Created and registered at most once per process; the null check in initLiveAudioPlayer stops
     * later activities from adding a second observer.
     */
    private static SettingsContentObserver mSettingsContentObserver;

    public static void initLiveAudioPlayer(final Activity activity, final SectionHandler.NewsSection liveAudioNewsSection) {
        View liveAudioPlayer = activity.findViewById(R.id.liveAudioPlayer);

        btnPlay = (ImageView) liveAudioPlayer.findViewById(R.id.play);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AudioService.playAudio(activity, liveAudioNewsSection);
            }
        });

        btnPause = (ImageView) liveAudioPlayer.findViewById(R.id.pause);
        btnPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AudioService.pauseAudio(activity);
            }
        });

        // keeps the volume bar in sync with system volume changes
        if (mSettingsContentObserver == null) {
            // The Handler binds to the looper of the calling thread, so onChange runs there and
            // can touch the seek bar only if that is the UI thread.
            mSettingsContentObserver = new SettingsContentObserver(new Handler());
            // Descendant notifications are on, so a change to any system setting, not just volume,
            // triggers a refresh.
            MFApp.getMFAppContext().getContentResolver()
                    .registerContentObserver(Settings.System.CONTENT_URI, true,
                            mSettingsContentObserver);
        }

        volumeLevelBar = (SeekBar) liveAudioPlayer.findViewById(R.id.volumeLevelBar);
        final AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            // The range matches the stream's volume steps, so progress equals the volume index:
            // with a max of 15, progress 7 sets index 7.
            volumeLevelBar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeLevelBar.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
            volumeLevelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Runs for programmatic changes too, so the observer's setProgress writes back
                    // the volume it just read; flag 0 shows no system volume panel.
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

        }

        loading = (ProgressBar) liveAudioPlayer.findViewById(R.id.loading);

        int appColor = MFApp.getAppColor();
        btnPlay.setColorFilter(appColor);
        btnPause.setColorFilter(appColor);
        ((ImageView) liveAudioPlayer.findViewById(R.id.volumeUp)).setColorFilter(appColor);
        ((ImageView) liveAudioPlayer.findViewById(R.id.volumeDown)).setColorFilter(appColor);

        // Tint lists exist only from API 21; older devices keep the default seek bar colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            volumeLevelBar.setProgressTintList(ColorStateList.valueOf(appColor));
            volumeLevelBar.setThumbTintList(ColorStateList.valueOf(appColor));
        }
        UIUtils.setAppColor(loading);
    }

    static void updateButtonState(State newState) {
        // Does nothing until initLiveAudioPlayer has stored the views.
        if (btnPlay == null || btnPlay.getContext() == null)
            return;

        // Exactly one of play, pause or loading is visible for each state; UNINITIALIZED, STOPPED,
        // PAUSED and ERROR all show play.
        switch (newState) {
            case UNINITIALIZED:
            case STOPPED:
            case PAUSED:
                btnPlay.setVisibility(View.VISIBLE);
                btnPause.setVisibility(View.GONE);
                loading.setVisibility(View.GONE);
                break;
            case PREPARING:
                btnPlay.setVisibility(View.GONE);
                btnPause.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                break;
            case PLAYING:
                loading.setVisibility(View.GONE);
                btnPlay.setVisibility(View.GONE);
                btnPause.setVisibility(View.VISIBLE);
                break;
            case ERROR:
                loading.setVisibility(View.GONE);
                btnPlay.setVisibility(View.VISIBLE);
                btnPause.setVisibility(View.GONE);
                break;
        }
    }

    public static class SettingsContentObserver extends ContentObserver {

        SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (volumeLevelBar != null) {
                // Reads the volume through the bar's own context, so it follows whichever bar was
                // stored last.
                AudioManager audioManager = (AudioManager) volumeLevelBar.getContext().getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    volumeLevelBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
            }
        }
    }
}
