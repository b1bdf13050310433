/*
 * Builds and removes the ongoing audio-player notification, and turns its button presses back into
 * player calls. showNotification reads AudioPlayer's state and title, inflates the
 * notif_audio_player layout, and wires the play/pause and stop buttons to broadcasts. The actions
 * of those broadcasts are the package name plus AUDIO_PLAY, AUDIO_PAUSE or AUDIO_STOP. onReceive
 * matches the same strings and calls resumePlaying, pauseReading or stopPlaying on AudioPlayer.
 * The notification is always posted and cancelled under one fixed tag and id pair, so each show
 * replaces the previous one. On Android O and later the channel named by
 * notificationChannelAudioPlayer has to exist, so createNotificationChannel needs to run before
 * the first show.
 */
package com.calvabex.audioplayer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.Utils;

public class AudioPlayerNotificationReceiver extends BroadcastReceiver {

    /**
     * Tag and id together identify the notification, so notify and cancel must pass the same pair.
     * The id also serves as the request code for every PendingIntent built here.
     */
    private static final String notificationTag = "notificationTag-2010";
    private static final int notificationId = 2010;

    /**
     * Does nothing below API 26, which has no channels. The channel id and its visible name are
     * both the string resource, and sound, lights and vibration are switched off so updates stay
     * silent. The importance given to the constructor is replaced by the later setImportance call,
     * so the channel is registered with low importance.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Utils.logPush("AudioPlayerNotificationReceiver.createNotificationChannel()");

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String channelId = context.getString(R.string.notificationChannelAudioPlayer);
            NotificationChannel mChannel = new NotificationChannel(channelId, channelId,
                    NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription("Channel: " + channelId);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setSound(null, null);
            mChannel.setImportance(NotificationManager.IMPORTANCE_LOW);

            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Actions are compared with the package name prefixed, matching the strings the notification
     * builders set. Any other action is ignored. getAction is used without a null check, so each
     * delivered intent is expected to carry an action.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if(context == null) {
            Utils.log("AudioPlayerNotificationReceiver.onReceive()::context is null");
            return;
        }

        String action = intent.getAction();

        Utils.log("AudioPlayerNotificationReceiver.onReceive(" + action + ")");

        if (action.equals(context.getPackageName() + ".AUDIO_PLAY")) {

            AudioPlayer.resumePlaying();

        } else if (action.equals(context.getPackageName() + ".AUDIO_PAUSE")) {

            AudioPlayer.pauseReading();

        } else if (action.equals(context.getPackageName() + ".AUDIO_STOP")) {

            AudioPlayer.stopPlaying();
        }
    }

    /**
     * Cancels by the same tag and id used when posting. A null context is logged and ignored, and
     * cancelling while nothing is shown has no effect.
     */
    public static void removeNotification(Context context) {

        if (context == null) {
            Utils.log("showNotification::removeNotification()::context is null");
            return;
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationTag, notificationId);
    }

