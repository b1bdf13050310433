/*
 * Posts, refreshes and removes one ongoing notification that mirrors live audio playback, and
 * receives the broadcasts its buttons send. showNotification builds a custom RemoteViews layout
 * whose play/pause, stop and busy views are set from the State. It uses a framework builder on API
 * 24 and later and a compatibility builder below that. Every button and the content tap send a
 * broadcast whose action is the package name plus a fixed suffix, and onReceive maps those actions
 * to AudioService calls or reopens the app at the section. The fixed tag and id mean each post
 * replaces the previous one and removeNotification cancels it.
 */
package com.calvabex.audioplayer;

import android.annotation.TargetApi;
import android.app.Notification;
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

import com.calvabex.activity.MFActivity;
import com.calvabex.activity.SectionFront;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

public class LiveAudioPlayerNotificationReceiver extends BroadcastReceiver {

    /**
     * Serves as the notification id and as the request code of every PendingIntent. Because they
     * share one code, only their differing actions keep them apart, and FLAG_UPDATE_CURRENT
     * refreshes the extras of a matching one.
     */
    private static final int notificationId = 2011;
    /**
     * Evaluates to "notificationTag-2011"; notify and cancel must pass the same tag and id pair.
     */
    private static final String notificationTag="notificationTag-" + notificationId;

    /**
     * The public no-argument constructor lets the system instantiate the receiver for each
     * broadcast.
     */
    public LiveAudioPlayerNotificationReceiver(){
    }

