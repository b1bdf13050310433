/*
 * Drives a single process-wide audio player for article and podcast audio, keeping all of its
 * state in static fields. playAudio sets PREPARING, then on a new thread creates a MediaPlayer,
 * swaps it into mp under the class lock, prepares it and starts it. The MediaPlayer callbacks then
 * move the state to PLAYING, STOPPED or ERROR. Each state change goes through sendUpdate, which
 * tells the one registered listener and shows or removes the notification. initPodcastPlayer must
 * bind the static view fields before setSelectedStory or updateButtonState touch them. Audio focus
 * changes pause and resume playback, and isPausedByUser keeps a pause the user chose from being
 * undone when focus returns.
 */
package com.calvabex.audioplayer;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvabex.activity.AudioSectionAdapter;
import com.calvabex.activity.SectionFront;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.ComScoreAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.Formatter;

public class AudioPlayer {

    public interface AudioPlayerListener {
        void onPlaybackStatusChanged();
    }

    public enum State {PREPARING, PLAYING, PAUSED, STOPPED, ERROR}

    /**
     * Read by the UI through getState and written from callers, the preparing thread, MediaPlayer
     * callbacks and the focus listener.
     */
    private static State playerState = State.STOPPED;

    /**
     * True only after pauseReading; it separates a user pause from a focus-loss pause, so
     * AUDIOFOCUS_GAIN resumes only the latter. Play, stop and resume clear it.
     */
    private static boolean isPausedByUser = false;

    /**
     * Index into SectionFront.mContentList; initPodcastPlayer restores the selection only when it
     * is above 0.
     */
    private static int selectedAudioIndex = 0;

    /**
     * Built lazily by getAudioFocus and set back to null by abandonAudioFocus, so the next request
     * creates a fresh listener.
     */
    private static AudioManager.OnAudioFocusChangeListener afChangeListener;

    /**
     * The current player; playAudio swaps it and stopPlaying releases it, both while holding the
     * AudioPlayer.class lock.
     */
    private static MediaPlayer mp;

    private static TextView tvElapsedTime;

    private static ProgressBar progressBar, loading;

    private static ImageView btnPlayPause;

    private static TextView tvTitle, tvDuration;

    private static String audioTitle;

    private static String audioUrl;

    /**
     * Holds one listener; registerListener and initPodcastPlayer each overwrite it, so the last
     * caller wins.
     */
    private static AudioPlayerListener audioPlayerListener;

    public static State getState() {
        return playerState;
    }

    public static int getSelectedAudioIndex() {
        return selectedAudioIndex;
    }

    static String getAudioTitle() {
        return audioTitle;
    }

    /**
     * Call after every state change: STOPPED removes the notification, and every other state shows
     * or refreshes it.
     */
    private static void sendUpdate() {

        if (audioPlayerListener != null) {
            audioPlayerListener.onPlaybackStatusChanged();
        }

        if (playerState == State.STOPPED) {
            AudioPlayerNotificationReceiver.removeNotification(MFApp.getMFAppContext());
        } else {
            AudioPlayerNotificationReceiver.showNotification(MFApp.getMFAppContext());
        }
    }

    public static void registerListener(AudioPlayerListener audioPlayerListener) {
        AudioPlayer.audioPlayerListener = audioPlayerListener;
    }

    /**
     * An unknown section gives an empty label and search term for the analytics calls; the url and
     * title are stored before delegating so the player thread reads them.
     */
    public static void playAudio(int section, String audioUrl, String audioTitle) {
        SectionHandler.NewsSection s = SectionHandler.getSection(section);
        String sectionLabel = s == null ? "" : s.mLabel;
        String searchTerm = s == null ? "" : s.mSearchTerm;

        Analytics.logEvent("Read from Article", "Read", audioTitle);
        WhizGoogleAnalytics.logEvent("Read from Article", "Read", audioTitle, sectionLabel, null, searchTerm);
        ComScoreAnalytics.onLogEvent("Read from Article", "Read: " + audioTitle + " Section Label: " + sectionLabel);
        AudioPlayer.audioTitle = audioTitle;
        AudioPlayer.audioUrl = audioUrl;
        playAudio();
    }

