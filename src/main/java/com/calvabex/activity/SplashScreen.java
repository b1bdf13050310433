/*
 * Runs the app's launch screen: it shows a splash layout, then reads the launch intent on an
 * AsyncTask to learn whether a push notification opened the app, cancels that notification and
 * logs the launch to three analytics services. A pushed story item is opened directly; otherwise
 * section configuration is downloaded on a worker thread, or cached data is used when offline.
 * After a short delay on a background thread, finishSplash optionally starts an in-app billing
 * inventory check and then routes to the section front or a deep-link target before finishing the
 * activity. The push fields are written on the AsyncTask's background thread and read later by the
 * routing threads, and mHelper is shared between initIAB and the inventory listener, which
 * disposes and clears it.
 */
package com.calvabex.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.calvabex.actionx.ActionX;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.ComScoreAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.exoplayer.PlayerActivity;
import com.calvabex.iap.IABConfig;
import com.calvabex.iap.IabHelper;
import com.calvabex.iap.IabResult;
import com.calvabex.iap.Inventory;
import com.calvabex.iap.Purchase;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.pushnotification.PushMessageHandler;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.PlayServices;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.Vector;

public class SplashScreen extends MFActivity {
	/**
	 * Target URL of a deep link; null means the push carried none.
	 */
	private String mStoryUrlFromPush = null;
	/**
	 * Pushed section id; zero or below means no section was given.
	 */
	private int mSectionIdFromPush = 0;
	/**
	 * Selects the branch in checkForDeepLinking; stays null when the intent has no push type
	 * extra, and then none of the branches starts an activity.
	 */
	private PushMessageHandler.PushData.PushType pushType;

	/**
	 * Set only when IAP is in use; onResume then shows an error and finishes, and
	 * onConfigurationChanged stops rebuilding the layout.
	 */
	private boolean playServicesMissing = false;

	/**
	 * Prefers the WhizStoryUrl extra and falls back to StoryURL only when that and a positive
	 * SectionId are both absent. For example, SectionId 5 with no WhizStoryUrl leaves the URL null
	 * and routing uses the section alone.
	 */
	private void getStoryUrlFromIntent(Intent intent) {
		mStoryUrlFromPush = null;
		pushType = (PushMessageHandler.PushData.PushType) intent.getSerializableExtra(PushMessageHandler.PushData.PushType.class.getSimpleName());
		mSectionIdFromPush = intent.getIntExtra("SectionId", 0);
		mStoryUrlFromPush = intent.getStringExtra("WhizStoryUrl");
		if (TextUtils.isEmpty(mStoryUrlFromPush) && mSectionIdFromPush <= 0) {
			mStoryUrlFromPush = intent.getStringExtra("StoryURL");
			if (!TextUtils.isEmpty(mStoryUrlFromPush)) {
				// Called from doInBackground, so URL expansion runs off the UI thread; an empty
				// result keeps the unexpanded URL.
				String expandedUle = Utils.getExpandedBitlyURL(this, mStoryUrlFromPush);
				if (!TextUtils.isEmpty(expandedUle)) {
					mStoryUrlFromPush = expandedUle;
				}
			} else {
				// An empty StoryURL is normalised to null so later TextUtils.isEmpty checks see no
				// target.
				mStoryUrlFromPush = null;
			}
		}
	}