    public static void removeNotification(Context context) {
        // A null context is only logged.
        if (context == null) {
            Utils.log("showNotification::removeNotification()::context is null");
            return;
        }
        // 	dismiss the notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(notificationTag, notificationId);
        }
    }

    public static void showNotification(Context context, LiveAudioPlayer.State state, SectionHandler.NewsSection liveAudioNewsSection) {
        if (context == null) {
            Utils.log("LiveAudioPlayerNotificationReceiver::showNotification()::context is null");
            return;
        }

        // From Android 7.0 (API 24) the framework builder path is used and this method returns, so
        // the code below runs only on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            showNotificationV24(context, state, liveAudioNewsSection);
            return;
        }

        // get a builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // Local only keeps it off bridged devices such as watches; ongoing stops the user from
        // swiping it away.
        builder.setLocalOnly(true);
        builder.setOngoing(true);

        // small icon
        builder.setSmallIcon(R.drawable.ic_stat_name);

        // large icon
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon));

        // title
        builder.setContentTitle(context.getResources().getString(R.string.appName));

        // text
        builder.setContentText(liveAudioNewsSection.mLabel);

        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(context.getString(R.string.notificationChannelAudioPlayer));
        }

        RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.notif_audio_player);
        // The busy icon starts hidden and only PREPARING shows it. A null state matches no case
        // and leaves the layout's defaults, with no click intent on play/pause.
        customView.setViewVisibility(R.id.busyIcon, View.GONE);

        if (state != null) {
            switch (state) {
                case STOPPED:
                case PAUSED:
                case ERROR: {
                    // This intent names no component, so delivery depends on a registered receiver
                    // whose filter matches the action.
                    Intent playIntent = new Intent();
                    playIntent.setAction(context.getPackageName() + ".LIVE_AUDIO_PLAY");
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.playPause, android.R.drawable.ic_media_play);
                    customView.setOnClickPendingIntent(R.id.playPause, pendingIntent);
                    break;
                }
                case PLAYING: {
                    // Play and pause share one view; here its icon and its intent switch to pause.
                    customView.setViewVisibility(R.id.playPause, View.VISIBLE);
                    customView.setViewVisibility(R.id.stopPlayback, View.VISIBLE);
                    Intent pauseIntent = new Intent();
                    pauseIntent.setAction(context.getPackageName() + ".LIVE_AUDIO_PAUSE");
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.playPause, android.R.drawable.ic_media_pause);
                    customView.setOnClickPendingIntent(R.id.playPause, pendingIntent);
                    break;
                }
                case PREPARING: {
                    // While preparing, both controls are hidden, so neither can be tapped until
                    // the next post.
                    customView.setViewVisibility(R.id.playPause, View.GONE);
                    customView.setViewVisibility(R.id.stopPlayback, View.GONE);
                    customView.setViewVisibility(R.id.busyIcon, View.VISIBLE);
                    break;
                }
            }
        }

        // Stop is wired in every state, including PREPARING where its view is hidden.
        Intent stopIntent = new Intent();
        stopIntent.setAction(context.getPackageName() + ".LIVE_AUDIO_STOP");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        customView.setOnClickPendingIntent(R.id.stopPlayback, pendingIntent);

        customView.setTextViewText(R.id.audioTitle, liveAudioNewsSection.mLabel);

        builder.setContent(customView);

        // Priority and category set ranking on the pre-channel releases this path runs on.
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setCategory(Notification.CATEGORY_PROGRESS);

        builder.setShowWhen(true);

        // content intent
        Intent i = new Intent(context, LiveAudioPlayerNotificationReceiver.class);
        // Section and state travel as Serializable extras; onReceive casts them back in the
        // OPEN_RADIO_SECTION branch.
        i.putExtra("SectionId", liveAudioNewsSection)
                .setAction(context.getPackageName() + ".OPEN_RADIO_SECTION")
                .putExtra("NotificationId", notificationId)
                .putExtra("NotificationTag", notificationTag)
                .putExtra("State", state);

        // FLAG_ONE_SHOT lets the content tap fire once. The repost in onReceive then creates a
        // fresh one, and FLAG_UPDATE_CURRENT keeps its extras current.
        builder.setContentIntent(PendingIntent.getBroadcast(context,
                notificationId, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));

        // build
        Notification notification = builder.build();

        // Set after build, so it replaces the builder's timestamp with the largest long value.
        notification.when = Long.MAX_VALUE;
        // DEFAULT_SOUND, DEFAULT_VIBRATE and DEFAULT_LIGHTS are the bits 1, 2 and 4, so masking
        // with each in turn leaves defaults at 0. For example, 7 & 1 = 1, then 1 & 2 = 0, so the
        // notification requests no default sound, vibration or lights.
        notification.defaults &= Notification.DEFAULT_SOUND;
        notification.defaults &= Notification.DEFAULT_VIBRATE;
        notification.defaults &= Notification.DEFAULT_LIGHTS;
        // Sets the ongoing flag on the built object as well, matching setOngoing.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        builder.setPublicVersion(notification);

        //	display
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Uses the same tag and id as before, so an existing notification is updated in place
            // instead of a second one appearing.
            notificationManager.notify(notificationTag, notificationId, notification);
        }
    }

    /**
     * Mirrors showNotification with the framework Notification.Builder. The context must be
     * non-null, since this public method has no null check of its own.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static void showNotificationV24(Context context, LiveAudioPlayer.State state, SectionHandler.NewsSection liveAudioNewsSection) {

        // get a builder
        Notification.Builder builder = new Notification.Builder(context);

        builder.setLocalOnly(true);

        builder.setOngoing(true);

        // small icon
        builder.setSmallIcon(R.drawable.ic_stat_name);

        // large icon
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon));

        // title
        builder.setContentTitle(context.getResources().getString(R.string.appName));

        // text
        builder.setContentText(liveAudioNewsSection.mLabel);

        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(context.getString(R.string.notificationChannelAudioPlayer));
        }

        RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.notif_audio_player);
        customView.setViewVisibility(R.id.busyIcon, View.GONE);

        if (state != null) {
            switch (state) {
                case STOPPED:
                case PAUSED:
                case ERROR: {
                    // Unlike the older path, the button intents here name this receiver
                    // explicitly, so they reach onReceive without needing an intent filter match.
                    Intent playIntent = new Intent(context, LiveAudioPlayerNotificationReceiver.class);
                    playIntent.setAction(context.getPackageName() + ".LIVE_AUDIO_PLAY");
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.playPause, android.R.drawable.ic_media_play);
                    customView.setOnClickPendingIntent(R.id.playPause, pendingIntent);
                    break;
                }
                case PLAYING: {
                    customView.setViewVisibility(R.id.playPause, View.VISIBLE);
                    customView.setViewVisibility(R.id.stopPlayback, View.VISIBLE);
                    Intent pauseIntent = new Intent(context, LiveAudioPlayerNotificationReceiver.class);
                    pauseIntent.setAction(context.getPackageName() + ".LIVE_AUDIO_PAUSE");
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.playPause, android.R.drawable.ic_media_pause);
                    customView.setOnClickPendingIntent(R.id.playPause, pendingIntent);
                    break;
                }
                case PREPARING: {
                    customView.setViewVisibility(R.id.playPause, View.GONE);
                    customView.setViewVisibility(R.id.stopPlayback, View.GONE);
                    customView.setViewVisibility(R.id.busyIcon, View.VISIBLE);
                    break;
                }
            }
        }

        Intent stopIntent = new Intent(context, LiveAudioPlayerNotificationReceiver.class);
        stopIntent.setAction(context.getPackageName() + ".LIVE_AUDIO_STOP");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        customView.setOnClickPendingIntent(R.id.stopPlayback, pendingIntent);

        customView.setTextViewText(R.id.audioTitle, liveAudioNewsSection.mLabel);

        builder.setContent(customView);

        builder.setPriority(Notification.PRIORITY_MAX);

        builder.setCategory(Notification.CATEGORY_PROGRESS);

        builder.setShowWhen(true);

        // content intent
        Intent i = new Intent(context, LiveAudioPlayerNotificationReceiver.class);
        i.putExtra("SectionId", liveAudioNewsSection)
                .setAction(context.getPackageName() + ".OPEN_RADIO_SECTION")
                .putExtra("NotificationId", notificationId)
                .putExtra("NotificationTag", notificationTag)
                .putExtra("State", state);

        builder.setContentIntent(PendingIntent.getBroadcast(context,
                notificationId, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));

        // build
        Notification notification = builder.build();

        // Same post-build changes as the older path; defaults again ends at 0.
        notification.when = Long.MAX_VALUE;
        notification.defaults &= Notification.DEFAULT_SOUND;
        notification.defaults &= Notification.DEFAULT_VIBRATE;
        notification.defaults &= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        //	display
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.notify(notificationTag, notificationId, notification);
        }
    }

    /**
     * Opens the UI at the section carried in the content intent. If no MFActivity is visible, it
     * starts SectionFront in a new task with the section id and PushNotification set; otherwise it
     * switches the running UI to that section. Any exception, such as a missing extra leaving the
     * section null, is printed and swallowed, so onReceive still reposts the notification.
     */
    private void launchAppInRadioSection(Context context, Intent intent) {
        try {
            SectionHandler.NewsSection radioNewsSection = (SectionHandler.NewsSection) intent.getSerializableExtra("SectionId");
            if (MFActivity.getVisibilityCount() == 0) {
                Intent i = new Intent(context, SectionFront.class);
                i.putExtra("SectionId", radioNewsSection.mSectionId);
                i.putExtra("PushNotification", true);

                // A receiver has no activity task, so FLAG_ACTIVITY_NEW_TASK is needed; CLEAR_TOP
                // drops activities above an existing SectionFront.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                context.startActivity(i);
            } else {
                SectionHandler.setCurrentSection(radioNewsSection);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            Utils.log("LiveAudioPlayerNotificationReceiver.onReceive()::context is null");
            return;
        }
        // The intent itself is assumed non-null; a broadcast without an action is ignored.
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        Utils.log("LiveAudioPlayerNotificationReceiver.onReceive(" + action + ")");

        // Each action is compared with the full package-prefixed string, so it must match the
        // strings built in showNotification exactly; unrecognised actions do nothing. The
        // OPEN_RADIO_SECTION branch launches the UI first and then reposts using the state and
        // section from the extras.
        if (action.equals(context.getPackageName() + ".LIVE_AUDIO_PLAY")) {
            // Play from the notification passes no section, unlike the in-app play button.
            AudioService.playAudio(context, null);
        } else if (action.equals(context.getPackageName() + ".LIVE_AUDIO_PAUSE")) {
            AudioService.pauseAudio(context);
        } else if (action.equals(context.getPackageName() + ".LIVE_AUDIO_STOP")) {
            AudioService.closeAudio(context);
        } else if (action.equals(context.getPackageName() + ".OPEN_RADIO_SECTION")) {
            // open app in audioplayer section
            launchAppInRadioSection(context, intent);
            // Reposts with the state carried by the content intent, keeping the play/pause click
            // action in place.
            showNotification(context, (LiveAudioPlayer.State) intent.getSerializableExtra("State"), (SectionHandler.NewsSection) (intent.getSerializableExtra("SectionId")));
        }
    }
}