    public static void playAudio() {

        // Without a connection it returns silently and the state stays unchanged.
        boolean isConnected = NetworkHelper.isNetworkConnected(MFApp.getMFAppContext(), false);
        if (!isConnected) {
            return;
        }
        Utils.log("Trying to Play: " + audioUrl);
        // Set state to preparing, will update progress as it prepares
        playerState = State.PREPARING;
        isPausedByUser = false;
        // Sent before the thread starts so the UI shows loading at once.
        sendUpdate();

        new Thread() {
            @Override
            public void run() {
                final MediaPlayer player = new MediaPlayer();
                // static synchronized stopPlaying locks the same class object, so a stop cannot
                // interleave with this check and swap.
                synchronized (AudioPlayer.class) {
                    // A stop that came before this point cancels this play request.
                    if (playerState != AudioPlayer.State.PREPARING) {
                        player.release();
                        return;
                    }
                    // The previous MediaPlayer is released here before the new one replaces it.
                    if (mp != null) {
                        mp.release();
                    }
                    mp = player;
                }
                try {
                    // setDataSource and prepare run outside the lock, so a slow network prepare
                    // does not block stopPlaying.
                    player.setDataSource(audioUrl);

                    getAudioFocus();

                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        public void onPrepared(MediaPlayer mediaplayer) {
                            // A callback from a player that a newer request or a stop has already
                            // replaced is ignored, so it cannot change the state.
                            if (mediaplayer != mp) {
                                return;
                            }
                            Utils.log("Media Player Prepared");
                            playerState = AudioPlayer.State.PLAYING;
                            Utils.log("Playing: " + audioUrl);
                            sendUpdate();
                            // Each transition to PLAYING starts a new thread that runs
                            // updateSeekBar's run body.
                            new Thread(updateSeekBar).start();
                        }
                    });
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer player) {
                            Utils.log("AudioPlayer()::reading completed");

                            Analytics.logEvent("Play Audio", "Read Finished", audioTitle);
                            WhizGoogleAnalytics.logEvent("Play Audio", "Read Finished", audioTitle, "", null, "");
                            ComScoreAnalytics.onLogEvent("Play Audio", "Read Finished");
                            // After a natural end mp stays assigned; a later press in STOPPED
                            // calls playAudio, which releases it.
                            playerState = AudioPlayer.State.STOPPED;
                            sendUpdate();
                        }
                    });
                    player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                        @Override
                        public boolean onError(MediaPlayer player, int what, int extra) {
                            playerState = AudioPlayer.State.ERROR;
                            sendUpdate();
                            // Returning false makes MediaPlayer also invoke the completion
                            // listener, so ERROR is followed by STOPPED.
                            return false;
                        }
                    });
                    player.prepare();
                    synchronized (AudioPlayer.class) {
                        // Starts only if no stop or newer request replaced this player meanwhile.
                        if (mp == player) {
                            player.start();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Only the current player reports a failure; an exception from a player
                    // already replaced or released by a stop is swallowed.
                    if (mp == player) {
                        playerState = AudioPlayer.State.ERROR;
                        sendUpdate();
                    }
                }
            }
        }.start();
    }

    /**
     * Setting STOPPED under the class lock makes a preparing thread that has not yet swapped
     * release its player instead of installing it.
     */
    public static synchronized void stopPlaying() {
        Utils.log("stopPlaying()");

        isPausedByUser = false;
        playerState = State.STOPPED;
        if (mp != null) {
            abandonAudioFocus();
            try {
                if (mp.isPlaying()) {
                    mp.stop();
                }
                // reset comes before release so the player is in its idle state when it is freed.
                mp.reset();
                mp.release();
                mp = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sendUpdate();
    }

    /**
     * Marks the pause as the user's, so a later focus gain does not resume it.
     */
    static void pauseReading() {
        isPausedByUser = true;
        pausePlaying();
    }

    /**
     * Acts only while the player is actually playing; during PREPARING or when already paused, the
     * state and notification stay unchanged.
     */
    private static void pausePlaying() {
        Utils.log("pausePlaying()");
        try {
            if (mp != null && mp.isPlaying()) {
                mp.pause();
                playerState = State.PAUSED;
                sendUpdate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on its own thread because of the sleep. A null mp forces STOPPED, and a state other
     * than PAUSED only re-sends the current state.
     */
    static void resumePlaying() {
        new Thread() {
            public void run() {
                try {
                    if (mp == null) {
                        Utils.log("resumePlaying()::mp is null");
                        playerState = AudioPlayer.State.STOPPED;
                        isPausedByUser = false;
                    } else if (playerState == AudioPlayer.State.PAUSED) {
                        getAudioFocus();
                        playerState = AudioPlayer.State.PLAYING;
                        // The state and UI switch to PLAYING about 800 ms before the audio
                        // actually restarts.
                        sendUpdate();
                        sleep(800);
                        mp.start();
                        isPausedByUser = false;
                        Utils.log("resumePlaying()");
                    }
                    sendUpdate();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Returns the AudioManager request result.
     */
    private static int getAudioFocus() {
        if (afChangeListener == null) {
            afChangeListener = new AudioManager.OnAudioFocusChangeListener() {

                @Override
                public void onAudioFocusChange(int focusChange) {
                    // A transient loss pauses without setting isPausedByUser, so the following
                    // GAIN resumes playback.
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        Utils.log("getAudioFocus()", "loss transient");
                        pausePlaying();
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        Utils.log("getAudioFocus()", "gain");
                        if (!isPausedByUser) {
                            resumePlaying();
                        }
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        // A permanent loss pauses, then abandons focus and drops the listener;
                        // resumePlaying asks for focus again.
                        pausePlaying();
                        abandonAudioFocus();
                        Utils.log("getAudioFocus()", "lost");
                    }
                }
            };
        }

        Context ctx = MFApp.getMFAppContext();
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        int audioFocusResult = am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        Utils.log("requestAudioFocus() result: " + audioFocusResult);

        return audioFocusResult;
    }

    private static void abandonAudioFocus() {
        if (afChangeListener != null) {
            Context ctx = MFApp.getMFAppContext();
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(afChangeListener);
            afChangeListener = null;
        }
    }

    /**
     * The activity's layout must contain R.id.podcastPlayer, and the activity must implement
     * AudioPlayerListener or the cast throws ClassCastException; the views are kept in static
     * fields.
     */
    public static void initPodcastPlayer(Activity activity) {
        View ll = activity.findViewById(R.id.podcastPlayer);
        btnPlayPause = (ImageView) ll.findViewById(R.id.playPause);
        btnPlayPause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AudioPlayer.onClickPlayPause();
                AudioPlayer.updateButtonState();
            }
        });
        progressBar = (ProgressBar) ll.findViewById(R.id.playProgress);
        tvElapsedTime = (TextView) ll.findViewById(R.id.txtElapsedTime);
        loading = (ProgressBar) ll.findViewById(R.id.loading);
        tvTitle = (TextView) ll.findViewById(R.id.title);
        tvDuration = (TextView) ll.findViewById(R.id.txtDuration);
        audioPlayerListener = (AudioPlayerListener) activity;

        if (selectedAudioIndex > 0) {
            setSelectedStory(AudioPlayer.selectedAudioIndex);
        }
    }

    /**
     * The index must be valid for SectionFront.mContentList. An empty title keeps the previous
     * audioTitle. Playback that is already running is not stopped; only the url for the next
     * playAudio changes.
     */
    public static void setSelectedStory(int index) {

        selectedAudioIndex = index;
        ContentTable.ContentItem contentItem = SectionFront.mContentList.get(index);

        String articleTitle = contentItem.getTitle();
        if (!TextUtils.isEmpty(articleTitle)) {
            tvTitle.setText(articleTitle);
            audioTitle = articleTitle;
        }
        tvElapsedTime.setText("00:00");
        AudioSectionAdapter.setDuration(contentItem.getMediaList(), tvDuration);

        audioUrl = contentItem.getUri();

        progressBar.setProgress(0);
        // Max is reset to 0 until updateButtonState sets it to the duration in seconds on PLAYING.
        progressBar.setMax(0);

        updateButtonState();
    }

    /**
     * STOPPED and ERROR both start a fresh prepare; PREPARING has no case, so presses during
     * loading do nothing.
     */
    private static void onClickPlayPause() {
        switch (AudioPlayer.getState()) {
            case STOPPED:
                AudioPlayer.playAudio();
                break;
            case PLAYING:
                AudioPlayer.pauseReading();
                break;
            case PAUSED:
                AudioPlayer.resumePlaying();
                break;
            case ERROR:
                AudioPlayer.playAudio();
                break;
        }
    }

    /**
     * Needs initPodcastPlayer to have run first, because every view field is dereferenced.
     */
    public static void updateButtonState() {

        btnPlayPause.setBackgroundResource(R.drawable.bg_visible_selection);

        switch (AudioPlayer.getState()) {
            // There is no break here: STOPPED resets the elapsed time and progress, then falls
            // into PAUSED to show the play icon.
            case STOPPED:
                tvElapsedTime.setText("00:00");
                progressBar.setProgress(0);
            case PAUSED:
                btnPlayPause.setVisibility(View.VISIBLE);
                btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
                break;
            case PREPARING:
                btnPlayPause.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                break;
            case PLAYING:
                loading.setVisibility(View.GONE);
                btnPlayPause.setVisibility(View.VISIBLE);
                btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);

                // Update progress bar
                int secDuration = mp.getDuration() / 1000;
                progressBar.setMax(secDuration);
                break;
            case ERROR:
                loading.setVisibility(View.GONE);
                btnPlayPause.setVisibility(View.VISIBLE);
                btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
                break;
        }
    }

    /**
     * This Thread object is never started itself; playAudio wraps it in new Thread, so its run
     * body executes on that new thread each time.
     */
    private static final Thread updateSeekBar = new Thread("updateSeekBar") {
        @Override
        public void run() {
            int totalDuration = 0;
            int currentDuration = 0;

            try {
                // The loop ends once the position in seconds reaches the total duration.
                totalDuration = mp.getDuration() / 1000;
                do {
                    if (interrupted()) break;
                    if (mp.isPlaying()) {
                        currentDuration = mp.getCurrentPosition() / 1000;
                        // setProgress is called from this worker thread, while the text update is
                        // posted to the UI thread.
                        progressBar.setProgress(currentDuration);
                        final int position = currentDuration;
                        progressBar.post(new Runnable() {
                            @Override
                            public void run() {
                                // position is in seconds
                                int hours = position >= 60 * 60 ? position / (60 * 60) : 0;
                                int minutes = hours > 0 ? (position % (60 * 60)) / 60 : position / 60;
                                int seconds = (position % 60);
                                Formatter f = new Formatter();
                                if (hours > 0) {
                                    f.format("%02d:%02d:%02d", hours, minutes, seconds);
                                } else {
                                    f.format("%02d:%02d", minutes, seconds);
                                }
                                String currentTime = f.toString();
                                // Turns an 8-character "00:mm:ss" into "mm:ss".
                                if (currentTime.length() == 8 && currentTime.startsWith("00:")) {
                                    currentTime = currentTime.substring(3);
                                }
                                tvElapsedTime.setText(currentTime);

                            }
                        });
                        // A one-second tick matches the one-second resolution of the display.
                        Thread.sleep(1000);
                    }
                } while (currentDuration < totalDuration);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
