/*
 * Handles broadcasts about app push notifications. When the action marks a push as opened, it logs
 * the open to three analytics sinks and then routes the user to content. If no app activity is
 * visible, it hands the push extras to the splash screen; otherwise a background thread opens a
 * section front, a video player or a story, falling back to a web view. For every action it then
 * cancels the notification by tag and id and closes the notification panel.
 */
package com.calvabex.ua;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.calvabex.activity.MFActivity;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.SplashScreen;
import com.calvabex.activity.StoryView;
import com.calvabex.activity.Webkit;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.PlayerActivity;
import com.calvabex.network.NetworkHelper;
import com.calvabex.pushnotification.PushAnalyticsWhiz;
import com.calvabex.pushnotification.PushMessageHandler;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.Vector;

public class WhizNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		try {
			// The id defaults to -1 when the extra is absent; the same id and tag pair is used
			// later to cancel the notification.
			final int notificationId = intent.getIntExtra("NotificationId", -1);
			final String notificationTag = intent.getStringExtra("NotificationTag");
			final String whizStoryUrl = intent.getStringExtra("WhizStoryUrl");
			// Zero means no section was given, and the article path then uses the default section.
			final int sectionId = intent.getIntExtra("SectionId", 0);
			final PushMessageHandler.PushData.PushType pushType = (PushMessageHandler.PushData.PushType)intent.getSerializableExtra("PushType");
			Utils.log("WhizNotificationReceiver(" + notificationId + ", " + notificationTag +")");

			// Only actions ending with this package name plus the opened suffix launch content;
			// any other action still reaches the cancel and panel-close steps below.
			if(intent.getAction().endsWith(context.getPackageName()+".WHIZ_PUSH_OPENED"))
            {
                PushAnalyticsWhiz.logPushAnalytics(intent.getStringExtra("analyticsUrl"));

                String messageId = intent.getStringExtra("messageId");
                Analytics.logEvent("Notification", "Opened", messageId);
                WhizGoogleAnalytics.logEvent("Notification", "Opened", messageId);

				// A visibility count of zero is taken to mean the app is not in the foreground, so
				// the splash screen starts the app and receives the push data to act on.
				if(MFActivity.getVisibilityCount() == 0)
				{
					//Start Splash screen and pass on the push data
					Intent splacheIntent = new Intent(context, SplashScreen.class);
					// A receiver context has no task of its own, so NEW_TASK is needed to start an
					// activity from here.
					splacheIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					splacheIntent.putExtra("PushNotification", true);
					splacheIntent.putExtra("PushType", pushType);
					splacheIntent.putExtra("WhizStoryUrl", whizStoryUrl);
					splacheIntent.putExtra("SectionId", sectionId);
					splacheIntent.putExtra("NotificationId", notificationId);
					splacheIntent.putExtra("NotificationTag", notificationTag);
					context.startActivity(splacheIntent);
				}
				else
				{
					Log.e("PUSH", "Already Running " + whizStoryUrl);
					//Already running, so launch the section / video / story
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								if(pushType == PushMessageHandler.PushData.PushType.SECTION) {
									Intent sectionFrontIntent = new Intent(context, SectionFront.class);
									sectionFrontIntent.putExtra("SectionId", sectionId);
									sectionFrontIntent.putExtra("PushNotification", true);
									sectionFrontIntent.putExtra("isLaunchedFromUA", true);
									// CLEAR_TOP reuses an existing section front in the task and
									// drops the activities above it.
									sectionFrontIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									context.startActivity(sectionFrontIntent);
								}
								else if(pushType == PushMessageHandler.PushData.PushType.VIDEO) {
									ConfigPrefs.AppPrefs prefs = new ConfigPrefs.AppPrefs(context);
									String preRollAdId = prefs.getLiveVideoPrerollAd();
									PlayerActivity.startActivity(context, false, false, true, "Push Video", whizStoryUrl, "", preRollAdId, 0);
								}
								else if(pushType == PushMessageHandler.PushData.PushType.ARTICLE)
								{
									Log.e("PUSH", "Running new thread");
									// An empty expansion result falls back to the raw URL; if both
									// are empty, the article branch opens nothing.
									String bitlyExpandedUrl = Utils.getExpandedBitlyURL(context, whizStoryUrl);
									bitlyExpandedUrl = TextUtils.isEmpty(bitlyExpandedUrl) ? whizStoryUrl : bitlyExpandedUrl;
									if (!TextUtils.isEmpty(bitlyExpandedUrl)) {
										SectionHandler.NewsSection sect = null;
										// Sections are initialised before the lookup; a missing or
										// unknown section id resolves to the default section.
										SectionHandler.initSections(MFApp.getMFAppContext(), null);
										if (sectionId > 0)
											sect = SectionHandler.getSection(sectionId);
										if (sect == null) {
											sect = SectionHandler.getDefaultSection();
										}
										Vector<ContentTable.ContentItem> contentList = NetworkHelper.getSectionContents(MFApp.getMFAppContext(), sect, false);
										//try to match on whiz url w/ stored content list
										boolean bMatchContentItem = false;
										if (contentList != null) {
											for (int a = 0; a < contentList.size(); a++) {
												// The first content item whose URI equals the URL
												// exactly wins. Its index becomes ContentIdPosition,
												// and the list and section are set on StoryView
												// before the activity starts so it can page through
												// them.
												if (contentList.get(a).getUri().equals(bitlyExpandedUrl)) {
													bMatchContentItem = true;
													StoryView.setContentList(contentList);
													StoryView.setSection(sect);
													Intent storyIntent = new Intent(context, StoryView.class);
													storyIntent.putExtra("ContentIdPosition", a);
													storyIntent.putExtra("PushNotification", true);
													storyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													context.startActivity(storyIntent);
													break;
												}
											}
										}
										// With no match, or no content list at all, the URL opens
										// in the in-app web view as a deep link.
										if (!bMatchContentItem) {
											Intent webkitIntent = new Intent(context, Webkit.class);
											webkitIntent.putExtra("WebKitUrl", bitlyExpandedUrl);
											webkitIntent.putExtra("fromDeepLink", true);
											webkitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
											context.startActivity(webkitIntent);
										}
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
			}

			//Clear the notification
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notificationTag, notificationId);

			//Close Notification Panel
			Intent iClose = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			context.sendBroadcast(iClose);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