    /**
     * From API 24 on, the work is delegated to showNotificationV24. Below that, NotificationCompat
     * builds the same layout and button wiring.
     */
    public static void showNotification(Context context) {
        if (context == null) {
            Utils.log("AudioPlayerNotificationReceiver::showNotification()::context is null");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            showNotificationV24(context);
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setLocalOnly(true);
        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.ic_stat_name);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon));
        builder.setContentTitle(context.getResources().getString(R.string.appName));
        builder.setContentText(AudioPlayer.getAudioTitle()
        );
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        // The channel id only matters from API 26 on, and that channel must already have been
        // created by createNotificationChannel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(context.getString(R.string.notificationChannelAudioPlayer));
        }

        // A fresh RemoteViews is inflated on every call, so visibility changes made for an earlier
        // state are not carried over. The busy indicator starts hidden, and only PREPARING shows
        // it.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notif_audio_player);
        remoteViews.setViewVisibility(R.id.busyIcon, View.GONE);

        // This intent names no component, so the broadcast is resolved by its action alone.
        Intent serviceIntent = new Intent();
        PendingIntent pendingIntent;
        // Stopped, paused and error states offer play, and playing offers pause. Preparing hides
        // the action buttons and shows the busy icon, leaving playPause without a click target.
        switch (AudioPlayer.getState()) {
            case STOPPED:
            case PAUSED:
            case ERROR: {
                serviceIntent.setAction(context.getPackageName() + ".AUDIO_PLAY");
                // All PendingIntents here share request code notificationId. They remain separate
                // because their actions differ, and FLAG_UPDATE_CURRENT makes a match reuse the
                // existing one with this intent's contents.
                pendingIntent = PendingIntent.getBroadcast(context, notificationId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setImageViewResource(R.id.playPause, android.R.drawable.ic_media_play);
                remoteViews.setOnClickPendingIntent(R.id.playPause, pendingIntent);
                break;
            }
            case PLAYING: {
                remoteViews.setViewVisibility(R.id.action_buttons, View.VISIBLE);
                serviceIntent.setAction(context.getPackageName() + ".AUDIO_PAUSE");
                pendingIntent = PendingIntent.getBroadcast(context, notificationId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setImageViewResource(R.id.playPause, android.R.drawable.ic_media_pause);
                remoteViews.setOnClickPendingIntent(R.id.playPause, pendingIntent);
                break;
            }
            case PREPARING: {
                remoteViews.setViewVisibility(R.id.action_buttons, View.GONE);
                remoteViews.setViewVisibility(R.id.busyIcon, View.VISIBLE);
                break;
            }
        }

        // A new Intent is needed because the switch may already have set the play or pause action
        // on the previous one. The stop button is wired in every state, including PREPARING.
        serviceIntent = new Intent();
        serviceIntent.setAction(context.getPackageName() + ".AUDIO_STOP");
        pendingIntent = PendingIntent.getBroadcast(context, notificationId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.stopPlayback, pendingIntent);

        remoteViews.setTextViewText(R.id.audioTitle, AudioPlayer.getAudioTitle());

        builder.setContent(remoteViews);
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setCategory(Notification.CATEGORY_PROGRESS);
        builder.setShowWhen(true);

        Notification notification = builder.build();
        // Applied after build so it overrides the timestamp the builder set, using the largest
        // long value.
        notification.when = Long.MAX_VALUE;
        // AND-ing with three different single-bit flags clears every default. With DEFAULT_SOUND
        // 1, DEFAULT_VIBRATE 2 and DEFAULT_LIGHTS 4, defaults of 7 becomes 1, then 0, then stays
        // 0, so no default sound, vibration or lights apply.
        notification.defaults &= Notification.DEFAULT_SOUND;
        notification.defaults &= Notification.DEFAULT_VIBRATE;
        notification.defaults &= Notification.DEFAULT_LIGHTS;
        // Marks it as an ongoing event so the user cannot clear it. This matches the setOngoing
        // call above.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the same tag and id replaces a previously shown player notification
        // instead of adding a second one.
        notificationManager.notify(notificationTag, notificationId, notification);
    }

    /**
     * Uses the same layout and state mapping as the pre-24 path, but builds with the platform
     * Notification.Builder. Its intents are addressed explicitly to this receiver class, so each
     * button broadcast reaches onReceive directly. The null check repeats the caller's because
     * this method is public and can be called on its own.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static void showNotificationV24(Context context) {

        if(context == null) {
            Utils.log("AudioPlayerNotificationReceiver::showNotification()::context is null");
            return;
        }

        Notification notification = null;

        Notification.Builder builder2 = new Notification.Builder(context);
        builder2.setLocalOnly(true);
        builder2.setOngoing(true);
        builder2.setSmallIcon(R.drawable.ic_stat_name);
        builder2.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon));
        builder2.setContentTitle(context.getResources().getString(R.string.appName));
        builder2.setContentText(AudioPlayer.getAudioTitle());
        builder2.setVisibility(Notification.VISIBILITY_PUBLIC);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder2.setChannelId(context.getString(R.string.notificationChannelAudioPlayer));
        }

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notif_audio_player);
        remoteViews.setViewVisibility(R.id.busyIcon, View.GONE);

        // Naming this class as the component makes the broadcast explicit. Only the action is
        // changed per state below.
        Intent serviceIntent = new Intent(context, AudioPlayerNotificationReceiver.class);

        PendingIntent pendingIntent;
        switch (AudioPlayer.getState()) {
            case STOPPED:
            case PAUSED:
            case ERROR: {
                serviceIntent.setAction(context.getPackageName() + ".AUDIO_PLAY");
                pendingIntent = PendingIntent.getBroadcast(context, notificationId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setImageViewResource(R.id.playPause, android.R.drawable.ic_media_play);
                remoteViews.setOnClickPendingIntent(R.id.playPause, pendingIntent);
                break;
            }
            case PLAYING: {
                remoteViews.setViewVisibility(R.id.action_buttons, View.VISIBLE);
                serviceIntent.setAction(context.getPackageName() + ".AUDIO_PAUSE");
                pendingIntent = PendingIntent.getBroadcast(context, notificationId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setImageViewResource(R.id.playPause, android.R.drawable.ic_media_pause);
                remoteViews.setOnClickPendingIntent(R.id.playPause, pendingIntent);
                break;
            }
            case PREPARING: {
                remoteViews.setViewVisibility(R.id.action_buttons, View.GONE);
                remoteViews.setViewVisibility(R.id.busyIcon, View.VISIBLE);
                break;
            }
        }

        // Re-created with the component set again, because the earlier instance may already carry
        // the play or pause action.
        serviceIntent = new Intent(context, AudioPlayerNotificationReceiver.class);
        serviceIntent.setAction(context.getPackageName() + ".AUDIO_STOP");
        pendingIntent = PendingIntent.getBroadcast(context, notificationId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.stopPlayback, pendingIntent);

        remoteViews.setTextViewText(R.id.audioTitle, AudioPlayer.getAudioTitle());

        builder2.setContent(remoteViews);
        builder2.setPriority(Notification.PRIORITY_MAX);
        builder2.setCategory(Notification.CATEGORY_PROGRESS);
        builder2.setShowWhen(true);

        notification = builder2.build();
        // Same post-build adjustments as the pre-24 path: the largest timestamp, all defaults
        // cleared, and the ongoing flag set.
        notification.when = Long.MAX_VALUE;
        notification.defaults &= Notification.DEFAULT_SOUND;
        notification.defaults &= Notification.DEFAULT_VIBRATE;
        notification.defaults &= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationTag, notificationId, notification);
    }
}