	/**
	 * Order matters: the layout is set first, the Play Services flag must exist before onResume
	 * reads it, and DoWork drives all navigation from here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("SplashScreen", "onCreate");
		super.onCreate(savedInstanceState);

		setPortraitOnlyOnPhone();

		// set the contentview based on device orientation/size
		if (getResources().getBoolean(R.bool.use_old_splash_screen)) {
			setContentView(R.layout.splash_old);
			repositionSpinner();
		} else {
			setContentView(R.layout.splash);
		}

		if (IABConfig.useIAP(this)) {
			// check presence of Google Play Services APK
			playServicesMissing = !PlayServices.available(this);
			// If Google Play Services APK is missing, onResume shows
			// information to user and exits the Activity
			if (playServicesMissing) {
				Log.e("SplashScreen", "Play Services Missing");
			}
		}

		// clear the last open section id
		ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(this);
		// Resets the last open section so the section front starts fresh rather than restoring a
		// previous section.
		prefs.setLastOpenSectionId(0);

		Intent intent = getIntent();

		new DoWork().execute(intent);

		// Runs independently of the splash flow; the token may arrive after this activity has
		// finished.
		saveFCMPushToken();
	}

	// Push Notification
	private void saveFCMPushToken() {
		// On success the token is stored in user prefs and used as the Crashlytics user
		// identifier; a failed task is only logged.
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(@NonNull Task<InstanceIdResult> task) {
				if (!task.isSuccessful()) {
					Utils.log("getInstanceId failed: " + task.getException());
					return;
				}

				// Get new Instance ID token
				InstanceIdResult result = task.getResult();

				if (result != null) {
					final String mToken = task.getResult().getToken();
					ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(SplashScreen.this);
					prefs.setPushToken(mToken);
					Utils.log("FCM Push Token: " + mToken);
					Crashlytics.setUserIdentifier(mToken);
				}

			}
		});
	}

	/**
	 * Moves the progress bar up from the bottom by a percentage of screen height taken from an
	 * integer resource. A value of zero or below leaves the layout untouched, and then the app
	 * colour is not applied to the bar either.
	 */
	private void repositionSpinner() {
		int posMargin = getResources().getInteger(R.integer.splash_spinner_bottom_margin);
		if (posMargin <= 0)
			return;

		// getting dimensions of the phone screen, to be used in
		// relativeLayoutParam to determine bottom margin in pixels
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// convert posMargin % to pixels
		int bottomMargin = posMargin * metrics.heightPixels / 100;

		// set bottom margin with the new pixel value in the relative layout
		ProgressBar progressBar = (ProgressBar) findViewById(android.R.id.progress);

		UIUtils.setAppColor(progressBar);

		// The cast requires the progress bar's parent in splash_old to be a RelativeLayout.
		RelativeLayout.LayoutParams relativeLayoutParam = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
		// Example: a resource value of 10 on a 1920-pixel-high screen gives 10 * 1920 / 100 = 192
		// pixels of bottom margin.
		relativeLayoutParam.setMargins(0, 0, 0, bottomMargin);
		relativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relativeLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		progressBar.setLayoutParams(relativeLayoutParam);
	}

