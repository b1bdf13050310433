/*
 * Plays a section's stream URL from a started service that keeps itself in the foreground with a
 * player notification. Callers use the static helpers, which send startService intents whose
 * action is the package name plus one of the ACTION_ constants. onStartCommand then resumes the
 * same paused section, plays a new section, or strips the prefix and dispatches play, pause,
 * update, close or open-section. MediaPlayer callbacks and the audio-focus listener change
 * playerState. Each such change goes through updateNotification, which pushes the state to
 * LiveAudioPlayer and sends ACTION_UPDATE back to this service so the foreground notification is
 * rebuilt. The notification's buttons target this service with the same actions.
 */
package com.calvabex.audioplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.calvabex.activity.MFActivity;
import com.calvabex.activity.SectionFront;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.io.IOException;

public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Fixed id passed to startForeground. The tag is only placed as an extra on the content
     * intent.
     */
    private static final int NOTIFICATION_ID = 2011;
    private static final String NOTIFICATION_TAG = "NOTIFICATION_TAG-" + NOTIFICATION_ID;

    /**
     * Suffixes appended to the package name to form intent actions. onStartCommand strips the
     * package name before matching them.
     */
    public static final String ACTION_PLAY = "ACTION_PLAY";
    public static final String ACTION_PAUSE = "ACTION_PAUSE";
    public static final String ACTION_CLOSE = "ACTION_CLOSE";
    public static final String ACTION_UPDATE = "ACTION_UPDATE";
    public static final String ACTION_OPEN_RADIO_SECTION = "ACTION_OPEN_RADIO_SECTION";

    /**
     * Created lazily in getAudioFocus and cleared in abandonAudioFocus. It is non-null from the
     * first focus request until focus is abandoned.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener;

    /**
     * Without a connection this only shows a toast and sends no intent. The section travels as a
     * serializable extra under AUDIO_SECTION, which sends onStartCommand down its section path
     * rather than the ACTION_PLAY dispatch.
     */
    public static void playAudio(Context context, SectionHandler.NewsSection section) {
        if(isNetworkConnected(context)) {
            Intent intent = new Intent(context, AudioService.class);
            intent.setAction(context.getPackageName() + ACTION_PLAY);
            intent.putExtra("AUDIO_SECTION", section);
            context.startService(intent);
        }
    }

    public static void pauseAudio(Context context) {
        Intent intent = new Intent(context, AudioService.class);
        intent.setAction(context.getPackageName() + ACTION_PAUSE);
        context.startService(intent);
    }

    public static void closeAudio(Context context) {
        Intent intent = new Intent(context, AudioService.class);
        intent.setAction(context.getPackageName() + ACTION_CLOSE);
        context.startService(intent);
    }

    /**
     * The boolean extra decides whether onStartCommand re-posts the foreground notification. The
     * state is pushed to LiveAudioPlayer either way.
     */
    public static void updateButtonState(Context context, boolean updateNotification) {
        Intent intent = new Intent(context, AudioService.class);
        intent.setAction(context.getPackageName() + ACTION_UPDATE);
        intent.putExtra("updateNotification", updateNotification);
        context.startService(intent);
    }

    /**
     * Returns the helper's answer and, when offline, shows the no-connection toast as a side
     * effect. Each offline call from play, resume or playAudio therefore produces a toast.
     */
    private static boolean isNetworkConnected(Context context) {
        if(NetworkHelper.isNetworkConnected(context, false)) {
            return true;
        } else {
            showToast(context, context.getString(R.string.err_no_connection));
            return false;
        }
    }

    /**
     * Posting to the main looper lets callers on any thread, such as a focus listener, show the
     * toast, since a Toast needs a looper thread.
     */
    private static void showToast(final Context context, final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returned from onBind so a client in the same process can reach this service instance
     * directly.
     */
    public class AudioBinder extends Binder {
        AudioService getService() {
            return AudioService.this;
        }
    }

    /**
     * Releases the player and publishes UNINITIALIZED to LiveAudioPlayer. An IllegalStateException
     * from stopping the player is logged so that super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {
            destroyPlayer();
            LiveAudioPlayer.updateButtonState(playerState);
        } catch(IllegalStateException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        //create the service
        super.onCreate();
        //create player
        player = new MediaPlayer();

        initPlayer();
    }

    /**
     * Resets the player to its idle state so a new data source can be set, which is why play calls
     * this before setDataSource. The partial wake lock keeps the CPU running during playback with
     * the screen off. The service itself receives the prepared, completion and error callbacks.
     * Any exception is only logged.
     */
    private void initPlayer() {

        try {
            playerState = LiveAudioPlayer.State.UNINITIALIZED;

            player.reset();
            player.setWakeMode(getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);

            player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles three cases in order: the same section while paused resumes, any other section extra
     * starts playback, and with no section the action is matched. Example: playAudio for section 5
     * while section 5 is paused resumes it. While section 5 is playing, the same call restarts
     * preparation of its URL from the beginning.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The player is null after ACTION_CLOSE or onUnbind has destroyed it, so a later start
        // command rebuilds it here.
        if(player == null) {
            //create player
            player = new MediaPlayer();
            initPlayer();
        }

        String action = null;
        SectionHandler.NewsSection newAudioSection = null;
        boolean startResumed = false;

        if (intent != null) {
            action = intent.getAction();
            newAudioSection = (SectionHandler.NewsSection)intent.getSerializableExtra("AUDIO_SECTION");

            // Sections match by mSectionId only. A match in any state other than PAUSED falls
            // through and replays the section.
            if(newAudioSection != null && audioSection != null && newAudioSection.mSectionId == audioSection.mSectionId) {
                if(playerState == LiveAudioPlayer.State.PAUSED) {
                    resume();
                    startResumed = true;

                    //Show fore-ground (ongoing) notification.
                    startForeground(NOTIFICATION_ID, createNotification());
                }
            }
        }

        if(!startResumed) {

            if(newAudioSection != null) {
                audioSection = newAudioSection;
                // play sets PREPARING, so the notification shown next displays the busy icon.
                // onPrepared later switches the state to PLAYING.
                play();
                LiveAudioPlayer.updateButtonState(playerState);

                //Show fore-ground (ongoing) notification.
                startForeground(NOTIFICATION_ID, createNotification());
            }
            else if (action != null) {
                // Removes the package-name prefix, so the package name followed by ACTION_PAUSE
                // becomes ACTION_PAUSE. replace drops every occurrence of the package name.
                action = action.replace(getPackageName(), "");

                // Unrecognized actions leave task at -1, which matches no case below, so nothing
                // happens.
                int task = -1;
                switch (action) {
                    case ACTION_PLAY:
                        task = 0;
                        break;
                    case ACTION_PAUSE:
                        task = 1;
                        break;
                    case ACTION_UPDATE:
                        task = 2;
                        break;
                    case ACTION_CLOSE:
                        task = 3;
                        break;
                    case ACTION_OPEN_RADIO_SECTION:
                        task = 4;
                        break;
                }

                switch (task) {
                    // Reached from the notification's play button, which sends ACTION_PLAY without
                    // a section extra. resume then triggers an update that refreshes this
                    // foreground notification with the new state.
                    case 0:
                        //Show fore-ground (ongoing) notification.
                        startForeground(NOTIFICATION_ID, createNotification());

                        resume();
                        break;
                    case 1:
                        //Show fore-ground (ongoing) notification.
                        startForeground(NOTIFICATION_ID, createNotification());

                        pause();
                        break;
                    case 2: {
                        // intent is non-null here, because action can only have been set from it.
                        boolean updateNotification = intent.getBooleanExtra("updateNotification", false);
                        if(updateNotification) {
                            startForeground(NOTIFICATION_ID, createNotification());
                        }

                        LiveAudioPlayer.updateButtonState(playerState);
                        break;
                    }
                    // Tears down the player and stops the service. onDestroy then finds player
                    // null, so its own destroyPlayer call does nothing more.
                    case 3: {
                        try {
                            destroyPlayer();
                            LiveAudioPlayer.updateButtonState(playerState);
                            stopSelf();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }

                        break;
                    }
                    // Sent by the notification's content intent. Its extras are not read; the
                    // current audioSection field is used instead.
                    case 4:
                        launchAppInRadioSection(this);
                        break;
                }
            }
        }

        // Service's default return value asks the system to restart the service after it is
        // killed, delivering a null intent, which the checks above tolerate.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return audioBind;
    }

    private MediaPlayer player = null;
    /**
     * Section currently loaded. It is replaced only when a start command carries a section extra.
     */
    private SectionHandler.NewsSection audioSection = null;

    /**
     * Set by pause and cleared by play and resume. The focus listener reads it to decide whether
     * regaining focus should resume playback.
     */
    private boolean isPausedByUser = false;
    /**
     * The service's own view of the player lifecycle. It is mirrored to LiveAudioPlayer and used
     * to choose the notification's buttons.
     */
    private LiveAudioPlayer.State playerState = LiveAudioPlayer.State.UNINITIALIZED;

    /**
     * Stops only if playing, then releases and nulls the player. Every later method that checks
     * player for null becomes a no-op until onStartCommand recreates it. Focus is abandoned so the
     * focus listener no longer calls pause or resume. Callers catch IllegalStateException from
     * here.
     */
    private void destroyPlayer() {
        if(player != null) {
            if (player.isPlaying()) player.stop();
            player.release();
            player = null;
            playerState = LiveAudioPlayer.State.UNINITIALIZED;

            abandonAudioFocus();
        }
    }

    /**
     * Releasing the player when the last client unbinds also ends playback started through
     * startService. Returning false means onRebind is not called for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        destroyPlayer();
        return false;
    }

    /**
     * Called after prepareAsync finishes. The null check skips starting when the player has
     * already been destroyed.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if(player != null) {
            player.start();
            playerState = LiveAudioPlayer.State.PLAYING;
            updateNotification();
        }
    }

    /**
     * Marks STOPPED, then sends ACTION_CLOSE to this service, which releases the player and stops
     * the service.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        playerState = LiveAudioPlayer.State.STOPPED;
        updateNotification();
        closeAudio(this);
    }

    /**
     * Returning false tells MediaPlayer the error was not handled, so it then calls onCompletion.
     * That turns ERROR into STOPPED and closes the service.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playerState = LiveAudioPlayer.State.ERROR;
        updateNotification();
        return false;
    }

    private final IBinder audioBind = new AudioBinder();

    /**
     * Does nothing when offline, with no section, or with no player. Audio focus is requested
     * before preparation starts, and the state stays PREPARING until onPrepared fires.
     */
    public void play() {
        if(isNetworkConnected(this)) {

            if (audioSection != null) {

                if (player != null) {

                    try {
                        initPlayer();

                        // An IOException here is logged and reported as an error, and
                        // preparation is skipped.
                        player.setDataSource(audioSection.mUrl);
                    } catch (IOException e) {
                        e.printStackTrace();
                        playerState = LiveAudioPlayer.State.ERROR;
                        updateNotification();
                        return;
                    }

                    // A fresh play clears any earlier user pause, so the focus listener may resume
                    // it later.
                    isPausedByUser = false;
                    getAudioFocus();
                    player.prepareAsync();
                    playerState = LiveAudioPlayer.State.PREPARING;
                    updateNotification();
                }
            }
        }
    }

    /**
     * Only acts while playing. A pause during PREPARING leaves the state unchanged, and onPrepared
     * still starts playback.
     */
    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
            isPausedByUser = true;
            playerState = LiveAudioPlayer.State.PAUSED;
            updateNotification();
        }
    }

    /**
     * Restarts from the paused position. It is skipped when offline or when the player is already
     * playing.
     */
    public void resume() {
        if(isNetworkConnected(this)) {
            if (player != null && !player.isPlaying()) {
                player.start();
                isPausedByUser = false;
                playerState = LiveAudioPlayer.State.PLAYING;
                updateNotification();
            }
        }
    }

    /**
     * Exceptions from LiveAudioPlayer are only logged so the notification update still goes out.
     * The notification is not rebuilt here. Instead an ACTION_UPDATE start command is queued, and
     * onStartCommand calls startForeground with a freshly built notification.
     */
    private void updateNotification() {
        try {
            LiveAudioPlayer.updateButtonState(playerState);
        } catch(Exception e) {
            e.printStackTrace();
        }

        updateButtonState(this, true);
    }

    /**
     * Requests lasting music-stream focus through the application context. The result is only
     * logged, and play prepares the stream whether or not focus was granted.
     */
    private void getAudioFocus() {
        if(afChangeListener == null) {
            afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        Utils.log("getAudioFocus()", "loss transient");
                        // pause sets isPausedByUser to true, so the previous value is saved and
                        // restored. This lets the AUDIOFOCUS_GAIN branch resume after a transient
                        // loss.
                        boolean wasPausedByUser = isPausedByUser;
                        pause();
                        isPausedByUser = wasPausedByUser;
                        LiveAudioPlayer.updateButtonState(playerState);
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        Utils.log("getAudioFocus()", "gain");
                        // Only resumes if the user did not pause. A transient focus-loss pause
                        // leaves isPausedByUser as it was, so it does not block this.
                        if (isPausedByUser == false) {
                            resume();
                            LiveAudioPlayer.updateButtonState(playerState);
                        }
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        // A permanent loss counts as a user pause, because pause leaves
                        // isPausedByUser true. Focus is then abandoned, so this listener gets no
                        // later callback that could resume playback.
                        pause();
                        LiveAudioPlayer.updateButtonState(playerState);
                        abandonAudioFocus();
                        Utils.log("getAudioFocus()", "lost");
                    }
                }
            };
        }

        AudioManager audioManager = (AudioManager)MFApp.getMFAppContext().getSystemService(Context.AUDIO_SERVICE);
        if(audioManager != null) {
            int result = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            Utils.log("requestAudioFocus() result: " + result);
        }
    }

    /**
     * Nulling the listener makes the next getAudioFocus create a new one. Calling this when focus
     * was never requested does nothing.
     */
    private void abandonAudioFocus() {
        if(afChangeListener != null) {
            AudioManager audioManager = (AudioManager) MFApp.getMFAppContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.abandonAudioFocus(afChangeListener);
            }

            afChangeListener = null;
        }
    }

    /**
     * Builds the foreground notification but does not post it; startForeground posts it. Every
     * button targets this service through PendingIntent.getService with request code 0 and no
     * flags. The buttons stay distinct because their actions differ, and an existing match is
     * reused unchanged, including its extras.
     */
    private Notification createNotification() {
        Utils.log("createNotification()");

        Notification.Builder builder = new Notification.Builder(this);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            builder.setGroup(getPackageName());
        }
        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.ic_stat_name);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
        builder.setLargeIcon(bitmap);
        builder.setContentTitle(getResources().getString(R.string.appName));
        // An empty text is used until a section has been set.
        builder.setContentText(audioSection == null ? "" : audioSection.mLabel);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(getString(R.string.notificationChannelAudioPlayer));
        }

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notif_audio_player);
        remoteViews.setViewVisibility(R.id.busyIcon, View.GONE);

        if(playerState != null) {

            Utils.log("createNotification(): " + playerState);
            Intent intent = new Intent(this, AudioService.class);
            PendingIntent pendingIntent = null;

            // STOPPED, PAUSED and ERROR offer play, PLAYING offers pause, and PREPARING hides both
            // buttons behind the busy icon. UNINITIALIZED matches no case, so playPause keeps the
            // layout's default look and gets no click target.
            switch (playerState) {
                case STOPPED:
                case PAUSED:
                case ERROR: {
                    intent.setAction(getPackageName() + ACTION_PLAY);
                    pendingIntent = PendingIntent.getService(this, 0, intent, 0);
                    remoteViews.setImageViewResource(R.id.playPause, android.R.drawable.ic_media_play);
                    remoteViews.setOnClickPendingIntent(R.id.playPause, pendingIntent);
                    break;
                }
                case PLAYING: {
                    remoteViews.setViewVisibility(R.id.playPause, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.stopPlayback, View.VISIBLE);

                    intent.setAction(getPackageName() + ACTION_PAUSE);
                    pendingIntent = PendingIntent.getService(this, 0, intent, 0);
                    remoteViews.setImageViewResource(R.id.playPause, android.R.drawable.ic_media_pause);
                    remoteViews.setOnClickPendingIntent(R.id.playPause, pendingIntent);
                    break;
                }
                case PREPARING: {
                    remoteViews.setViewVisibility(R.id.playPause, View.GONE);
                    remoteViews.setViewVisibility(R.id.stopPlayback, View.GONE);
                    remoteViews.setViewVisibility(R.id.busyIcon, View.VISIBLE);
                    break;
                }
            }
        }

        // The stop button always sends ACTION_CLOSE, whatever the state.
        Intent intent = new Intent(this, AudioService.class);
        intent.setAction(getPackageName() + ACTION_CLOSE);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.stopPlayback, pendingIntent);

        remoteViews.setTextViewText(R.id.audioTitle, audioSection == null ? "" : audioSection.mLabel);

        builder.setContent(remoteViews);
        builder.setPriority(Notification.PRIORITY_MAX);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(Notification.CATEGORY_PROGRESS);
        }

        builder.setShowWhen(true);


        // The content intent uses its own action, so tapping the notification body reaches
        // launchAppInRadioSection. It carries no AUDIO_SECTION extra, so onStartCommand does not
        // treat it as a play request.
        Intent sectionIntent = new Intent(this, AudioService.class);
        sectionIntent.putExtra("SectionId", audioSection).setAction(getPackageName() + ACTION_OPEN_RADIO_SECTION)
                .putExtra("NotificationId", NOTIFICATION_ID).putExtra("NotificationTag", NOTIFICATION_TAG);
        PendingIntent contentIntent = PendingIntent.getService(this, 0, sectionIntent, 0);
        builder.setContentIntent(contentIntent);

        Notification notification = builder.build();
        // Same adjustments after build: the largest timestamp, defaults cleared by AND-ing three
        // different bits, and the ongoing flag set.
        notification.when = Long.MAX_VALUE;
        notification.defaults &= Notification.DEFAULT_SOUND;
        notification.defaults &= Notification.DEFAULT_VIBRATE;
        notification.defaults &= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    /**
     * When MFActivity.getVisibilityCount returns 0, this opens SectionFront for the current
     * section. Otherwise it only sets the current section through SectionHandler. In the first
     * branch a null audioSection throws at mSectionId, and the exception is caught and logged.
     */
    private void launchAppInRadioSection(Context context) {
        try {
            if (MFActivity.getVisibilityCount() == 0) {
                Intent intent = new Intent(context, SectionFront.class);
                intent.putExtra("SectionId", audioSection.mSectionId);
                intent.putExtra("PushNotification", true);
                // NEW_TASK is required to start an activity from a service context. CLEAR_TOP
                // removes any activities above an existing SectionFront in that task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                SectionHandler.setCurrentSection(audioSection);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
