/*
 * Turns an incoming push payload, either a legacy Bundle or a Firebase RemoteMessage, into a
 * PushData record and posts a system notification from it. readPushData fills PushData and logs
 * the receipt to two analytics calls; sendNotification then drops a null record or an empty
 * message and hands the rest to one of the renderers. Each renderer builds the notification
 * content and may fetch an image synchronously. It then attaches a broadcast PendingIntent to
 * WhizNotificationReceiver that carries the story URL, section, type, ids and "opened" analytics
 * URL. It posts the notification under a random UUID tag plus an int id cut down from the sent
 * time.
 */
package com.calvabex.pushnotification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import com.google.firebase.messaging.RemoteMessage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.ua.WhizNotificationReceiver;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.UUID;

public class PushMessageHandler {
    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * Serializable record passed from the parsers to the renderers. Unset fields keep Java
     * defaults: mutable is false, sectionId is 0 and the strings are null. pushType starts as
     * SIMPLE and changes only when a story URL or a known deep-link authority is found. A
     * non-empty thumbnailUrl is what makes the renderers treat a push as video.
     */
    public static class PushData implements Serializable {
        boolean mutable;
        String category;
        String sound;
        String whizMediaUrl;
        String thumbnailUrl;
        String storyUrl;
        /**
         * Sent time in epoch milliseconds. The renderers derive the notification id from it and
         * treat 0 as "use the current time".
         */
        long timestamp;
        int sectionId;
        String msgId;
        PushType pushType = PushType.SIMPLE;
        String title;
        String message;
        String analyticsUrl_Received;
        String analyticsUrl_Opened;

        public enum PushType {
            SIMPLE, ARTICLE, SECTION, VIDEO, WEBKIT
        }
    }

    /**
     * Compares the stored push setting with the pushDisabled integer resource. Any stored value
     * other than that resource counts as enabled.
     */
    public static boolean isPushEnabled() {
        ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(MFApp.getMFAppContext());
        int settings = prefs.getWhizPushEnabled();
        int disabledValue = MFApp.getMFAppContext().getResources().getInteger(R.integer.pushDisabled);

        return (disabledValue != settings);
    }