	/**
	 * Called only when this activity handles configuration changes itself; the layout is inflated
	 * again so the resource-selected variant matches the new configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i("SplashScreen", "onConfigurationChanged");

		super.onConfigurationChanged(newConfig);

		// The activity is about to finish after the Play Services error, so the layout is not
		// rebuilt.
		if (playServicesMissing)
			return;

		// set the contentview based on whether device is tablet or handset
		// during initial launch
		if (getResources().getBoolean(R.bool.use_old_splash_screen)) {
			setContentView(R.layout.splash_old);
			repositionSpinner();
		} else {
			setContentView(R.layout.splash);
		}
	}

	@Override
	protected void onResume() {
		Log.i("SplashScreen", "onResume");

		super.onResume();
		try {
			if (playServicesMissing) {
				displayPlayServicesToast();
			}

			// Applies the grow animation to the transition that brought this activity on screen.
			overridePendingTransition(R.anim.grow, 0);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	/**
	 * The background thread waits 3.5 seconds so the long toast can be read, then finishes the
	 * activity; finish sits in finally so an interrupted sleep still closes it.
	 */
	private void displayPlayServicesToast() {
		Toast toast = Toast
				.makeText(getApplicationContext(), "Google Play Services Error: " + PlayServices.errorString(this), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					sleep(3500);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					finish();
				}
			}
		};
		thread.start();
	}

	/**
	 * Runs on a new thread and waits 500 ms before routing. With false nothing is launched; the
	 * caller has already shown an error toast. finish is reached whether or not routing throws.
	 */
	private void finishSplash(boolean launchSectionFront) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					sleep(500);

					if (launchSectionFront) {
						if (IABConfig.useIAP(SplashScreen.this)) {
							initIAB();
						}

						// without a story url or section id from a push,
						// launch SectionFront
						if (TextUtils.isEmpty(mStoryUrlFromPush) && mSectionIdFromPush <= 0) {
							UIUtils.launchSectionFront(SplashScreen.this);
						} else {
							checkForDeepLinking(mStoryUrlFromPush, mSectionIdFromPush);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();

				}
				finish();
			}
		};
		thread.start();

	}

	/**
	 * Dispatches on pushType: a section push opens SectionFront, a video push plays the URL with
	 * the live preroll ad setting, and an article push looks the URL up in the section's content
	 * list. This runs on finishSplash's worker thread, so fetching section contents does not block
	 * the UI.
	 */
	private void checkForDeepLinking(String url, int sectionId) {
		boolean found = false;
		if (pushType == PushMessageHandler.PushData.PushType.SECTION) {
			Intent intent = new Intent(this, SectionFront.class);
			intent.putExtra("SectionId", sectionId);
			intent.putExtra("PushNotification", true);
			intent.putExtra("isLaunchedFromUA", true);
			// NEW_TASK with CLEAR_TOP starts the target as the task root, since the splash
			// finishes right after.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (pushType == PushMessageHandler.PushData.PushType.VIDEO) {
			ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(this);
			PlayerActivity.startActivity(this, false, false, true, "Playing Push Video", url, "", appPrefs.getLiveVideoPrerollAd(),
                    0);
		} else if (pushType == PushMessageHandler.PushData.PushType.ARTICLE) {
			SectionHandler.NewsSection section = SectionHandler.getSection(sectionId);
			Vector<ContentTable.ContentItem> contentList = NetworkHelper.getSectionContents(this, section, false);
			if (contentList != null) {
				for (int i = 0; i < contentList.size(); i++) {
					// Only an exact string match on the item URI counts as found.
					if (contentList.get(i).getUri().equals(url)) {
						// StoryView reads its list and section from these static setters, so they
						// must be set before the activity starts; the intent carries only the
						// position.
						StoryView.setContentList(contentList);
						StoryView.setSection(section);
						Intent intent = new Intent(this, StoryView.class);
						intent.putExtra("ContentIdPosition", i);
						intent.putExtra("PushNotification", true);
						intent.putExtra("isLaunchedFromUA", true);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						found = true;
						break;
					}
				}
			}
			// When the section has no matching item or no content list, the URL opens in Webkit
			// instead.
			if (!found) {
				Log.d("", "checkForDeepLinking() - Article not found. Opening in webkit");
				Intent intent = new Intent(this, Webkit.class);
				intent.putExtra("WebKitUrl", url);
				intent.putExtra("fromDeepLink", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}

	}

	/**
	 * doInBackground reads the intent and returns whether the launch came from a notification;
	 * onPostExecute runs on the UI thread, logs the launch type and picks the next step.
	 */
	public class DoWork extends AsyncTask<Intent, Void, Boolean> {
		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask makes the background write
		 * visible to the UI thread.
		 */
		ContentTable.ContentItem storyItem = null;

		@Override
		protected Boolean doInBackground(Intent... params) {

			String whizStoryXmlUrl = null;
			boolean isNotification = false;
			int notificationId = -1;
			String notificationTag = "";
			Intent intent = params[0];
			if (intent != null) {
				// A whizStoryXmlUrl extra marks a push that carries a whole story item, so it
				// counts as a notification launch without checking the PushNotification flag.
				whizStoryXmlUrl = intent.getStringExtra("whizStoryXmlUrl");
				if (whizStoryXmlUrl != null) {
					mStoryUrlFromPush = whizStoryXmlUrl;
					storyItem = (ContentTable.ContentItem) intent.getSerializableExtra("StoryFromPush");
					isNotification = true;
				} else {
					// isNotification is true if app is launched from
					// Notification
					isNotification = intent.getBooleanExtra("PushNotification", false);
				}
				notificationId = intent.getIntExtra("NotificationId", -1);
				notificationTag = intent.getStringExtra("NotificationTag");
			}

			// Clears the notification that launched the app; the -1 default means none was passed.
			// The tag may be null.
			if (notificationId >= 0) {
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(notificationTag, notificationId);
			}

			// Story-item pushes already set their URL, so only other notification launches parse
			// the deep-link extras.
			if (isNotification && whizStoryXmlUrl == null) {
				getStoryUrlFromIntent(intent);
			}
			return isNotification;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Analytics.logEvent("Application Launch", "Deep Link", mStoryUrlFromPush);
				WhizGoogleAnalytics.logEvent("Application Launch", "Deep Link", mStoryUrlFromPush);
				ComScoreAnalytics.onLogEvent("Application Launch", "Deep Link: " + mStoryUrlFromPush);
			} else {
				Analytics.logEvent("Application Launch", "Home Screen", null);
                WhizGoogleAnalytics.logEvent("Application Launch", "Home Screen", null);
				ComScoreAnalytics.onLogEvent("Application Launch", "Home Screen");
			}

			// A pushed story item skips the config download and opens straight away.
			if (storyItem != null) {
				launchStoryViewForPush(storyItem);
			} else {
				// Offline, the app continues only if cached data exists; otherwise
				// finishSplash(false) just closes the splash after the error toast.
				if (NetworkHelper.isNetworkConnected(SplashScreen.this, false)) {
					ActionX.initActionXSession(SplashScreen.this);
					downloadAppConfig();
				} else {
					ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(SplashScreen.this);
					boolean cacheAvailable = prefs.isCacheAvilable();
					if (cacheAvailable) {
						String msg = "Error fetching data from server. Loading app with cached data...";
						showToast(msg);
						// Sections are initialised with a null list instead of a downloaded one.
						SectionHandler.initSections(SplashScreen.this, null);
						finishSplash(true);
					} else {
						String msg = "Error fetching data from server. Please try again later...";
						showToast(msg);
						finishSplash(false);
					}
				}
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * Downloads the section list on a named thread. An empty or null list counts as success only
	 * when a cache exists, and any exception leaves success false. finishSplash runs in every
	 * case.
	 */
	private void downloadAppConfig() {
		Thread t = new Thread("downloadAppConfig") {
			@Override
			public void run() {
				boolean success = false;
				try {
					final Vector<SectionTable.Section> sectionList = NetworkHelper.getSections(SplashScreen.this);

					if (sectionList == null || sectionList.size() <= 0) {
						ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(SplashScreen.this);
						success = prefs.isCacheAvilable();
					} else {
						// Sections are initialised first because the next two calls work from the
						// initialised section state.
						SectionHandler.initSections(SplashScreen.this, sectionList);
						SectionHandler.downloadFirstSectionContentIfNotTimeline(SplashScreen.this);
						SectionHandler.initHomePageSections(SplashScreen.this, sectionList);
						success = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				finishSplash(success);
			}
		};
		t.start();
	}

	/**
	 * Sets up the billing helper and, once asynchronous setup succeeds, queries inventory through
	 * mGotInventoryListener. A null helper from Utils skips billing entirely.
	 */
	private void initIAB() {
		Utils.log("Creating IAB helper.");
		// Create an instance of InAppPurchaseHelper.
		mHelper = Utils.getIabHelper(getApplicationContext());
        if (mHelper == null)
        	return;

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Utils.log("Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Utils.log("Setup finished.");

				if (!result.isSuccess()) 
				{
					// Oh noes, there was a problem.
					showToast("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) 
				{
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				Utils.log("Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(mGotInventoryListener);	    	
			}
		});
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	private IabHelper mHelper;
	/**
	 * A subscription counts when its purchase exists, is in the purchased state 0 and passes
	 * verifyDeveloperPayload. Example: a purchased monthly item with no annual item gives
	 * hasRecurringSubscription true. Subscribers keep a linked Google account only if it equals
	 * the device's primary account, and restore is flagged unless they subscribed to free content.
	 * Non-subscribers have all three prefs cleared.
	 */
	private final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
	{
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) 
		{
			Utils.log("Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) 
			{
				showToast("Failed to query inventory: " + result);
				// After a failed query the helper is disposed and cleared, so later callbacks
				// return early.
				mHelper.dispose();
				mHelper = null;
				return;
			}


			Utils.log("Query inventory was successful.");

			IABConfig dataConfig = new IABConfig(SplashScreen.this);
			String monthly_productID = dataConfig.getProductId1M();
			String annual_productID = dataConfig.getProductId1Y();
			Purchase monthlySubs = inventory.getPurchase(monthly_productID);
			Purchase annualSubs = inventory.getPurchase(annual_productID);
			boolean hasMonthlySubscription = (monthlySubs != null && monthlySubs.getPurchaseState() == 0 && verifyDeveloperPayload(monthlySubs));
			boolean hasAnnualSubscription = (annualSubs != null && annualSubs.getPurchaseState() == 0 && verifyDeveloperPayload(annualSubs));
			boolean hasRecurringSubscription = ( hasMonthlySubscription || hasAnnualSubscription);
			Utils.log("User " + (hasRecurringSubscription ? "HAS" : "DOES NOT HAVE") + " monthly/annual subscription.");

			ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(SplashScreen.this);
			if (hasRecurringSubscription) 
			{
				// Keep the linked account only if it matches the primary Google Account
				String linkedGoogleAccount = userPrefs.getLinkedGoogleAccount();
				if (TextUtils.isEmpty(linkedGoogleAccount)) {
					userPrefs.setLinkedGoogleAccount(null);
				} else {
					String primaryGoogleAccount = Utils.getPrimaryGoogleAccount(SplashScreen.this);
					if (TextUtils.isEmpty(primaryGoogleAccount) || !primaryGoogleAccount.equals(linkedGoogleAccount)) {
						userPrefs.setLinkedGoogleAccount(null);
					}
				}

				if (userPrefs.isSubscribedToFreeContent()) {
					// User had subscription but was previously subscribed to free content
					userPrefs.setRestoreSubscription(false);
				} else {
					userPrefs.setRestoreSubscription(true);			
				}
			} 
			else 
			{
				userPrefs.setLinkedGoogleAccount(null);
				userPrefs.setSubscribedToFreeContent(false);
				userPrefs.setRestoreSubscription(false);
			}

			Utils.log("Initial inventory query finished; enabling main UI.");

			mHelper.dispose();
			mHelper = null;
		}
	};

	/**
	 * Returns true for every purchase, so only presence and purchase state decide subscription
	 * status.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}

	/**
	 * Follows the same 500 ms delay and billing setup as finishSplash, then opens StoryViewForPush
	 * with the pushed URL and item; a null item falls back to the section front.
	 */
	private void launchStoryViewForPush(final ContentTable.ContentItem storyItem) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					sleep(500);
					if (IABConfig.useIAP(SplashScreen.this)) {
						initIAB();
					}
					if (storyItem == null) {
						UIUtils.launchSectionFront(SplashScreen.this);
					} else {
						Intent openStoryView = new Intent(SplashScreen.this, StoryViewForPush.class);
						openStoryView.putExtra("whizStoryXmlUrl", mStoryUrlFromPush);
						openStoryView.putExtra("StoryFromPush", storyItem);
						openStoryView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(openStoryView);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				finish();
			}
		};
		thread.start();
	}

}
