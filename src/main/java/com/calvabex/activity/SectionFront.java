/*
 * Runs the main news screen: it loads the section list, then shows either a home-page grid, a live
 * radio player or the current section's items in a pull-to-refresh list. Section changes come in
 * through the two onSectionChanged methods. Content is read from the cache and, when stale or
 * forced, downloaded on a worker thread; updateSection then posts the result to the UI thread,
 * which picks a list, podcast or timeline adapter. The static mSection and mContentList hold the
 * current section and its items and are handed to StoryView when a story opens. setupUI must run
 * after every setContentView, because the list, header, empty view and refresh layout fields all
 * point into the current layout. Taps go through onClick, which opens a content item when the view
 * tag is a position and otherwise dispatches on the view id.
 */
package com.calvabex.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.MediaRouteButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.controllers.StartupManager;
import com.sybemex.forecastsdk.controllers.StartupManagerDelegate;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.cast.framework.CastStateListener;
import com.calvabex.actionx.ActionX;
import com.calvabex.ads.AdUtils;
import com.calvabex.ads.ForegroundAd;
import com.calvabex.alertbar.AlertBar;
import com.calvabex.alerttable.AlertTable;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.AnalyticsData;
import com.calvabex.analytics.ComScoreAnalytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.Parsely;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.audioplayer.AudioPlayer;
import com.calvabex.audioplayer.AudioService;
import com.calvabex.audioplayer.LiveAudioPlayer;
import com.calvabex.castutils.ChromeCastUtils;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.Database;
import com.calvabex.database.SectionTable;
import com.calvabex.exoplayer.PlayerActivity;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.shareintentutils.SharingHelper;
import com.calvabex.timeline.SectionFilter;
import com.calvabex.timeline.TimeLine;
import com.calvabex.timeline.TimelineAdapter;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.SectionHandler.SectionType;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class SectionFront extends MFFragmentActivity implements View.OnClickListener, SectionHandler.OnSectionChangeListener, HomePageAdapter.OnSectionChangeListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, SectionFilter.TimelineSettingsChangeListener, PayMeterOverlay.OnPaymeterDialogClosedListener, AudioPlayer.AudioPlayerListener {
	/**
	 * Request code for showStory's startActivityForResult; onActivityResult plays the return slide
	 * animation only for this code.
	 */
	private final int SHOW_ARTICLE = 1;
	/**
	 * Items of the current section, kept static so they outlive this activity instance;
	 * updateSection replaces them on the UI thread and sets them to null when a load comes back
	 * empty, as setNoTimelineSectionsView does too.
	 */
	public static Vector<ContentItem> mContentList;
	/**
	 * Current section, set in onSectionChanged(section, forceRefresh) and cleared in initActivity
	 * for push launches; many methods here read it without a null check.
	 */
	public static NewsSection mSection;
	/**
	 * Section filter panel; a null value is one of the conditions isInitNeeded tests, and it is
	 * rebuilt after each tablet layout change so it binds to the new views.
	 */
	private static SectionFilter mSectionFilter;
	/**
	 * First visible row seen by the previous onScroll call; comparing it with the new value tells
	 * the scroll direction.
	 */
	int prevFirstVisibleItem = 0;
	/**
	 * Counts showToolTip calls so that the tooltip appears for the first two section loads only.
	 */
	private int toolTipCount = 0;
	/**
	 * Created in onCreate only when casting is configured, added in onResume and removed in
	 * onPause.
	 */
	private CastStateListener mCastStateListener;

	private MediaRouteButton mMediaRouteButton;

	/**
	 * Bound lazily by getRefreshLayout; setupUI resets it to null so it is looked up again in a
	 * freshly inflated layout.
	 */
	private PullToRefresh mRefreshLayout = null;
	private ListView mListView = null;
	/**
	 * Header row at the top of the list; showAudioPlayer removes it while the podcast player is
	 * shown and adds it back afterwards.
	 */
	private TextView listHeader = null;
	/**
	 * Top bar that onScroll slides out and in as the list scrolls.
	 */
	private View header = null;
	/**
	 * Back-press handlers; onBackPressed asks only the top one, and only while the fragment back
	 * stack has entries.
	 */
	private Stack<OnBackPressedListener> onBackPressedListeners = new Stack<>();

	/**
	 * Created in setupUI and used for both timeline sections and gallery or video sections.
	 */
	TimelineAdapter timelineAdapter = null;
	/**
	 * Created once, on the first non-podcast updateListView call, and reused for every later
	 * section.
	 */
	SectionFrontAdapter sectionFrontAdapter = null;

	/**
	 * Returns true only when the current section uses a feature story and its first item has an
	 * image. The image comes from the item's icon path or, failing that, from the first media
	 * entry. An empty string or the literal text "null" counts as no image.
	 */
	public static boolean isFeatureStoryAvailable()
	{
		try {
			// A null mSection throws here, and the outer catch turns that into false.
			if (mSection.mUseFeatureStory && mContentList != null) {
				// An empty list makes get(0) throw, which also ends in false.
				ContentItem c = mContentList.get(0); // first item is topStory

				String imageUrl = c.getIconPath();

				if (imageUrl == null || imageUrl.length() == 0
						|| imageUrl.equalsIgnoreCase("null")) {
					JSONArray medialist;
					try {
						// A media list that does not parse is caught here, so imageUrl stays empty
						// and the method returns false.
						medialist = new JSONArray(c.getMediaList());

						if (medialist.length() > 0
								&& !medialist.isNull(0)) {
							JSONObject o = medialist.getJSONObject(0);

							String type = o.optString("type");

							// For example, a first entry with type "video" and thumbnail "t.jpg"
							// yields "t.jpg", and so true; an entry of any other type uses its
							// "media" value instead. optString returns an empty string for a
							// missing key, which gives false.
							if (type.equalsIgnoreCase("video")
									|| type.equalsIgnoreCase("audio")) {
								imageUrl = o.optString("thumbnail");
							} else {
								imageUrl = o.optString("media");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (imageUrl == null || imageUrl.length() == 0
						|| imageUrl.equalsIgnoreCase("null")) {
					return false;
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Counts the entries of the item's JSON media list, including JSON null entries; for example
	 * "[{},{}]" gives 2. A null, empty or unparsable list gives 0.
	 */
	public static int getPhotoCount(ContentItem c) {
		try {
			String medialist = c.getMediaList();
			if (medialist != null && medialist.length() > 0) {
				JSONArray media = new JSONArray(medialist);
				return media.length();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * On phones the about page replaces the section container and goes on the back stack, so Back
	 * pops it; on tablets it opens as a dialog.
	 */
	public void showAboutFragment() {
		WhizGoogleAnalytics.logEvent("Settings", "Selection", "About App");
		if (MFApp.isPhone()) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.addToBackStack("ABOUT_PAGE_FRAGMENT");
			ft.replace(R.id.section_front_container, new AboutFragment());
			ft.commit();
		} else {
			AboutDialogFragment f = new AboutDialogFragment();
			f.show(getSupportFragmentManager(), "ABOUT_DIALOG_FRAGMENT");
		}
	}

	/**
	 * Sets up ads, the layout, the push prompt, install logging, tracking, casting and the
	 * optional startup manager. setContentView must come before the findViewById call in the
	 * casting branch.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("", "SectionFront::onCreate()");

		// The foreground ad is initialised before anything else, so showAppStartAd can use it
		// later.
		ForegroundAd.getInstance(this).initForegroundAd(this);
		setPortraitOnlyOnPhone();
		setContentView(R.layout.section_front);

		overridePendingTransition(R.anim.slide_right_to_middle, R.anim.fade_out);
		showUAConfigDialog();
		logActionXEvents();

		Parsely.startTracking(getApplicationContext());

		/// OnCreateDefaultActivity
		MFApp.onCreateDefaultActivity();
		// ChromeCast UI
		if (ChromeCastUtils.isChromeCastConfigured(this)) {
			// When casting is configured the route button is set up and the state listener is
			// created; onResume registers that listener.
			mMediaRouteButton = ChromeCastUtils.setUpChromecastButton(this, true);
			mCastStateListener = new CastStateListener() {
				@Override
				public void onCastStateChanged(int newState) {
				}
			};
		} else {
			findViewById(R.id.media_route_button).setVisibility(View.GONE);
		}

		//Start the sybemex if enabled
		if (getResources().getBoolean(R.bool.use_baron)) {
			// The startup manager only starts when the use_baron resource is true. Its delegate is
			// assigned before beginStarttup, so every callback reaches it; each callback here has
			// an empty body.
			StartupManager.getInstance().delegate = new StartupManagerDelegate() {
				@Override
				public void startupComplete() {
				}

				@Override
				public void enableAlertsComplete() {
				}

				@Override
				public void initComplete() {
				}

				@Override
				public void registerComplete() {
				}

				@Override
				public void loadComplete() {
				}

				@Override
				public void gpsStartComplete() {
				}

				@Override
				public void gpsQueryComplete() {
				}

				@Override
				public void updateSubscriptionsComplete() {
				}

				@Override
				public void weatherFetchComplete() {
				}

				@Override
				public void fmComplete() {
				}
			};
			StartupManager.getInstance().beginStarttup(this);
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d("", "SectionFront::onNewIntent()");
	}   //onNewIntent

	/**
	 * Starts a session on every create. The install event is logged only while isFirstLaunch reads
	 * false, and the flag is then set to true, so later launches skip it.
	 */
	private void logActionXEvents() {
		ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(this);
		ActionX.startAppSession(this);
		if (!userPrefs.isFirstLaunch()) {
			userPrefs.setIsFirstLaunch(true);
			ActionX.logAppInstall(this);
		}
	}

	/**
	 * Runs only when push is in use. If the user has never configured push, it asks with a Yes/No
	 * dialog. Otherwise, if the first-time flag is still 0, it turns push on silently. Any
	 * exception is printed and swallowed.
	 */
	private void showUAConfigDialog() {
		try {
			if (Utils.shallUsePush(this)) {
				final Resources r = getResources();
				final ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(this);
				ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(this);
				int pushEnabled = userPrefs.getWhizPushEnabled();
				int firstConfigured = userPrefs.getWhizPushEnabledFirstTime();

				// Yes subscribes to all topics and enables push, sound and vibration. No disables
				// push but still enables sound and vibration.
				if (pushEnabled == r.getInteger(R.integer.pushNotConfigured)) {
					Runnable onAccept = new Runnable() {
						@Override
						public void run() {
							FCMTopicManager.initTopics(); /* Subscribe to all topics. */
							WhizFCMInterface.setPushEnabled(SectionFront.this, true);
							WhizFCMInterface.setSoundEnabled(getApplicationContext(), true);
							WhizFCMInterface.setVibrationEnabled(getApplicationContext(), true);

							FBAnalytics.logEvent("Notification Popup", "Opted In", null);
							FBAnalytics.setIsPushEnabled(true);

							// showAppStartAd declines to show anything while push is unconfigured,
							// so this is its chance once the user answers. While a refresh is
							// running, the download's completion path calls it instead.
							if (!getRefreshLayout().isRefreshing()) {
								showAppStartAd();
							}
						}
					};

					Runnable onDecline = new Runnable() {
						@Override
						public void run() {
							FCMTopicManager.enablePush(false);
							WhizFCMInterface.setSoundEnabled(getApplicationContext(), true);
							WhizFCMInterface.setVibrationEnabled(getApplicationContext(), true);

							FBAnalytics.logEvent("Notification Popup", "Opted Out", null);
							FBAnalytics.setIsPushEnabled(false);

							if (!getRefreshLayout().isRefreshing()) {
								showAppStartAd();
							}
						}
					};

					Utils.showDialog(this, getString(R.string.push_dialog_title), appPrefs.getPaperName() + " " + getString(R.string.push_dialog_text), "Yes", "No", onAccept, onDecline);
					// Marks the prompt as shown at the moment the dialog opens, before the user
					// answers.
					userPrefs.setWhizPushEnabledFirstTime(1);
				} else if (firstConfigured == 0)
				{
					// Push was already decided but never set up, so topics, push, sound and
					// vibration are enabled without asking.
					FCMTopicManager.initTopics();
					WhizFCMInterface.setPushEnabled(this, true);
					WhizFCMInterface.setSoundEnabled(getApplicationContext(), true);
					WhizFCMInterface.setVibrationEnabled(getApplicationContext(), true);
					Log.w("Push Test", "push got configured.");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Saves the visible state first: refresh spinner, last-updated text, podcast, live audio and
	 * home grid. On tablets it then inflates the layout again and restores that state into the new
	 * views. On phones only the cast button is refreshed.
	 */
	@Override
	public void onConfigurationChanged(Configuration arg0) {
		Log.d("", "SectionFront::onConfigurationChanged()");

		PullToRefresh rl = getRefreshLayout();
		// Read before setContentView, because the new layout starts with no refresh spinner.
		boolean shouldRefresh = rl != null ? rl.isRefreshing() : false;
		TextView t = (TextView) findViewById(R.id.lastUpdated);
		String lastRefreshTime = t.getText().toString();
		boolean isAudioPlayerVisible = false;
		boolean isLiveAudioPlayerVisible = false;
		boolean isHomePageVisible = false;

		if (findViewById(R.id.podcastPlayer).getVisibility() == View.VISIBLE) {
			isAudioPlayerVisible = true;
		}

		if (findViewById(R.id.liveAudioPlayer).getVisibility() == View.VISIBLE) {
			isLiveAudioPlayerVisible = true;
		}

		if (findViewById(R.id.homePageGrid).getVisibility() == View.VISIBLE) {
			isHomePageVisible = true;
		}

		// Only tablets rebuild the layout; phones keep their current views.
		if (!MFApp.isPhone()) {
			setContentView(R.layout.section_front);

			try {
				// Binds the list, header, empty view and refresh layout to the views that
				// setContentView just created.
				setupUI();

				// The home grid wins over everything else; otherwise the section's view is rebuilt
				// from the static content.
				if (isHomePageVisible) {
					showHomePage();
				} else {
					if (shouldRefresh) {
						getRefreshLayout().setRefreshing(true);
					}

					t = (TextView) findViewById(R.id.lastUpdated);
					if (!TextUtils.isEmpty(lastRefreshTime)) {
						t.setVisibility(View.VISIBLE);
						t.setText(lastRefreshTime);
					}

					// With no items the empty view takes the place of the list.
					if (mContentList == null || mContentList.size() == 0) {
						setEmptyListView(true);
					}

					if (mSection != null) {
						((TextView) findViewById(R.id.sectionName)).setText(Utils.stripHTMLTags(mSection.mLabel));

						if (mSection.mSectionType == SectionType.TIMELINE) {
							if (MFApp.isPhone()) {
								findViewById(R.id.timeline_settings_layout).setVisibility(View.VISIBLE);
							} else {
								findViewById(R.id.timeline_settings).setVisibility(View.VISIBLE);
							}

							loadTimelineContents();
						} else {
							if (MFApp.isPhone()) {
								findViewById(R.id.timeline_settings_layout).setVisibility(View.GONE);
							} else {
								findViewById(R.id.timeline_settings).setVisibility(View.GONE);
							}

							// The first item's type decides the view: "gallery" or "video" uses
							// the timeline adapter; anything else uses the list, or the radio or
							// podcast player.
							String contentType = "";
							if (mContentList != null || !isLiveAudioPlayerVisible) {
								contentType = mContentList.get(0).getType();
							} else {
								showRadioPlayer();
							}

							if (contentType.equals("gallery") || contentType.equals("video")) {
								loadGalleryContent();
							} else {
								if (isLiveAudioPlayerVisible) {
									showRadioPlayer();
								} else if (isAudioPlayerVisible) {
									// Places the list below the podcast player again, as
									// showAudioPlayer(true) does.
									View list = findViewById(R.id.list_container);
									RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) list.getLayoutParams();
									params.addRule(RelativeLayout.BELOW, R.id.podcastPlayer);
									findViewById(R.id.podcastPlayer).setVisibility(View.VISIBLE);
									list.setLayoutParams(params);
								}

								// Live audio sections have no item list, so no adapter is set for
								// them.
								if (mSection.mSectionType != SectionType.LIVEAUDIO) {
									updateListView(isAudioPlayerVisible);
								}
							}
						}
					}
				}

				Weather.setWeather(this, R.id.weatherLayout, true);

				// A banner is loaded only when the configured ad frequency is 0; onResume uses a
				// positive frequency to refresh ads inside the podcast list.
				if (getResources().getInteger(R.integer.adFrequency) == 0) {
					AdUtils.loadBannerAd(this, mSection, "");
				}

				AlertBar.updateUI();
				AlertTable.updateUI();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// A new filter is created so that it binds to the new layout's views.
			mSectionFilter = new SectionFilter(this);
		}

		//ChromeCast UI
		if (ChromeCastUtils.isChromeCastConfigured(this)) {
			// Runs on phones and tablets alike, since the cast button lives in whichever layout is
			// current.
			mMediaRouteButton = ChromeCastUtils.setUpChromecastButton(this, true);
		} else {
			findViewById(R.id.media_route_button).setVisibility(View.GONE);
		}

		// Called last, after the views have been rebuilt.
		super.onConfigurationChanged(arg0);
	}

	/**
	 * True when no list is bound yet (a new instance before setupUI) or when the static section or
	 * filter is null, as happens when the process has started fresh.
	 */
	private boolean isInitNeeded() {
		return mListView == null || mSection == null || mSectionFilter == null;
	}

	/**
	 * On first use, or after the statics are lost, it builds the sections and starts the activity.
	 * Otherwise it checks whether the current section is stale and reloads it if so. After that it
	 * always refreshes the weather, banner, alerts and cast button.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (isInitNeeded()) {
			// We need to create the sections from database.
			try {
				// If section setup fails or throws, a toast is shown and onResume returns at once.
				// The weather, alert, cast and onResumeDefaultActivity steps below are then
				// skipped.
				boolean initDone = SectionHandler.initSections(this, null);
				if (!initDone) {
					showToast("Something went wrong. Cannot load news. Please try again later");
					return;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				showToast("Something went wrong. Cannot load news. Please try again later");
				return;
			}

			// Alert bars and the alert table are created before initActivity, which may load a
			// section straight away.
			AlertBar.createAlerBars(this, R.id.breakingNewsLayout, R.id.liveTVLayout);
			AlertTable.getInstance(this, R.id.alertTableListLayout);

			initActivity();
		} else {
			// While the settings page is visible, no staleness check or reload is done.
			SettingsPage settingsFrag = SettingsPage.getInstance();

			if (settingsFrag != null && settingsFrag.isVisible()) {
				/*
				nothing to do here.
				 */
			} else if (mSection != null) {
				try {
					boolean isUpdateNeeded = false;
					long lastUpdated = 0;

					// Timeline freshness is stored in user preferences; every other section keeps
					// its own timestamp in SectionTable under its id.
					if (mSection.mSectionType == SectionType.TIMELINE) {
						ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(this);
						lastUpdated = userPrefs.getTimelineLastUpdated();
					} else {
						SectionTable s = new SectionTable();
						lastUpdated = s.getLastUpdated(mSection.mSectionId);
					}

					// A stale section is reloaded with force; a fresh one only has the ads of its
					// podcast list refreshed.
					isUpdateNeeded = Utils.isUpdateNeeded(lastUpdated);

					if (isUpdateNeeded) {
						SectionHandler.reloadCurrentSection(true);
					} else //no update needed, so only refresh the ads of the podcast list.
					{
						// A ClassCastException, if the adapter were wrapped for the header, would
						// land in the catch below.
						if (getResources().getInteger(R.integer.adFrequency) > 0 && mSection != null && mListView.getAdapter() != null && mSection.mSectionType != SectionType.TIMELINE) {
							boolean isPodcastEnabled = findViewById(R.id.podcastPlayer).getVisibility() == View.VISIBLE;
							if (isPodcastEnabled) {
								// The header is removed before the podcast list is set, so the
								// adapter is the AudioSectionAdapter itself.
								AudioSectionAdapter ma = (AudioSectionAdapter) mListView.getAdapter();
								ma.refreshAds();
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		// Runs on every resume, including right after the first initialisation.
		Weather.setWeather(this, R.id.weatherLayout, false);

		if (getResources().getInteger(R.integer.adFrequency) == 0) {
			AdUtils.loadBannerAd(this, mSection, "");
		}

		AlertBar.update();
		AlertTable.update();

		if (ChromeCastUtils.isChromeCastConfigured(this)) {
			mMediaRouteButton = ChromeCastUtils.setUpChromecastButton(this, true);
			ChromeCastUtils.setCastStateListener(this, mCastStateListener);
		} else {
			findViewById(R.id.media_route_button).setVisibility(View.GONE);
		}

		/// OnResumeDefaultActivity
		MFApp.onResumeDefaultActivity();
	}

	/**
	 * Pauses the alert views and removes the cast listener before super.onPause(), mirroring what
	 * onResume set up.
	 */
	@Override
	public void onPause() {
		Log.d("", "SectionFront::onPause()");

		AlertBar.pause();
		AlertTable.pause();

		/// OnPauseDefaultActivity
		MFApp.onPauseDefaultActivity();

		ChromeCastUtils.removeCastStateListener(this, mCastStateListener);
		super.onPause();
	}

	/**
	 * Stops tracking when the activity is destroyed, which also happens on recreation.
	 */
	@Override
	protected void onDestroy() {
		Log.d("", "SectionFront::onDestroy()");

		Parsely.stopTracking(this);

		/// OnDestroyDefaultActivity
		MFApp.onDestroyDefaultActivity();
		super.onDestroy();
	}

	/**
	 * The alert views are torn down only on finish(), so an instance rebuilt by the system keeps
	 * them.
	 */
	@Override
	public void finish() {
		Log.d("", "SectionFront::finish()");
		AlertBar.destroy();
		AlertTable.destroy();
		super.finish();
	}

	/**
	 * The current section id is saved in user preferences rather than in the Bundle; 0 means no
	 * section. initActivity reads this id back and then clears it.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d("", "SectionFront::onSaveInstanceState()");

		try {
			if (mSection != null) {
				ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(this);
				userPrefs.setLastOpenSectionId(mSection.mSectionId);
			} else {
				ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(this);
				userPrefs.setLastOpenSectionId(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		Log.d("", "SectionFront::onRestoreInstanceState()");
	}

	/**
	 * Restores the sections, binds the UI and registers for section changes, then picks what to
	 * show first. In order the choices are a push deep link, the home page, the last open section
	 * and the default section.
	 */
	private void initActivity() {
		Log.d("", "SectionFront::initActivity()");

		int lastOpenSectionId = 0;

		try {
			ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(this);
			lastOpenSectionId = userPrefs.getLastOpenSectionId();

			//a section was open before, so the sections are created again
			if (lastOpenSectionId > 0) {
				// The saved id is cleared at once, so it is used for only one start.
				userPrefs.setLastOpenSectionId(0);
				boolean initDone = SectionHandler.initSections(this, null);
				if (!initDone) {
					showToast("Something went wrong. Cannot load news. Please try again later");
					return;
				}
			}
		} catch (Exception ex) {
			// When reading the preferences fails, the stack trace is printed and setup carries on;
			// the return runs only if printing itself throws.
			try {
				ex.printStackTrace();
			} catch (Exception ex1) {
				ex1.printStackTrace();
				return;
			}
		}

		// setupUI must come before the section is chosen, since loading a section writes into the
		// list and header it binds.
		try {
			setupUI();
			SectionHandler.setOnSectionChangeListener(this);

			Intent startupIntent = getIntent();
			// The push extras are removed so that calling initActivity again with the same intent
			// does not repeat the deep link.
			boolean isPushAlert = startupIntent.getBooleanExtra("PushNotification", false);
			int sectionId = startupIntent.getIntExtra("SectionId", 0);

			if (isPushAlert && sectionId > 0) {
				// Cleared so the deep-linked section becomes the only current one.
				mSection = null;

				startupIntent.removeExtra("PushNotification");
				startupIntent.removeExtra("SectionId");

				NewsSection section = SectionHandler.getSection(sectionId);

				// An unknown section, or an ISAY one, first falls back to the normal start screen.
				// For example, an ISAY id still loads the home or default view, and the ISay
				// dialog then opens over it through onSectionChanged.
				if (section == null || section.mSectionType == SectionType.ISAY) {
					if (SectionHandler.showHomePage()) {
						showHomePage();
					} else if (lastOpenSectionId > 0) {
						SectionHandler.setCurrentSection(lastOpenSectionId);
					} else {
						SectionHandler.loadDefaultSection(false);
					}
				}
				//deeplinking case

				if (section != null) {
					// Routes through the same handler as a manual selection, so each section type
					// opens the way it usually does.
					onSectionChanged(section);
				}
			} else if (SectionHandler.showHomePage()) {
				showHomePage();
			} else if (lastOpenSectionId > 0) {
				SectionHandler.setCurrentSection(lastOpenSectionId);
			} else {
				SectionHandler.loadDefaultSection(false);
			}

			// Created last, after setupUI has made its views available.
			mSectionFilter = new SectionFilter(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Hides the list, the empty view and the podcast player, then shows a grid backed by a new
	 * HomePageAdapter. It also restores the top header, which onScroll may have hidden.
	 */
	private void showHomePage() {
		findViewById(R.id.swipe_container).setVisibility(View.GONE);
		findViewById(android.R.id.empty).setVisibility(View.GONE);

		// Also adds the list header back and places the list below the alert bar again.
		showAudioPlayer(false);

		TextView sectionName = (TextView) findViewById(R.id.sectionName);
		sectionName.setText(SectionHandler.getHomePageTitle());

		findViewById(R.id.lastUpdated).setVisibility(View.GONE);
		GridView g = (GridView) findViewById(R.id.homePageGrid);
		g.setVisibility(View.VISIBLE);
		g.setAdapter(new HomePageAdapter(this));

		try {
			if (MFApp.isPhone()) {
				findViewById(R.id.timeline_settings_layout).setVisibility(View.GONE);
			} else {
				findViewById(R.id.timeline_settings).setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			if (header != null) {
				header.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Handles Back in this order: the fragment back stack, where the top listener may consume the
	 * press; then the open section filter; then a return to the home grid; and only then leaving
	 * the screen.
	 */
	@Override
	public void onBackPressed() {
		Log.d("", "SectionFront::onBackPressed()");

		try {
			FragmentManager fm = getSupportFragmentManager();
			int rc = fm.getBackStackEntryCount();
			boolean handled = false;

			// rc is read before popping. rc == 1 means the last fragment is being removed, so the
			// dimmed background frame is hidden as well.
			if (rc > 0) {
				if (onBackPressedListeners.isEmpty()) {
					handled = false;
				} else {
					OnBackPressedListener listner = onBackPressedListeners.peek();
					handled = listner.onBackPressed(); //if the listener conusmes the event, we should not handle it
				}

				if (!handled) {
					fm.popBackStackImmediate();

					if (rc == 1) {
						if (findViewById(R.id.bg_frame).getVisibility() == View.VISIBLE) {
							findViewById(R.id.bg_frame).setVisibility(View.GONE);
						}
					}
				}
			} else if (findViewById(R.id.section_filter).getVisibility() == View.VISIBLE) {
				// An open filter panel closes first, before any section navigation happens.
				mSectionFilter.show(false);
			} else if (SectionHandler.showHomePage() && findViewById(R.id.homePageGrid).getVisibility() != View.VISIBLE) {
				// When the app has a home page and another section is showing, Back returns to the
				// grid instead of leaving.
				showHomePage();
			} else //normal case
			{
				// Leaving clears the saved section id, so the next cold start does not reopen this
				// section.
				ActionX.endAppSession(this);
				ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(this);
				userPrefs.setLastOpenSectionId(0);
				super.onBackPressed();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			super.onBackPressed();
		}
	}

	/**
	 * The filter is created on demand, in case a tap arrives before initActivity has built it.
	 */
	private void showSectionFilter() {
		if (mSectionFilter == null) {
			mSectionFilter = new SectionFilter(this);
		}

		mSectionFilter.show(true);
	}

	/**
	 * Only SHOW_ARTICLE is handled here; other request codes go to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d("", "SectionFront::onActivityResult()");

		switch (requestCode) {
			case SHOW_ARTICLE:
				overridePendingTransition(R.anim.slide_left_middle, R.anim.slide_middle_to_right);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, intent);
				break;
		}
	}

	@Override
	public void onLowMemory() {
		Log.w("", "onLowMemory()");
		super.onLowMemory();
	}

	/**
	 * Binds the swipe container on first use. It registers this activity for refresh events, sets
	 * the spinner colours and uses the large spinner on tablets. Every later call returns the
	 * cached instance until setupUI resets it.
	 */
	private PullToRefresh getRefreshLayout() {
		if (null == mRefreshLayout) {
			mRefreshLayout = (PullToRefresh) findViewById(R.id.swipe_container);
			mRefreshLayout.setOnRefreshListener(this);
			mRefreshLayout.setColorSchemeResources(R.color.blue, R.color.green, R.color.orange, android.R.color.white);
			mRefreshLayout.setProgressBackgroundColor(R.color.gray);

			if (!MFApp.isPhone()) {
				mRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
			}
		}
		return mRefreshLayout;
	}

	/**
	 * Binds click handlers and list settings to the current layout; it must run after each
	 * setContentView. Any exception is printed and the remaining steps are skipped.
	 */
	private void setupUI() {
		try {
			ImageView appIcon = (ImageView) findViewById(R.id.appIcon);
			if (getResources().getBoolean(R.bool.roundAppIcon)) {
				appIcon.setBackground(null);
			}

			if (!MFApp.isPhone()) {
				findViewById(R.id.weatherLayout).setOnClickListener(this);
			}

			findViewById(R.id.appIcon).setOnClickListener(this);

			if (SectionHandler.hasRadioSection()) {
				findViewById(R.id.radioSection).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.radioSection).setVisibility(View.GONE);
			}

			findViewById(R.id.sectionName).setOnClickListener(this);

			ImageView refresh = (ImageView) findViewById(R.id.refresh);
			UIUtils.setAppColor(refresh);
			refresh = (ImageView) findViewById(R.id.selectTimelineSections);
			UIUtils.setAppColor(refresh);

			// Forces the refresh layout to be found again in the new layout rather than reusing a
			// detached one.
			mRefreshLayout = null;
			getRefreshLayout();
			header = findViewById(R.id.header);
			mListView = (ListView) findViewById(android.R.id.list);

			mListView.setOnItemClickListener(null);
			mListView.setBackgroundColor(Color.WHITE);
			mListView.setOnScrollListener(this);
			// Columns: 1 on phones, 3 on tablets in landscape and 2 on tablets in portrait.
			int numColumns = 1;

			if (!MFApp.isPhone()) {
				numColumns = UIUtils.isLandscape() ? 3 : 2;
			}

			timelineAdapter = new TimelineAdapter(this, numColumns);

			View emptyView = (View) findViewById(android.R.id.empty);
			// The empty view is stored in the list's tag; setEmptyListView and
			// setNoTimelineSectionsView read it from there, so they need setupUI to have run
			// first.
			mListView.setTag(emptyView);

			listHeader = (TextView) View.inflate(this, R.layout.list_header_layout, null);
			listHeader.setHeight((int) getResources().getDimension(R.dimen.headerHeight));
			// The header is added only when the list has none, so calling setupUI again does not
			// stack headers.
			if (mListView.getHeaderViewsCount() == 0) {
				mListView.addHeaderView(listHeader);
			}

			View menu = findViewById(R.id.sectionSelector_button);

			if (menu != null) {
				if (!getResources().getBoolean(R.bool.showMenuIconBorder)) {
					menu.setPadding(0, 0, 0, 0);
				}

				menu.setClickable(true);
				menu.setOnClickListener(this);
			}

			// The icon's background must be a GradientDrawable, because it gets a 2-pixel stroke
			// in the app colour.
			ImageView timelineIcon = (ImageView) findViewById(R.id.timeline_settings);
			UIUtils.setAppColor(timelineIcon);
			((GradientDrawable) timelineIcon.getBackground()).setStroke(2, MFApp.getAppColor());

			ProgressBar progress = (ProgressBar) findViewById(android.R.id.progress);
			UIUtils.setAppColor(progress);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Taps are ignored while a load spinner or pull-to-refresh is active. A view whose tag is a
	 * non-negative Integer counts as a content row and is opened by position before any id check.
	 * Every other view is matched by id.
	 */
	@Override
	public void onClick(View view) {
		if (view == null
				|| findViewById(android.R.id.progress).getVisibility() == View.VISIBLE
				|| getRefreshLayout().isRefreshing())
			return;

		// A missing tag or a tag that is not an Integer throws here; the empty catch leaves page
		// at -1.
		int page = -1;
		try {
			page = (Integer) view.getTag();
		} catch (Exception ex) {
		}

		//i.e this is a content view so launch it.
		if (page >= 0) {
			// For example, a row tagged 4 opens mContentList item 4 through launchContent.
			launchContent(view, page);
			return;
		}

		int viewId = view.getId();

		// The logo shows the home page when there is one; otherwise it reloads the default
		// section, except when the timeline is open.
		if (viewId == R.id.appIcon) {
			if (SectionHandler.showHomePage()) {
				showHomePage();
			} else if (mSection != null && mSection.mSectionType != SectionType.TIMELINE) {
				Analytics.logEvent("Section Navigation", "Logo Tap", null);
				WhizGoogleAnalytics.logEvent("Section Navigation", "Logo Tap", "");
				ComScoreAnalytics.onLogEvent("Section Navigation", "Logo Tap");

				SectionHandler.loadDefaultSection(false);
			}
		} else if (viewId == R.id.refresh) {
			// Swaps the refresh icon for the progress bar, then reloads as a pull-to-refresh
			// would.
			findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
			findViewById(R.id.refresh).setVisibility(View.INVISIBLE);
			onRefresh();
		} else if (viewId == R.id.sectionName) {
			// Tapping the title is ignored while the radio player shows. On the home grid it
			// redraws the grid. Otherwise it re-renders the current items, and -1 makes the
			// timestamp come from stored data.
			if (findViewById(R.id.liveAudioPlayer).getVisibility() == View.VISIBLE) {
				return;
			} else if (findViewById(R.id.homePageGrid).getVisibility() == View.VISIBLE) {
				showHomePage();
			} else if (mListView != null && mContentList != null && mContentList.size() > 0) {
				updateSection(mContentList, -1);
			}
		} else if (viewId == R.id.sectionSelector_button) {
			showSettingsFragment(false);
		} else if (viewId == R.id.radioSection) {
			SectionHandler.loadRadioSection();
		} else if (viewId == R.id.weatherLayout) {
			try {
				Analytics.logEvent("Weather", "Selection", null);
				WhizGoogleAnalytics.logScreenView("Weather", "Weather", null, null);
				ComScoreAnalytics.onLogEvent("Weather", "Weather");

				if (Weather.weatherInfo.mWeatherDetailsUrl != null) {
					// Links with this prefix are handed to AlertTable; any other URL opens in the
					// in-app web view.
					if (Weather.weatherInfo.mWeatherDetailsUrl.startsWith("scheme://")) {
						AlertTable.getSchemeDetails(this, Weather.weatherInfo.mWeatherDetailsUrl);
					} else {
						Intent webView = new Intent(this, Webkit.class);
						webView.putExtra("WebKitUrl", Weather.weatherInfo.mWeatherDetailsUrl);
						webView.putExtra("Title", "Weather");
						webView.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(webView);
						overridePendingTransition(R.anim.slide_right_to_middle, R.anim.slide_middle_to_left);
					}
				}
			} catch (Exception ex) {
			}
		} else if (viewId == R.id.closeNewsAlertBar) {
			AlertBar.closeNewsAlertBar();
		} else if (viewId == R.id.closeTVAlertBar) {
			AlertBar.closeTVAlertBar();
		} else if (viewId == R.id.closeAlertTable) {
			AlertTable.closeAlertTable();
		} else if (viewId == R.id.timeline_settings || viewId == R.id.selectTimelineSections) {
			showSectionFilter();
		} else if (viewId == R.id.share) {
			try {
				int index = (Integer) view.getTag();
				if (index >= 0) {
					ContentItem c = mContentList.get(index);
					SharingHelper sharingHelper = new SharingHelper(this, c.getTitle(), c.getShareUrl());
					sharingHelper.getSharingChoice();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Any other tapped view closes the section filter.
			try {
				mSectionFilter.show(false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}   //end onClick


	/**
	 * Slides the settings page into its own frame, puts it on the back stack and shows the dimmed
	 * background. onBackPressed or closeMenu hide that background again.
	 */
	public void showSettingsFragment(boolean isSettings) {
		Analytics.logEvent("Section Navigation", "Menu", null);
		WhizGoogleAnalytics.logEvent("Section Navigation", "Menu", "");
		ComScoreAnalytics.onLogEvent("Section Navigation", "Menu");

		Bundle b = new Bundle();
		b.putBoolean("openSettings", isSettings);
		SettingsPage settingsFrag = new SettingsPage();
		settingsFrag.setArguments(b);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.addToBackStack("SETTINGS_PAGE_FRAGMENT");
		ft.setCustomAnimations(R.anim.slide_in_left, R.anim.do_not_slide);
		ft.replace(R.id.settingsFragment, settingsFrag);
		ft.commit();

		// Brought to the front so the settings frame draws above the list and header.
		findViewById(R.id.settingsFragment).bringToFront();
		findViewById(R.id.bg_frame).setVisibility(View.VISIBLE);
	}

	/**
	 * update section time line. This will set the selected time stamp of the section
	 * @param timeInMillis the update time, or -1 to read it from the stored section data
	 */

	private void updateSectionTimestamp(long timeInMillis) {
		// For -1 the time comes from the timeline preference or from SectionTable. It is formatted
		// per the device's 12/24-hour setting, and the label is hidden when there is no section,
		// no items or no time.
		TextView timestamp = (TextView) findViewById(R.id.lastUpdated);

		if (mSection == null) {
			timestamp.setVisibility(View.GONE);
		} else {
			Date d = null;

			try {
				if (timeInMillis == -1) {
					if (mContentList == null || mContentList.size() == 0) {
						timestamp.setVisibility(View.GONE);
					} else {
						if (mSection.mSectionType == SectionType.TIMELINE) {
							ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(this);
							long ts = userPrefs.getTimelineLastUpdated();
							// A timeline timestamp of 0 or less means none has been stored, so d
							// stays null and the label is hidden.
							if (ts > 0) {
								d = new Date(ts);
							}
						} else {
							SectionTable st = new SectionTable();
							long millis = st.getLastUpdated(mSection.mSectionId);
							d = new Date(millis);
						}
					}
				} else {
					d = new Date(timeInMillis);
				}

				if (d != null) {
					int is24hr = 0;

					try {
						// A setting that is missing or not a number leaves is24hr at 0, which
						// selects the 12-hour format.
						is24hr = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.TIME_12_24);
					} catch (android.provider.Settings.SettingNotFoundException snfe) {
						Log.w("MF", "updateSectionTimestamp(): could not get system default time format");
					}

					String format;
					// For example, a time of 14:05 shows as "14:05" when the setting is 24 and as
					// "2:05 PM" otherwise, after the MM/dd/yy date.
					if (is24hr == 24) {
						format = "MM/dd/yy H:mm";
					} else {
						format = "MM/dd/yy h:mm a";
					}

					SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());

					String text = "Updated: " + sdf.format(d);
					timestamp.setVisibility(View.VISIBLE);
					timestamp.setText(text);
				} else {
					timestamp.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				timestamp.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Picks the list adapter: a new AudioSectionAdapter when the podcast player is visible, or
	 * else the shared SectionFrontAdapter. The shared one is updated for the feature row and
	 * column count before notifyDataSetChanged.
	 */
	private void updateListView(boolean isPodcastPlayerVisible) {
		int numColumns = 1;

		if (!MFApp.isPhone()) {
			numColumns = UIUtils.isLandscape() ? 3 : 2;
		}

		// The podcast player is set up and its selected story restored before the list gets its
		// adapter.
		if (isPodcastPlayerVisible) {
			AudioPlayer.initPodcastPlayer(this);
			AudioPlayer.setSelectedStory(AudioPlayer.getSelectedAudioIndex());
			mListView.setAdapter(new AudioSectionAdapter(this, numColumns));
		} else {
			if (sectionFrontAdapter == null) {
				sectionFrontAdapter = new SectionFrontAdapter(this, numColumns);
			}

			mListView.setAdapter(sectionFrontAdapter);

			try {
				// The feature row is used only when the section asks for it and the first item has
				// a non-empty icon path. A null or empty list throws, which is caught, and the
				// adapter is still notified below.
				if (mSection.mUseFeatureStory) {
					ContentItem feature = mContentList.get(0);
					sectionFrontAdapter.useFeatureRow = !TextUtils.isEmpty(feature.getIconPath());

				} else {
					sectionFrontAdapter.useFeatureRow = false;
				}

				sectionFrontAdapter.numColumns = numColumns;
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			sectionFrontAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Timeline items come from several sections, so each item's own section is looked up by its
	 * section id. All other sections use mSection.
	 */
	private NewsSection getSection(int position) {
		NewsSection section = null;
		if (mSection.mSectionType == SectionType.TIMELINE) {
			long sectionId = mContentList.get(position).getSectionID();
			section = SectionHandler.getSection(sectionId);
		} else {
			section = mSection;
		}

		return section;
	}

	/**
	 * When the pay meter is off, every item counts as subscribed. Otherwise a non-subscribed item
	 * returns false, and the user sees either the pay-meter overlay or, when it is not shown, a
	 * locked-content dialog with a login button.
	 */
	private boolean isSubscribed(int pos) {
		Subscription.Status status = PayMeterOverlay.isPayMeterEnabled(SectionFront.this) ? Subscription.getStatus(SectionFront.this, mContentList.get(pos))
				: Subscription.Status.SL_SUBSCRIBED;
		boolean ret = true;

		if (status != Subscription.Status.SL_SUBSCRIBED) {
			ret = false;
		}

		if (!ret) {
			// showOverlayIfRequired returning false means no overlay appeared, so the
			// locked-content dialog is shown instead.
			if (!PayMeterOverlay.showOverlayIfRequired(this, mContentList.get(pos))) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(SectionFront.this);
						// The login button opens the subscription web page when in-app purchase is
						// on. When the configured login type matches the string here, it opens the
						// authentication URL in the web view. Otherwise it shows the login dialog.
						if (IABConfig.useIAP(SectionFront.this)) {
							Intent loginPage = new Intent(SectionFront.this, SubscriptionPromptWebview.class);
							loginPage.putExtra("CallerActivity", StoryView.class);
							startActivity(loginPage);
						} else if (!TextUtils.isEmpty(appPrefs.getLoginType()) && appPrefs.getLoginType().equalsIgnoreCase("piano")) {
							Intent login = new Intent(SectionFront.this, Webkit.class);
							login.putExtra("WebKitUrl", appPrefs.getAuthenticationUrl());
							login.putExtra("Title", "Login");
							login.putExtra("WebkitSection", true);
							login.putExtra("FromLogin", true);
							login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							MFFragmentActivity.leaveCalled = true;
							startActivity(login);
						} else {
							LoginDialogFragment f = new LoginDialogFragment();
							f.show(getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
						}
					}
				};
				Utils.showDialog(this, R.string.locked_content, R.string.locked_content_msg, R.string.login, android.R.string.cancel, r, null);
			}
		} else {
			ret = true;
		}

		return ret;
	}

	/**
	 * When the user chose login in the pay-meter dialog, a new thread waits 500 ms and then calls
	 * showLoginPage(false).
	 */
	@Override
	public void OnPaymeterDialogClosed(boolean isLoginSelected) {
		if (isLoginSelected) {
			Thread t = new Thread() {
				public void run() {
					try {
						sleep(500);
						showLoginPage(false);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
			t.start();
		}
	}

	@Override
	public void OnAllFreeUsed() {
	}

	/**
	 * Opens the subscription web page when in-app purchase is on and no dialog is forced;
	 * otherwise it shows the login dialog. It always returns true.
	 */
	public boolean showLoginPage(boolean forceDialog) {
		boolean result = true;
		boolean useIAP = IABConfig.useIAP(this);

		if (!forceDialog && useIAP) {
			Intent sub = new Intent(this, SubscriptionPromptWebview.class);
			startActivity(sub);
		} else {
			LoginDialogFragment f = new LoginDialogFragment();
			f.show(getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
		}

		return result;
	}

	/**
	 * Returns at once for items the user may not open. Otherwise the player starts at this
	 * position with the preroll ad URL of the item's section.
	 */
	private void playVideo(int pos) {
		if (!isSubscribed(pos))
			return;

		NewsSection section = getSection(pos);

		PlayerActivity.startActivity(this, false, false, false, "", "", "", section.mPrerollAdUrl, pos);
	}

	/**
	 * Builds a photo list from the item's media list and opens the viewer. When the media list is
	 * empty, the photos are fetched from the server instead.
	 */
	private void showGallery(int position) {
		try {
			if (!isSubscribed(position))
				return;

			JSONArray medialist = null;
			Vector<ContentItem> photos;
			int numPics = 0;
			String mediaList = mContentList.get(position).getMediaList();

			if (mediaList != null && mediaList.length() > 0) {
				medialist = new JSONArray(mediaList);
				numPics = medialist.length();
			}

			// numPics > 0 implies medialist was parsed, so the loop below can index it.
			if (numPics > 0) {
				photos = new Vector<ContentItem>(numPics);

				for (int i = 0; i < numPics; i++) {
					// JSON null entries are skipped. For example, three entries with one null give
					// two photos.
					if (!medialist.isNull(i)) {
						ContentItem c = new ContentItem();
						JSONObject o = medialist.getJSONObject(i);
						String pic = o.optString("media");
						c.setUrl(pic);

						String thumbnailUrl = o.optString("thumbnail");
						c.setIconPath(thumbnailUrl);

						String caption = o.optString("caption");
						c.setDescription(caption);
						c.setShareUrl(mContentList.get(position).getShareUrl());
						photos.add(c);
					}
				}

				// Each photo carries its media URL, thumbnail, caption and the gallery's share
				// URL.
				launchPhotoViewer(mContentList.get(position).getTitle(), photos);
			} else {
				getPhotosFromServer(mContentList.get(position));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The photo list goes to PhotoViewer through its static field before the activity starts, so
	 * it must be set first. An empty list shows a toast instead.
	 */
	public void launchPhotoViewer(String galleryTitle, Vector<ContentItem> photos) {
		try {
			if (photos.size() != 0) {
				PhotoViewer.mPhotoList = photos;
				Intent photoView = new Intent(this, PhotoViewer.class);
				photoView.putExtra("AlbumTitle", galleryTitle);
				startActivity(photoView);
			} else {
				showToast("Sorry! No images in selected album. Please check again later!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the spinner, then on a worker thread asks the server for the gallery's photos. If that
	 * returns nothing, it falls back to the local database, and the spinner is hidden in the
	 * finally block.
	 */
	private void getPhotosFromServer(final ContentItem gallery) {
		getRefreshLayout().show();

		Thread t = new Thread("getGalleryContents") {
			public void run() {
				try {
					// A null or empty server result goes on to the database copy of the same
					// gallery.
					Vector<ContentItem> photos = NetworkHelper.getGalleryContents(SectionFront.this, gallery.getSectionID(), gallery.getContentId());
					if (photos == null || photos.size() == 0) {
						ContentTable ct = new ContentTable();
						photos = ct.getGalleryContent(Database.getDB(), gallery.getContentId(), SectionFront.this);
					}

					if (photos != null && photos.size() > 0) {
						launchPhotoViewer(gallery.getTitle(), photos);
					} else {
						showToastOnUiThread("Sorry! No images in selected album. Please check again later!");
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					getRefreshLayout().hide();
				}
			}
		};

		t.start();
	}

	/**
	 * StoryView gets the whole list and the item's section through static setters before it
	 * starts, so it can page from the tapped position.
	 */
	private void showStory(int pos) {
		NewsSection section = getSection(pos);
		StoryView.setContentList(mContentList);
		StoryView.setSection(section);

		Intent in = new Intent(this, StoryView.class);

		in.putExtra("ContentIdPosition", pos);

		// The timeline extra marks that items may belong to different sections.
		if (mSection.mSectionType == SectionType.TIMELINE) {
			in.putExtra("timeline", true);
		}

		startActivityForResult(in, SHOW_ARTICLE);
		overridePendingTransition(R.anim.slide_right_to_middle, R.anim.slide_middle_to_left);
	}

	/**
	 * Chooses the action from the item type: "video" and "audio" play, "gallery" opens photos, and
	 * any other type opens the story. A null type or a bad position throws and is caught.
	 */
	private void launchContent(View view, int pos) {
		try {
			String type = mContentList.get(pos).getType();

			switch (type) {
				case "video":
				case "audio":
					// Media needs a network connection; when offline only a toast is shown.
					if (NetworkHelper.isNetworkConnected(this, false)) {
						if (findViewById(R.id.podcastPlayer).getVisibility() != View.VISIBLE) {
							playVideo(pos);
						} else {
							// With the podcast player visible, audio plays inline: the current
							// track stops, the new one is selected and started, and the list is
							// redrawn to show the selection.
							AudioPlayer.stopPlaying();
							AudioPlayer.setSelectedStory(pos);
							AudioPlayer.playAudio();

							((AudioSectionAdapter) mListView.getAdapter()).notifyDataSetChanged();
						}
					} else {
						showToast("Device seems to be offline! Please connect to internet.");
					}
					break;
				case "gallery":
					showGallery(pos);
					break;
				default:
					showStory(pos);
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Removes the settings fragment with a slide-out and hides the dimmed background; it does
	 * nothing when no settings page exists.
	 */
	public void closeMenu() {
		SettingsPage f = SettingsPage.getInstance();
		if (f != null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.setCustomAnimations(R.anim.do_not_slide, R.anim.slide_out_left);
			ft.remove(f);
			ft.commit();
			findViewById(R.id.bg_frame).setVisibility(View.GONE);
		}
	}


	/**
	 * Hides the timestamp, list, grid, empty view and timeline settings, then shows the live
	 * player. A medium-rectangle ad for the section goes into the radio ad container, and playback
	 * state is reset.
	 */
	private void showRadioPlayer() {
		findViewById(R.id.lastUpdated).setVisibility(View.GONE);
		findViewById(R.id.swipe_container).setVisibility(View.GONE);
		findViewById(R.id.homePageGrid).setVisibility(View.GONE);
		findViewById(android.R.id.empty).setVisibility(View.GONE);

		if (MFApp.isPhone()) {
			findViewById(R.id.timeline_settings_layout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.timeline_settings).setVisibility(View.GONE);
		}

		findViewById(R.id.liveAudioPlayer).setVisibility(View.VISIBLE);

		AdUtils.loadDFPBannerAd(this, mSection.mDfpBannerAd, mSection.mUrl, AdSize.MEDIUM_RECTANGLE, R.id.radioAdContainer);
		LiveAudioPlayer.initLiveAudioPlayer(this, mSection);
		AudioService.updateButtonState(this, false);
	}

	/**
	 * Records the section for analytics, updates the banner and weather, and stores the section in
	 * mSection. The layout switch is posted to the UI thread, and content is downloaded for every
	 * section type except live audio.
	 */
	@Override
	public void onSectionChanged(NewsSection section, boolean forceRefresh) {
		Utils.log("onSectionChanged()");
		AnalyticsData.setSection(section.mLabel);
		WhizGoogleAnalytics.logScreenView(section.mLabel, section.mLabel, null, null);
		Crashlytics.setString("SECTION_NAME", section.mLabel);

		ComScoreAnalytics.onLogEvent(section.mLabel, section.mLabel);

		// Runs before mSection is replaced, so the banner uses the section passed in.
		if (getResources().getInteger(R.integer.adFrequency) == 0) {
			AdUtils.loadBannerAd(this, section, "");
		}

		// Update the weather
		Weather.setWeather(this, R.id.weatherLayout, false);

		//update the values for global use
		SectionFront.mSection = section;

		//make UI changes first
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread after mSection has been set, so it reads the new section.
				if (mSection.mSectionType == SectionType.LIVEAUDIO) {
					showRadioPlayer();
				} else {
					findViewById(R.id.swipe_container).setVisibility(View.VISIBLE);
					findViewById(R.id.homePageGrid).setVisibility(View.GONE);
					findViewById(R.id.liveAudioPlayer).setVisibility(View.GONE);

					// When online, a spinner shows: the pull-to-refresh one if the list is
					// visible, or the empty view's progress bar in place of its refresh button.
					if (NetworkHelper.isNetworkConnected(SectionFront.this, false)) {
						if (mListView.getVisibility() == View.VISIBLE) {
							getRefreshLayout().show();
						} else {
							findViewById(R.id.refresh).setVisibility(View.GONE);
							findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
						}
					}

					if (MFApp.isPhone()) {
						findViewById(R.id.timeline_settings_layout).setVisibility(mSection.mSectionType != SectionType.TIMELINE ? View.GONE : View.VISIBLE);
					} else {
						findViewById(R.id.timeline_settings).setVisibility(mSection.mSectionType != SectionType.TIMELINE ? View.GONE : View.VISIBLE);
					}
				}

				TextView sectionName = (TextView) findViewById(R.id.sectionName);
				sectionName.setText(mSection != null ? mSection.mLabel : "");
			}
		});

		//downlooad the contents of the section
		if (SectionFront.mSection.mSectionType != SectionType.LIVEAUDIO) {
			// Live audio sections have no item list to fetch.
			downloadSectionContent(forceRefresh);
		}
	}

	/**
	 * Loads the section contents from the cache and updates the UI.
	 */
	private long loadCachedContent(){
		// Reads cached items for the current section and returns their stored timestamp, or -1.
		// Non-timeline sections take a timestamp only when rows exist. The cached list is shown
		// when a timestamp exists or when the device is offline; offline with no cache leads to
		// the empty view.
		long lastUpdated = -1;
		Vector<ContentItem> contentList;

		// The timeline cache and its timestamp live in preferences, not in SectionTable.
		if (mSection.mSectionType == SectionType.TIMELINE) {
			contentList = TimeLine.getTimelineContentFromCache(this);

			ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(this);
			lastUpdated = userPrefs.getTimelineLastUpdated();
		} else {
			ContentTable ct = new ContentTable();
			contentList = ct.getAllContentList(mSection.mSectionId, false);

			if (contentList != null && contentList.size() > 0) {
				SectionTable st = new SectionTable();
				lastUpdated = st.getLastUpdated(mSection.mSectionId);
			}
		}

		if (lastUpdated > 0 || !NetworkHelper.isNetworkConnected(SectionFront.this, false))
			updateSection(contentList, lastUpdated);

		return lastUpdated;
	}

	/**
	 *
	 * @param forceRefresh if true, the section will refresh from server.
	 */
	private void downloadSectionContent(final boolean forceRefresh)
	{
		// Loads on a worker thread: it shows the cache first, then decides whether the server
		// needs to be called. The spinner is always hidden and the start ad offered at the end.
		Thread t = new Thread() {
			@Override
			public void run() {

				// Captured so that a result arriving after the user has switched sections is
				// dropped.
				final NewsSection loadingSection = mSection;
				// Loading the cache first puts stored items on screen before any network wait.
				long timeInMillis = loadCachedContent();
					/*
					If there are cached contents, we check for placer update. If needed, We update from server. Else we return.
					If there are no cached contents, download it from server.
					 */
				if (!forceRefresh && timeInMillis > 0 && !Utils.isUpdateNeeded(timeInMillis)) { //we have cached content. So showAppStartAd.
					// Fresh cache with no forced refresh: there is no download, and after 3
					// seconds the spinner is hidden and the start ad offered on the UI thread.
					TimerTask tt = new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									getRefreshLayout().hide();
									showAppStartAd();
								}
							});
						}
					};

					Timer t = new Timer();
					// A new Timer is created for each call and runs the task once.
					t.schedule(tt, 3000);
					return;
				}

				//cached content is missing, stale or a refresh is forced. So we download it from server.
				if (NetworkHelper.isNetworkConnected(SectionFront.this, false)) {
					// Only runs when online; offline, the cached or empty view set by
					// loadCachedContent stays.
					Vector<ContentItem> contentList;

					if (mSection.mSectionType == SectionType.TIMELINE) {
						contentList = TimeLine.getTimelineContent(SectionFront.this, forceRefresh);
					} else {
						contentList = NetworkHelper.getSectionContents(SectionFront.this, mSection, false);
					}

					// The download is applied only if the section has not changed meanwhile, and
					// either nothing was cached or something came back. For example, with items
					// cached at time T and a refresh that returns nothing, the cached list stays;
					// with no cache, an empty result shows the empty view.
					if (loadingSection == mSection && ((timeInMillis <= 0) || (contentList != null && contentList.size() > 0))) {
						Date d = new Date();
						timeInMillis = d.getTime();
						updateSection(contentList, timeInMillis);
					}
				}

				// Runs on every path that gets here, online or not.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getRefreshLayout().hide();
						showAppStartAd();
					}
				});
			}
		};

		t.start();
	}

	/**
	 * Switches between podcast and normal layout. Showing the player removes the list header and
	 * places the list below the player; hiding it restores the header and places the list below
	 * the alert bar.
	 */
	private void showAudioPlayer(boolean shouldShow) {
		View list = findViewById(R.id.list_container);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) list.getLayoutParams();

		if (shouldShow) {
			mListView.removeHeaderView(listHeader);
			params.addRule(RelativeLayout.BELOW, R.id.podcastPlayer);
			findViewById(R.id.podcastPlayer).setVisibility(View.VISIBLE);
		} else {
			if (mListView.getHeaderViewsCount() == 0) {
				mListView.addHeaderView(listHeader);
			}
			params.addRule(RelativeLayout.BELOW, R.id.alertBarLayout);
			findViewById(R.id.podcastPlayer).setVisibility(View.GONE);
		}

		list.setLayoutParams(params);
	}

	/**
	 * May be called from worker threads, so all work is posted to the UI thread.
	 */
	public void updateSection(final Vector<ContentItem> contentList, final long lastUpdated) {
		Utils.log("SectionFront.updateSection()");

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An empty result clears mContentList. A timeline whose sections can be loaded
				// shows the empty view; one with no sections chosen shows the section-picker
				// prompt instead.
				if (contentList == null || contentList.size() == 0) {
					mContentList = null;

					if (mSection.mSectionType == SectionType.TIMELINE) {
						if (TimeLine.canLoadTimeline(SectionFront.this)) {
							setEmptyListView(true);
						} else {
							getRefreshLayout().hide();
							showAppStartAd();
							setNoTimelineSectionsView();
						}
					} else {
						setEmptyListView(true);
					}
				} else {
					setEmptyListView(false);

					mContentList = contentList;
					// Stays true only if every item is audio. For example, three audio items and
					// one story give false and the normal list.
					boolean hasAudio = true;

					for (ContentItem ci : mContentList) {
						if (!ci.getType().equalsIgnoreCase("audio")) {
							hasAudio = false;
						}

						if (ci.getType().equalsIgnoreCase("liveaudio")) {
						}

						// Titles and descriptions have HTML stripped in place, on the same item
						// objects that mContentList now holds.
						ci.setTitle(Utils.stripHTMLTags(ci.getTitle()));
						ci.setDescription(Utils.stripHTMLTags(ci.getDescription()));
					}

					showAudioPlayer(hasAudio);
					updateSectionTimestamp(lastUpdated);

					try {
						if (mSection.mSectionType == SectionType.TIMELINE) {
							loadTimelineContents();
						} else {
							////check if we need to change list or show completely new view here per section

							if (contentList != null) {
								// Uses the first item's type: "gallery" or "video" fills the
								// timeline adapter, anything else fills the list adapter.
								String contentType = contentList.get(0).getType();

								if (contentType.equals("gallery") || contentType.equals("video")) {
									loadGalleryContent();
								} else {
									updateListView(hasAudio);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}


				} // if content list in not null
			}   // end run()
		}); //run on UI thread
	}   //end update section

	private void setEmptyListView(boolean shouldShow) {
		// The empty view comes from the list tag that setupUI sets, so this needs setupUI to have
		// run. Showing it hides the list, progress, section picker and timestamp, and offers the
		// refresh button.
		View emptyView = (View) mListView.getTag();

		if (shouldShow) {
			mListView.setVisibility(View.GONE);

			emptyView.setVisibility(View.VISIBLE);
			TextView t = (TextView) emptyView.findViewById(android.R.id.message);
			t.setText(R.string.noContent);
			emptyView.findViewById(R.id.refresh).setVisibility(View.VISIBLE);

			emptyView.findViewById(android.R.id.progress).setVisibility(View.GONE);
			emptyView.findViewById(R.id.selectTimelineSections).setVisibility(View.GONE);
			findViewById(R.id.lastUpdated).setVisibility(View.GONE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			emptyView.findViewById(android.R.id.progress).setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * Posts to the UI thread: it clears the items, hides the list and shows the empty view with
	 * the no-sections message and the section-picker button instead of refresh.
	 */
	private void setNoTimelineSectionsView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mContentList = null;
				mListView.setVisibility(View.GONE);

				View emptyView = (View) mListView.getTag();

				emptyView.setVisibility(View.VISIBLE);

				TextView t;
				t = (TextView) emptyView.findViewById(android.R.id.message);
				t.setText(R.string.noTimelineSections);

				emptyView.findViewById(R.id.refresh).setVisibility(View.GONE);
				emptyView.findViewById(android.R.id.progress).setVisibility(View.GONE);
				emptyView.findViewById(R.id.selectTimelineSections).setVisibility(View.VISIBLE);
			}
		});

	}

	/**
	 * Called by pull-to-refresh and by the refresh button. It requests new timeline ads,
	 * force-reloads the current section and rebuilds and updates the alert bars and table.
	 */
	@Override
	public void onRefresh() {
		if (timelineAdapter != null) {
			timelineAdapter.getAds();
		}

		if (mSection != null) {
			SectionHandler.reloadCurrentSection(true);
		}

		AlertBar.createAlerBars(this, R.id.breakingNewsLayout, R.id.liveTVLayout);
		AlertBar.update();

		AlertTable.getInstance(this, R.id.alertTableListLayout);
		AlertTable.update();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		boolean show = false;
		boolean hide = false;

		// Pull-to-refresh is enabled only while the first row is at the top, so scrolling back up
		// inside the list does not trigger it.
		if (firstVisibleItem == 0) {
			getRefreshLayout().setEnabled(true);
		} else {
			getRefreshLayout().setEnabled(false);
		}

		// With the podcast player visible the header stays fixed, and prevFirstVisibleItem is not
		// updated.
		if (findViewById(R.id.podcastPlayer).getVisibility() == View.VISIBLE) {
			return;
		}

		Animation anim = null;

		// Scrolling down (first visible row going up, for example from 3 to 5) hides a visible
		// header with a slide-up. Scrolling up shows it again with a slide-down.
		if (prevFirstVisibleItem < firstVisibleItem) {
			if (header.getVisibility() != View.GONE) {
				hide = true;
				anim = AnimationUtils.loadAnimation(this, R.anim.slide_up_hide);
			}
		} else if (firstVisibleItem < prevFirstVisibleItem) {
			if (header.getVisibility() != View.VISIBLE) {
				show = true;
				anim = AnimationUtils.loadAnimation(this, R.anim.slide_down_show);
			}
		}

		if (show || hide) {
			header.startAnimation(anim);

			if (hide) {
				header.setVisibility(View.GONE);
			} else {
				header.setVisibility(View.VISIBLE);
			}
		}

		// Stored on every call that reaches here, so the direction is always judged against the
		// last position.
		prevFirstVisibleItem = firstVisibleItem;
	}

	/**
	 * Puts the shared timeline adapter on the list and refreshes it.
	 */
	private void loadTimelineContents() {
		int numColumns = 1;

		if (!MFApp.isPhone()) {
			numColumns = UIUtils.isLandscape() ? 3 : 2;
		}

		mListView.setAdapter(timelineAdapter);
		timelineAdapter.notifyDataSetChanged();
	}

	/**
	 * After the filter changes with a refresh needed, the timeline is reloaded if any sections can
	 * be loaded; otherwise the no-sections prompt is shown.
	 */
	@Override
	public void onTimelineSettingsChanged(boolean needsRefresh) {
		if (needsRefresh) {
			if (TimeLine.canLoadTimeline(this)) {
				findViewById(R.id.selectTimelineSections).setVisibility(View.GONE);
				SectionHandler.reloadCurrentSection(true);
			} else {
				setNoTimelineSectionsView();
			}
		}
	}

	/**
	 * Logs the gallery section open, then shows its items with the shared timeline adapter.
	 */
	private void loadGalleryContent() {

		String sectionTitle = Utils.stripHTMLTags(mSection.mLabel);
		WhizGoogleAnalytics.logScreenView(sectionTitle, sectionTitle, null, null);
		Analytics.logEvent("Photo Gallery Browser", "Selection", sectionTitle);
		WhizGoogleAnalytics.logEvent("Photo Interactions", "Gallery Opened", sectionTitle, sectionTitle, null, null);

		int numColumns = 1;

		if (!MFApp.isPhone()) {
			numColumns = UIUtils.isLandscape() ? 3 : 2;
		}

		mListView.setAdapter(timelineAdapter);
		timelineAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows the foreground ad at most once per app-start flag. The interval, in minutes, comes
	 * from the interstitial config, falling back to the stored time limit when it is missing or
	 * unparsable. The ad shows when none was ever shown or the interval has passed, and never
	 * while push is unconfigured.
	 */
	public void showAppStartAd() {
		long appStartAdTime;
		int mInterval;
		ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(this);
		String adValue = appPrefs.getInterstitialAds();

		try {
			// A missing or invalid config JSON, or a value that is not a number, drops to the
			// catch and the stored limit.
			JSONObject ads = new JSONObject(adValue);
			String frequency = ads.optString("app_foreground_freq");

			if (!TextUtils.isEmpty(frequency)) {
				mInterval = Integer.parseInt(frequency);
			} else {
				ConfigPrefs.AppPrefs appPref = new ConfigPrefs.AppPrefs(this);
				mInterval = appPref.getForegroundTimeLimit();
			}
		} catch (Exception ex) {
			ConfigPrefs.AppPrefs appPref = new ConfigPrefs.AppPrefs(this);
			mInterval = appPref.getForegroundTimeLimit();
		}

		final Resources r = getResources();
		ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(this);
		int pushEnabled = userPrefs.getWhizPushEnabled();
		appStartAdTime = new ConfigPrefs.AppPrefs(this).getAppStartAdTime();
		// For example, an interval of 30 gives 1,800,000 ms, so an ad last shown 20 minutes ago is
		// skipped.
		Long mTimer = mInterval * 60 * 1000L;
		Long timeElapsed = System.currentTimeMillis() - appStartAdTime;

		if (MFApp.getAppStartAdFlag()) {
			if (appStartAdTime == 0 || timeElapsed > mTimer) {
				if (pushEnabled != r.getInteger(R.integer.pushNotConfigured)) {
					ForegroundAd.getInstance(this).showForegroundAd(this, true);
					// The show time is recorded and the flag cleared, so later calls do nothing
					// until the flag is set again.
					new ConfigPrefs.AppPrefs(this).setAppStartAdTime(System.currentTimeMillis());
					MFApp.setAppStartAdFlag(false);
				}
			}
		}
	}

	/**
	 * Only apps with a home page show the tooltip. It appears on the UI thread and fades out after
	 * 2 seconds.
	 */
	public void showToolTip() {
		if (!SectionHandler.showHomePage())
			return;

		// Counted before the limit check, so the third and later calls return without showing it.
		toolTipCount++;

		final View toolTipView = findViewById(R.id.toolTip_container);

		if (toolTipCount > 2) //show only for first two sections.
			return;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				toolTipView.setVisibility(View.VISIBLE);
			}
		});

		TimerTask tt = new TimerTask() {

			@Override
			public void run() {
				SectionFront.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						toolTipView.setVisibility(View.GONE);
						Animation anim = AnimationUtils.loadAnimation(SectionFront.this, R.anim.fade_out_tooltip);
						toolTipView.startAnimation(anim);
					}
				});
			}
		};
		Timer t = new Timer();
		t.schedule(tt, 2000);
	}

	/**
	 * Interface implementation of AudioPlayer.AudioPlayerListener
	 */
	@Override
	public void onPlaybackStatusChanged() {
		// Playback callbacks may arrive off the UI thread, so the button update is posted to it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AudioPlayer.updateButtonState();
			}
		});
	}

	/**
	 * Interface implementation of OnSectionChangeListener
	 */
	@Override
	public void onSectionChanged(NewsSection section) {
		// List, live audio and timeline sections load through SectionHandler and may show the
		// tooltip. ISAY opens a dialog, WEBKIT opens the section URL in the web view, EXTERNAL
		// goes to MFApp, and BARON_WEATHER opens the screen named by the URL.
		Log.d("", "SectionSelectorFragment::loadSection()");
		Crashlytics.setString("SECTION_NAME", section.mLabel);

		Analytics.logEvent("Section Selected", "Selection", section.mLabel);
		WhizGoogleAnalytics.logScreenView(section.mLabel, section.mLabel, null, null);

		if (section.mSectionType == SectionType.LIST
				|| section.mSectionType == SectionType.LIVEAUDIO
				|| section.mSectionType == SectionType.TIMELINE) {
			SectionHandler.loadSection(section, false);
			showToolTip();
		} else if (section.mSectionType == SectionType.ISAY) {
			ISay s = new ISay();
			s.show(getSupportFragmentManager(), "ISAY_DIALOG_FRAGMENT");
		} else if (section.mSectionType == SectionType.WEBKIT) {
			Intent webView = new Intent(this, Webkit.class);
			webView.putExtra("WebKitUrl", section.mUrl);
			webView.putExtra("Title", section.mLabel);
			webView.putExtra("WebkitSection", true);

			MFFragmentActivity.leaveCalled = true;
			startActivity(webView);
		} else if (section.mSectionType == SectionType.EXTERNAL) {
			MFApp.onSectionSelected(section);
		} else if (section.mSectionType == SectionType.BARON_WEATHER) {
			Utils.BaronType type = Utils.BaronType.FORECAST;

			try {
				// "forecast", "alerts" and "map" pick the screen, case-insensitively. Any other
				// URL does nothing, and a null URL throws and is caught.
				if (section.mUrl.equalsIgnoreCase("forecast")) {
					type = Utils.BaronType.FORECAST;
					UIUtils.launchBaron(this, type, section.mDfpBannerAd, "");
				} else if (section.mUrl.equalsIgnoreCase("alerts")) {
					type = Utils.BaronType.ALERTS;
					UIUtils.launchBaron(this, type, "", "");
				} else if (section.mUrl.equalsIgnoreCase("map")) {
					type = Utils.BaronType.RADAR;
					UIUtils.launchBaron(this, type, "", section.mDfpBannerAd);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/* Interface implementation of ActivityCompat.OnRequestPermissionsResultCallback
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Code 101 is the storage request; a denial shows a toast. Other codes go to the GPS
		// manager when use_baron is on.
		if (requestCode == 101) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
				showToast(getString(R.string.read_storage_permission_denied));
			}
		} else {
			if (getResources().getBoolean(R.bool.use_baron)) {
				GPSManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	/**
	 * Returning true consumes the Back press, so onBackPressed does not pop the fragment back
	 * stack.
	 */
	public interface OnBackPressedListener {
		boolean onBackPressed();
	}

	/**
	 * Pushed on top; the newest listener is the one asked first.
	 */
	public void addOnBackPressedListener(OnBackPressedListener listener) {
		onBackPressedListeners.add(listener);
	}

	/**
	 * Pops the most recently added listener, whichever one it is; it does nothing on an empty
	 * stack.
	 */
	public void removeOnBackPressedListener() {
		if (!onBackPressedListeners.isEmpty()) {
			onBackPressedListeners.pop();
		}
	}
}