    /**
     * Parses the Bundle form of a payload. The whole parse sits in a try, so any failure returns
     * null, which sendNotification ignores. Failures include a non-numeric mutable-content or
     * section id, or a deep link with no authority. Unlike the RemoteMessage overload, it reads no
     * title or analytics URLs and takes the body from the literal "message" key.
     */
    public static PushData readPushData(Bundle remoteMessage) {
        Utils.logPush("PushMessageHandler.readPushData()");
        try {
            Analytics.logEvent("Notification", "Received", remoteMessage.getString("google.message_id"));
            WhizGoogleAnalytics.logEvent("Notification", "Received", remoteMessage.getString("google.message_id"));
            PushData data = new PushData();

            // A value above zero means mutable: "1" gives true and "0" gives false. A non-numeric
            // value such as "yes" throws and ends the parse with null.
            String isMutable = remoteMessage.getString("mutable-content");
            if (!TextUtils.isEmpty(isMutable)) {
                data.mutable = (Integer.parseInt(isMutable) > 0);
            }

            // A missing key gives 0, which the renderers replace with the current time.
            data.timestamp = remoteMessage.getLong("google.sent_time");

            data.whizMediaUrl = remoteMessage.getString("whizMedia");

            // A deep link takes precedence over whizurl. A bare whizurl makes the push an ARTICLE
            // in section 0.
            String appDeepLink = remoteMessage.getString("whizAppDeepLink");
            if (TextUtils.isEmpty(appDeepLink)) {
                data.storyUrl = remoteMessage.getString("whizurl");
                if (!TextUtils.isEmpty(data.storyUrl)) {
                    data.pushType = PushData.PushType.ARTICLE;
                    data.sectionId = 0;
                }
            } else {
                // The link's authority picks the type. An authority of section with query id=12
                // gives SECTION, sectionId 12 and a null storyUrl, since there is no url
                // parameter. An authority of content with url and sectionId=5 gives ARTICLE in
                // section 5. video sets VIDEO and leaves the section at 0. Any other authority
                // keeps SIMPLE but still takes the url parameter.
                Uri deepLinkUri = Uri.parse(appDeepLink);
                // getAuthority returns null for a link without an authority, and the
                // equalsIgnoreCase below then throws.
                String path = deepLinkUri.getAuthority();
                data.storyUrl = deepLinkUri.getQueryParameter("url");
                String sectionIdString = null;
                if (path.equalsIgnoreCase("content")) {
                    data.pushType = PushData.PushType.ARTICLE;
                    sectionIdString = deepLinkUri.getQueryParameter("sectionId");
                } else if (path.equalsIgnoreCase("section")) {
                    data.pushType = PushData.PushType.SECTION;
                    sectionIdString = deepLinkUri.getQueryParameter("id");
                } else if (path.equalsIgnoreCase("video")) {
                    data.pushType = PushData.PushType.VIDEO;
                }
                if (!TextUtils.isEmpty(sectionIdString)) {
                    data.sectionId = Integer.parseInt(sectionIdString);
                }
            }

            data.category = remoteMessage.getString("category");

            data.sound = remoteMessage.getString("sound");

            data.msgId = remoteMessage.getString("google.message_id");

            data.message = remoteMessage.getString("message");

            logPushData(data);

            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses the Firebase form. There is no try here, so a bad number or a link without an
     * authority throws to the caller instead of returning null. Besides the shared fields, it
     * reads the title and both analytics URLs, then reports the received URL once the record is
     * complete.
     */
    public static PushData readPushData(RemoteMessage remoteMessage) {
        Utils.logPush("PushMessageHandler.readPushData()");
        Analytics.logEvent("Notification", "Received", remoteMessage.getMessageId());
        WhizGoogleAnalytics.logEvent("Notification", "Received", remoteMessage.getMessageId());
        PushData data = new PushData();

        // Same rule as the Bundle overload: "1" is mutable and "0" is not, but here a non-numeric
        // value throws out of the method.
        String isMutable = remoteMessage.getData().get("mutable-content");
        if (!TextUtils.isEmpty(isMutable)) {
            data.mutable = (Integer.parseInt(isMutable) > 0);
        }

        data.whizMediaUrl = remoteMessage.getData().get("whizMedia");

        // The deep-link decoding matches the Bundle overload, including ARTICLE in section 0 for a
        // bare whizurl.
        String appDeepLink = remoteMessage.getData().get("whizAppDeepLink");
        if (TextUtils.isEmpty(appDeepLink)) {
            data.storyUrl = remoteMessage.getData().get("whizurl");
            if (!TextUtils.isEmpty(data.storyUrl)) {
                data.pushType = PushData.PushType.ARTICLE;
                data.sectionId = 0;
            }
        } else {
            Uri deepLinkUri = Uri.parse(appDeepLink);
            String path = deepLinkUri.getAuthority();
            data.storyUrl = deepLinkUri.getQueryParameter("url");
            String sectionIdString = null;
            if (path.equalsIgnoreCase("content")) {
                data.pushType = PushData.PushType.ARTICLE;
                sectionIdString = deepLinkUri.getQueryParameter("sectionId");
            } else if (path.equalsIgnoreCase("section")) {
                data.pushType = PushData.PushType.SECTION;
                sectionIdString = deepLinkUri.getQueryParameter("id");
            } else if (path.equalsIgnoreCase("video")) {
                data.pushType = PushData.PushType.VIDEO;
            }
            if (!TextUtils.isEmpty(sectionIdString)) {
                data.sectionId = Integer.parseInt(sectionIdString);
            }
        }

        data.msgId = remoteMessage.getMessageId();

        data.sound = remoteMessage.getData().get("sound");
        // An empty sound becomes "default" only when Utils.shallUseUA says so. Otherwise it stays
        // null or empty, which the renderers treat as no sound or the DND channel.
        if (TextUtils.isEmpty(data.sound)) {
            if (Utils.shallUseUA(MFApp.getMFAppContext()))
                data.sound = "default";
        }

        data.title = remoteMessage.getData().get("title");

        // The payload key for the body comes from a string resource, so it can differ between
        // builds of the app.
        data.message = remoteMessage.getData().get(MFApp.getMFAppContext().getResources().getString(R.string.pushMessageTagName));

        data.analyticsUrl_Received = remoteMessage.getData().get("receivedUrl");
        data.analyticsUrl_Opened = remoteMessage.getData().get("openedUrl");

        data.category = remoteMessage.getData().get("category");

        data.timestamp = remoteMessage.getSentTime();

        logPushData(data);

        // Runs after logPushData, so the received report is sent only for a fully parsed record.
        PushAnalyticsWhiz.logPushAnalytics(data.analyticsUrl_Received);

        return data;
    }

    /**
     * Logs each parsed field through Utils.logPush; title and the analytics URLs are not logged.
     * The catch keeps a logging failure from breaking the parse that called it.
     */
    private static void logPushData(PushData data)
    {
        try {
            Utils.logPush("PushMessageHandler.logPushData - mutable = " + data.mutable);
            Utils.logPush("PushMessageHandler.logPushData - timestamp = " + data.timestamp);
            Utils.logPush("PushMessageHandler.logPushData - whizMediaUrl = " + data.whizMediaUrl);
            Utils.logPush("PushMessageHandler.logPushData - thumbnailUrl = " + data.thumbnailUrl);
            Utils.logPush("PushMessageHandler.logPushData - storyUrl = " + data.storyUrl);
            Utils.logPush("PushMessageHandler.logPushData - sectionId = " + data.sectionId);
            Utils.logPush("PushMessageHandler.logPushData - category = " + data.category);
            Utils.logPush("PushMessageHandler.logPushData - sound = " + data.sound);
            Utils.logPush("PushMessageHandler.logPushData - msgId = " + data.msgId);
            Utils.logPush("PushMessageHandler.logPushData - message" + data.message);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Renderer for API 23 and below, built on NotificationCompat with custom RemoteViews. The
     * small layout is always the content view. The big layout becomes the expanded view only when
     * a story image loads. Sound, vibration and lights are applied to the built Notification
     * object rather than through the builder.
     */
    private static void showNotification(final Context context, final PushData data)
    {
        Utils.logPush("PushMessageHandler.showNotification()");
        String pkg = context.getPackageName();
        // Casting keeps the low 32 bits of the millisecond value. For example, a timestamp of
        // 1500000000000 gives id 1056413696, and other values can wrap to negative ids. The id is
        // also the PendingIntent request code.
        int notificationId = (int)((data.timestamp > 0) ? data.timestamp : System.currentTimeMillis());
        // The random tag keeps two pushes with the same id as separate notifications. Tag and id
        // are also placed in the intent, so the receiver gets the pair that was posted.
        String notificationTag = UUID.randomUUID().toString();
        Utils.log("showNotification(" + notificationId + ", " + notificationTag + ") ");

        // setGroup with the package name puts every push from this app in one group. The standard
        // title is always the app name, and the BigTextStyle here is replaced below when an image
        // is shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setGroup(pkg)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon))
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(context.getResources().getString(R.string.appName))
                .setContentText(data.message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(data.message));

        RemoteViews remoteViewsSmall = new RemoteViews(pkg, R.layout.whiz_notification);
        RemoteViews remoteViewsBig = new RemoteViews(pkg, R.layout.whiz_notification_big);

        // A title appears on the small view as a bold "label: title" line. On the big view the
        // title is only made visible when a title exists.
        if (!TextUtils.isEmpty(data.title)) {
            String bigText = "<b>" + context.getString(R.string.launcher_app_label) + ": </b>" + data.title;
            remoteViewsSmall.setTextViewText(R.id.appShortName, Html.fromHtml(bigText));
            remoteViewsBig.setViewVisibility(R.id.title, View.VISIBLE);
            remoteViewsBig.setTextViewText(R.id.title, data.title);
        }

        remoteViewsSmall.setTextViewText(R.id.message, data.message);
        remoteViewsBig.setTextViewText(R.id.message, data.message);

        // A thumbnail is preferred over the media URL and marks the push as video. loadImageSync
        // blocks the calling thread until the image loads or fails.
        if (!TextUtils.isEmpty(data.whizMediaUrl)) {
            remoteViewsSmall.setViewVisibility(R.id.storyIcon, View.VISIBLE);
            remoteViewsBig.setViewVisibility(R.id.storyIcon, View.VISIBLE);

            Bitmap storyBitmap = null;
            boolean isVideo = false;
            if (!TextUtils.isEmpty(data.thumbnailUrl)) {
                isVideo = true;
                storyBitmap = ImageLoader.getInstance().loadImageSync(data.thumbnailUrl);
            } else {
                storyBitmap = ImageLoader.getInstance().loadImageSync(data.whizMediaUrl);
            }
            // Only a successfully loaded bitmap switches to the decorated custom style with the
            // big layout. If loading fails, the builder keeps the BigTextStyle.
            if (storyBitmap != null) {
                builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                builder.setCustomBigContentView(remoteViewsBig);
                remoteViewsSmall.setImageViewBitmap(R.id.storyIcon, storyBitmap);
                remoteViewsBig.setImageViewBitmap(R.id.storyIcon, storyBitmap);
                if (isVideo)
                    remoteViewsBig.setViewVisibility(R.id.playIcon, View.VISIBLE);
            }
        } else {
            remoteViewsSmall.setViewVisibility(R.id.storyIcon, View.GONE);
            remoteViewsBig.setViewVisibility(R.id.storyIcon, View.GONE);
        }

        builder.setContent(remoteViewsSmall);

        // The time is formatted from data.timestamp following the device's 24-hour setting, for
        // example "14:05" against "2:05 PM". It is written only on the small view.
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(data.timestamp);
        SimpleDateFormat simpleDateFormat  = DateFormat.is24HourFormat(context) ? new SimpleDateFormat("H:mm", Locale.getDefault()) : new SimpleDateFormat("h:mm aa", Locale.getDefault());
        String timeString = simpleDateFormat.format(calendar.getTime());

        remoteViewsSmall.setTextViewText(R.id.timestamp, timeString);

        // Explicit broadcast to the receiver, with action "<package>.WHIZ_PUSH_OPENED". PushType
        // travels as a Serializable enum extra.
        Intent intent = new Intent(context, WhizNotificationReceiver.class);
        intent.putExtra("WhizStoryUrl", data.storyUrl)
        .putExtra("SectionId", data.sectionId)
        .putExtra("PushType", data.pushType)
        .putExtra("message", data.message)
        .putExtra("messageId", data.msgId)
        .putExtra("analyticsUrl", data.analyticsUrl_Opened)
        .setAction(pkg + ".WHIZ_PUSH_OPENED")
        .putExtra("NotificationId", notificationId)
        .putExtra("NotificationTag", notificationTag);

        // FLAG_ONE_SHOT lets this PendingIntent fire once. The V24 renderers use
        // FLAG_UPDATE_CURRENT instead, which replaces the extras of a matching existing
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
        builder.setContentIntent(pendingIntent);

        // The bundled raw "notification" sound is used only when sound is enabled in the settings,
        // the customNotificationSound resource is true, and the payload names a sound other than
        // "default".
        boolean customSound = false;
        if (!TextUtils.isEmpty(data.sound)) {
            if (WhizFCMInterface.isSoundEnabled(context)) {
                if (context.getResources().getBoolean(R.bool.customNotificationSound))
                    if (!data.sound.equalsIgnoreCase("default")) {
                        builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification"));
                        customSound = true;
                    }
            }
        }
        // The notification is built before the sound fields are set because the lines below change
        // its defaults and sound fields directly.
        Notification notification = builder.build();

        // Without a custom sound, enabled sound plus a non-null payload sound, including "default"
        // or an empty string, gives the system default sound. A null payload sound or disabled
        // sound gives silence.
        if (!customSound) {
            if (WhizFCMInterface.isSoundEnabled(context)) {
                if (data.sound != null) {
                    notification.defaults |= Notification.DEFAULT_SOUND;
                } else {
                    notification.sound = null;
                }
            } else
                notification.sound = null;
        }

        // Vibration follows the user setting, while lights are always requested.
        if (WhizFCMInterface.isVibrationEnabled(context))
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationTag, notificationId, notification);

    }

    /**
     * Custom-layout renderer for API 24 and up using Notification.DecoratedCustomViewStyle. The
     * big layout without an image is chosen when no bitmap loads. The notification time comes from
     * setWhen rather than text in the layout.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static void showNotificationV24(final Context context, final PushData data)
    {
        Utils.logPush("PushMessageHandler.showNotificationV24()");
        long now = (data.timestamp > 0) ? data.timestamp : System.currentTimeMillis();
        String pkg = context.getPackageName();

        Notification.Builder builder = new Notification.Builder(context)
                .setGroup(pkg)
                .setSmallIcon(R.drawable.ic_stat_name);


        builder.setContentText(data.message);

        builder.setShowWhen(true)
                .setWhen(now);

        // On API 26 and up, the payload picks a channel whose id comes from a string resource.
        // Enabled sound with "default" uses the standard channel, and any other sound uses the
        // custom-sound channel. Disabled sound or a null sound uses the DND channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (WhizFCMInterface.isSoundEnabled(context) && data.sound != null) {
                if (data.sound.equalsIgnoreCase("default"))
                    builder.setChannelId(context.getString(R.string.notificationChannelName));
                else
                    builder.setChannelId(context.getString(R.string.notificationChannelCustomSound));
            } else
                builder.setChannelId(context.getString(R.string.notificationChannelDND));
        }

        // withImage is true only after a bitmap has actually loaded, so a failed download falls
        // back to the no-image layout.
        boolean withImage = false;
        boolean isVideo = false;
        Bitmap storyBitmap = null;
        if (!TextUtils.isEmpty(data.whizMediaUrl)) {
            if (!TextUtils.isEmpty(data.thumbnailUrl)) {
                isVideo = true;
                storyBitmap = ImageLoader.getInstance().loadImageSync(data.thumbnailUrl);
            } else {
                storyBitmap = ImageLoader.getInstance().loadImageSync(data.whizMediaUrl);
            }
            if (storyBitmap != null)
                withImage = true;
        }

        RemoteViews remoteViewsSmall = new RemoteViews(pkg, R.layout.whiz_notification);
        RemoteViews remoteViewsBig = new RemoteViews(pkg, withImage ? R.layout.whiz_notification_big : R.layout.whiz_notification_big_no_image);
        builder.setStyle(new Notification.DecoratedCustomViewStyle())
                .setCustomContentView(remoteViewsSmall)
                .setCustomBigContentView(remoteViewsBig);

        if (!TextUtils.isEmpty(data.title)) {
            remoteViewsSmall.setViewVisibility(R.id.title, View.VISIBLE);
            remoteViewsBig.setViewVisibility(R.id.title, View.VISIBLE);
            remoteViewsSmall.setTextViewText(R.id.title, data.title);
            remoteViewsBig.setTextViewText(R.id.title, data.title);
        }

        remoteViewsSmall.setTextViewText(R.id.message, data.message);
        remoteViewsBig.setTextViewText(R.id.message, data.message);

        if (withImage) {
            remoteViewsSmall.setViewVisibility(R.id.storyIcon, View.VISIBLE);
            remoteViewsSmall.setImageViewBitmap(R.id.storyIcon, storyBitmap);
            remoteViewsBig  .setViewVisibility(R.id.storyIcon, View.VISIBLE);
            remoteViewsBig  .setImageViewBitmap(R.id.storyIcon, storyBitmap);

            if (isVideo) {
                remoteViewsSmall.setViewVisibility(R.id.playIcon, View.VISIBLE);
                remoteViewsBig  .setViewVisibility(R.id.playIcon, View.VISIBLE);
            }
        }

        // Same truncation as in showNotification. With no sent time, the current clock is used, so
        // the id and the shown time agree.
        int notificationId = (int) now;
        String notificationTag = UUID.randomUUID().toString();
        Utils.log("showNotification(" + notificationId + ", " + notificationTag + ") ");

        Intent intent = new Intent(context, WhizNotificationReceiver.class);
        intent.putExtra("WhizStoryUrl", data.storyUrl);
        intent.putExtra("SectionId", data.sectionId);
        intent.putExtra("PushType", data.pushType);
        intent.putExtra("message", data.message);
        intent.putExtra("messageId", data.msgId);
        intent.putExtra("analyticsUrl", data.analyticsUrl_Opened);
        intent.setAction(pkg + ".WHIZ_PUSH_OPENED");
        intent.putExtra("NotificationId", notificationId);
        intent.putExtra("NotificationTag", notificationTag);

        // FLAG_UPDATE_CURRENT refreshes the extras when a PendingIntent with the same request
        // code, action and component already exists.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationTag, notificationId, notification);
    }

    /**
     * Renderer for API 24 and up that uses only platform styles. BigPictureStyle is used when an
     * image loads and BigTextStyle otherwise. A video push also gets a PLAY VIDEO action.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static void showNotificationV24Native(final Context context, final PushData data)
    {
        Utils.logPush("PushMessageHandler.showNotificationV24Native()");
        long now = (data.timestamp > 0) ? data.timestamp : System.currentTimeMillis();
        String pkg = context.getPackageName();

        Notification.Builder builder = new Notification.Builder(context)
                .setGroup(pkg)
                .setContentText(data.message)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setShowWhen(true)
                .setWhen(now);

        if (!TextUtils.isEmpty(data.title))
            builder.setContentTitle(data.title);

        boolean customSound = false;

        // On API 26 and up, sound is chosen only through the channel. With sound enabled, an empty
        // payload sound goes to the DND channel. A non-default sound goes to the custom-sound
        // channel when the customNotificationSound resource allows it, and everything else goes to
        // the standard channel. Because sendNotification routes API 23 and below elsewhere, the
        // else branch runs only on API 24 and 25.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // API >= 26 (Android 8)
            if (WhizFCMInterface.isSoundEnabled(context)) {
                if(TextUtils.isEmpty(data.sound))
                {
                    builder.setChannelId(context.getString(R.string.notificationChannelDND));
                }
                else {
                    if (context.getResources().getBoolean(R.bool.customNotificationSound)) {
                        if (!data.sound.equalsIgnoreCase("default")) {
                            builder.setChannelId(context.getString(R.string.notificationChannelCustomSound));
                        } else
                            builder.setChannelId(context.getString(R.string.notificationChannelName));
                    } else
                        builder.setChannelId(context.getString(R.string.notificationChannelName));
                }

            }
            else {
                builder.setChannelId(context.getString(R.string.notificationChannelDND));
            }
        }
        else {
            // API < 26 (Android 7.x and below)
            if (!TextUtils.isEmpty(data.sound)) {
                if (WhizFCMInterface.isSoundEnabled(context)) {
                    if (context.getResources().getBoolean(R.bool.customNotificationSound))
                        if (!data.sound.equalsIgnoreCase("default")) {
                            builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification"));
                            customSound = true;
                        }
                }
            }
        }

        boolean isVideo = false;
        Bitmap storyBitmap = null;
        if (!TextUtils.isEmpty(data.whizMediaUrl)) {
            if (!TextUtils.isEmpty(data.thumbnailUrl)) {
                isVideo = true;
                storyBitmap = ImageLoader.getInstance().loadImageSync(data.thumbnailUrl);
            } else {
                storyBitmap = ImageLoader.getInstance().loadImageSync(data.whizMediaUrl);
            }
        }

        // With a loaded bitmap, it is the collapsed large icon. Passing null to bigLargeIcon
        // clears that icon in the expanded view, so only the big picture shows there.
        if (storyBitmap != null) {
            builder.setLargeIcon(storyBitmap);
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(storyBitmap).bigLargeIcon((Bitmap) null));
        }
        else
        {
            builder.setStyle(new Notification.BigTextStyle().bigText(data.message));
        }

        int notificationId = (int) now;
        String notificationTag = UUID.randomUUID().toString();
        Utils.log("showNotification(" + notificationId + ", " + notificationTag + ") ");

        Intent intent = new Intent(context, WhizNotificationReceiver.class);
        intent.putExtra("WhizStoryUrl", data.storyUrl);
        intent.putExtra("SectionId", data.sectionId);
        intent.putExtra("PushType", data.pushType);
        intent.putExtra("message", data.message);
        intent.putExtra("messageId", data.msgId);
        intent.putExtra("analyticsUrl", data.analyticsUrl_Opened);
        intent.setAction(pkg + ".WHIZ_PUSH_OPENED");
        intent.putExtra("NotificationId", notificationId);
        intent.putExtra("NotificationTag", notificationTag);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        // The action reuses the content PendingIntent, so PLAY VIDEO sends the same broadcast as
        // tapping the notification body.
        if (isVideo)
            builder.addAction(R.drawable.play_button,"PLAY VIDEO",pendingIntent);

        Notification notification = builder.build();

        // The defaults below apply only before API 26, where channels do not exist. They follow
        // the same sound, vibration and lights rules as showNotification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Sound and vibration is handled by the Notification Channel for API >= 26
            if (!customSound) {
                if (WhizFCMInterface.isSoundEnabled(context)) {
                    if (data.sound != null) {
                        notification.defaults |= Notification.DEFAULT_SOUND;
                    } else {
                        notification.sound = null;
                    }
                } else
                    notification.sound = null;
            }

            if (WhizFCMInterface.isVibrationEnabled(context))
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationTag, notificationId, notification);
    }

    /**
     * Entry point for posting. A null record, which the Bundle parser returns on failure, or an
     * empty message produces no notification.
     */
    public static void sendNotification(Context context, PushData data) {
        if (data == null)
            return;

        if (TextUtils.isEmpty(data.message))
            return;

        // M is API 23, so API 23 and below use the NotificationCompat renderer and API 24 and up
        // use the native one.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
            showNotification(context, data);
        else
            showNotificationV24Native(context, data);
    }
}
