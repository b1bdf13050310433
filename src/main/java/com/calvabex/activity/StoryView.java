/*
 * Hosts the story reader: a ViewPager of detail fragments over a static content list, a side list
 * shown on tablets in landscape, a header with save, share, comment and font controls, a banner ad
 * slot, and cast session handling. onResume rebuilds the UI through readPrefValues, initActivity,
 * setupUI and setupViews when the activity was opened from a push or when its static state is
 * missing. If SectionFront's section or list is also missing, the user is sent back to
 * SectionFront instead. Each page change goes through onPageSelected into updateIndexText, which
 * refreshes the header buttons, logs the view and loads the article ad. The static section and
 * list are read by position from the pager throughout.
 */
package com.calvabex.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.MediaRouteButton;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvabex.actionx.ActionX;
import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.ComScoreAnalytics;
import com.calvabex.analytics.Parsely;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.castutils.ChromeCastUtils;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.exoplayer.InlineVideoPlayer;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.pager.FixedSpeedScroller;
import com.calvabex.pager.GalleryDetailFragment;
import com.calvabex.pager.Stories;
import com.calvabex.pager.StoryDetailFragment;
import com.calvabex.pager.StoryMediaFragment;
import com.calvabex.pager.StoryWorker;
import com.calvabex.pager.VideoDetailFragment;
import com.calvabex.presenter.onAdContainerReadyListener;
import com.calvabex.shareintentutils.App;
import com.calvabex.shareintentutils.AppListAdapter;
import com.calvabex.ui.UIUtils;
import com.calvabex.ui.ViewPagerForImageZoom;
import com.calvabex.utils.ConfigPrefs.AppPrefs;
import com.calvabex.utils.ConfigPrefs.UserPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Top-level activity containing ViewPager, ListView etc. for viewing stories
 */

public class StoryView extends MFFragmentActivity implements
        View.OnClickListener, OnPageChangeListener, OnItemClickListener,
        OnSeekBarChangeListener, LoginDialogFragment.LoginStatusListener, PayMeterOverlay.OnPaymeterDialogClosedListener, onAdContainerReadyListener {
    private static final int REQUEST_CODE = 15;
    /**
     * Section and list are static, so every StoryView instance shares them and they outlive the
     * activity. updateIndexText also reassigns mSection for each page shown.
     */
    private static SectionHandler.NewsSection mSection;
    private static List<ContentItem> mContentList;
    /**
     * Read from the isLaunchedFromUA extra in initActivity. When true, back and header navigation
     * reopen SectionFront instead of only finishing.
     */
    private static boolean mIsLaunchedFromUA = false;
    /**
     * Public static settings filled by readPrefValues from AppPrefs, so they can be read without
     * an instance.
     */
    public static String bannerAdScript;
    public static String htmlCopyrightText;
    public static String timeZone;
    public static String loginUrl;
    public static String loginHtml;
    public static String subscribeHtml;
    public static boolean isYouTubeAppInstalled;
    private static final int LOGIN_REQUEST = 4;
    /**
     * Hides the inherited Activity.RESULT_OK (-1), so every setResult call in this class sends 2
     * to the caller.
     */
    public static final int RESULT_OK = 2;
    public static final int CHROME_CAST = 4;
    /**
     * Set when saveStory removes a saved story. On leaving, the activity then reports RESULT_OK
     * (2).
     */
    private boolean mIsSavedStatusChanged = false;
    private ViewPagerForImageZoom mPager;
    private ListView mStoriesList;
    private StoryWorker mStoryWorker;
    private StoryPagerAdapter mAdapter;
    private ListArrayAdapter mStoryAdapter;
    private TextView txtStoryIndex;
    private View mHeader;
    private AppListAdapter mAppListAdapter;
    /**
     * Taken from the PushNotification extra in onCreate. onResume clears it and forces one full
     * rebuild.
     */
    private boolean whizPushFlag = false;
    private boolean mIsFromTimeline = false;
    private RelativeLayout rootView;
    /**
     * Set through setActiveVideoFragment. isFullScreen and the cast callbacks use it, and they
     * skip their work while it is null.
     */
    private StoryMediaFragment activeVideoFragment;
    private MediaRouteButton mMediaRouteButton;
    private CastStateListener mCastStateListener;
    private SessionManagerListener<CastSession> mSessionManagerListener;
    private CastSession mCastSession;
    /**
     * Raised by OnAllFreeUsed. The next updateIndexText refreshes the pager, skips view tracking,
     * then clears it.
     */
    private boolean mNotifyDataSetChanged = false;
    private FrameLayout adHolder = null;
    /**
     * Holds the article_banner_show_ads value parsed in onCreate. A missing key gives an empty
     * string. The banner slot and getArticleAd need this to parse as 1 and the useArticleAd
     * resource to be true.
     */
    private String useArticleAds = "0";

    public static SectionHandler.NewsSection getSection() {
        return mSection;
    }

    public static void setSection(SectionHandler.NewsSection section) {
        mSection = section;
    }

    /**
     * Refreshes the public static settings from AppPrefs. onResume calls it before each UI
     * rebuild.
     */
    public static void readPrefValues(Context context) {
        isYouTubeAppInstalled = isYouTubeAppInstalled(context);
        AppPrefs prefs = new AppPrefs(context);
        bannerAdScript = prefs.getBannerAdScript();
        htmlCopyrightText = prefs.getCopyrightText();
        timeZone = prefs.getTimezone();
        loginUrl = prefs.getLoginUrl();
        // An empty login URL falls back to the authentication URL.
        if (TextUtils.isEmpty(loginUrl))
            loginUrl = prefs.getAuthenticationUrl();

        prefs.getAuthenticationUrl();

        loginHtml = prefs.getLoginHtml();
        subscribeHtml = prefs.getSubscribeHtml();

    }

    /**
     * Returns the list set on this class, or SectionFront's list when none was set. The instance
     * methods below read StoryView.mContentList directly rather than through this getter.
     */
    public static List<ContentItem> getContentList() {
        if (mContentList != null)
            return mContentList;

        return SectionFront.mContentList;
    }

    public static void setContentList(List<ContentItem> mContentList) {
        StoryView.mContentList = mContentList;
    }

    /**
     * Asks the package manager for default activities that can view a vnd.youtube URI. Any match
     * returns true; no match or any exception returns false.
     */
    private static boolean isYouTubeAppInstalled(Context context) {
        // Detect if YouTube app is installed on this device
        try {
            Uri dummyUri = Uri.parse("vnd.youtube:dummyVideoId");
            Intent dummyIntent = new Intent(Intent.ACTION_VIEW, dummyUri);
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(dummyIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView, so the inflated layout picks it up.
        setTheme(R.style.MFTheme2);
        setPortraitOnlyOnPhone();
        setContentView(R.layout.story_view);
        adHolder = (FrameLayout) findViewById(R.id.dfp_banner_ad);
        // Cast UI and the session listener are built only when casting is configured. Otherwise
        // the route button is hidden and both listeners stay null.
        if (ChromeCastUtils.isChromeCastConfigured(this)) {
            setupCastListener();
            try {
                // Picks up a session that is already running. On failure mCastSession stays null
                // until a session callback sets it.
                mCastSession = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
            } catch (Exception e) {
                e.printStackTrace();
            }
            findViewById(R.id.media_route_button).setVisibility(View.VISIBLE);
            mMediaRouteButton = ChromeCastUtils.setUpChromecastButton(this, true);
            // Empty listener. onResume registers it and onPause removes it.
            mCastStateListener = new CastStateListener() {
                @Override
                public void onCastStateChanged(int newState) {
                }
            };
        } else {
            findViewById(R.id.media_route_button).setVisibility(View.GONE);
        }
        whizPushFlag = this.getIntent().getBooleanExtra("PushNotification", false);

        try {
            // Banner settings come from the section's JSON, or from app preferences when the
            // section has none. A missing section or bad JSON is caught, which leaves
            // useArticleAds at its default of 0.
            String bannerAds = SectionFront.mSection.mBannerAdJson;
            if (TextUtils.isEmpty(bannerAds)) {
                AppPrefs appPrefs = new AppPrefs(this);
                bannerAds = appPrefs.getBannerAds();
            }
            JSONObject jsonObject = new JSONObject(bannerAds);
            useArticleAds = jsonObject.optString("article_banner_show_ads");
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean useArticleAd = getResources().getBoolean(R.bool.useArticleAd);
        // Sizes the ad slot in dp converted to pixels. Phones and any landscape screen get 320x50,
        // 7-inch tablets in portrait 468x60, and other tablets 728x90. At density 2.0, 320x50 dp
        // becomes 640x100 px.
        if (!TextUtils.isEmpty(useArticleAds) && Integer.parseInt(useArticleAds) == 1 && useArticleAd) {
            boolean isLandscape = false;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                isLandscape = true;
            }

            if (MFApp.isPhone() || isLandscape) {
                adHolder.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
                adHolder.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            } else {
                if (MFApp.is7InchTab()) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    // Compares 600 dp in pixels with the screen width, for example 900 px at
                    // density 1.5. Both outcomes set 468x60 dp.
                    if ((600 * metrics.density) > metrics.widthPixels) {
                        adHolder.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 468, getResources().getDisplayMetrics());
                        adHolder.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                    } else {
                        adHolder.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 468, getResources().getDisplayMetrics());
                        adHolder.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                    }
                } else {
                    adHolder.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 728, getResources().getDisplayMetrics());
                    adHolder.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());
                }
            }
            adHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the player view and gallery button onto the root layout, stretched, centered and
     * raised above everything else, and locks phones to landscape. rootView is assigned in
     * setupUI, and addView rejects a view that still has a parent, so the caller must detach both
     * views first. Layout errors are logged and skipped.
     */
    public void enterFullScreen(PlayerView mPlayerView, ImageButton vGallery) {
        try {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mPlayerView.setLayoutParams(layoutParams);
            rootView.addView(mPlayerView);
            mPlayerView.bringToFront();
            rootView.addView(vGallery);
            vGallery.bringToFront();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (MFApp.isPhone())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Reverses enterFullScreen by removing both views from the root and locking phones back to
     * portrait. Reattaching the views elsewhere is left to the caller.
     */
    public void exitFullScreen(PlayerView mPlayerView, ImageButton vGallery) {
        rootView.removeView(mPlayerView);
        rootView.removeView(vGallery);
        if (MFApp.isPhone())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Only tablets relayout here. The side list switches mode, the old banner is dropped, and the
     * slot is resized with the same rules as onCreate before a new ad is requested. A null list or
     * pager ends in the catch before getArticleAd runs.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (!MFApp.isPhone()) {
            setupStoryList();

            try {
                adHolder.removeAllViews();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                boolean useArticleAd = getResources().getBoolean(R.bool.useArticleAd);
                if (!TextUtils.isEmpty(useArticleAds) && Integer.parseInt(useArticleAds) == 1 && useArticleAd) {
                    boolean isLandscape = false;
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        isLandscape = true;
                    }
                    if (MFApp.isPhone() || isLandscape) {
                        adHolder.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
                        adHolder.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                    } else {
                        if (MFApp.is7InchTab()) {
                            DisplayMetrics metrics = getResources().getDisplayMetrics();
                            if ((600 * metrics.density) > metrics.widthPixels) {
                                adHolder.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 468, getResources().getDisplayMetrics());
                                adHolder.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                            } else {
                                adHolder.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 468, getResources().getDisplayMetrics());
                                adHolder.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                            }
                        } else {
                            adHolder.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 728, getResources().getDisplayMetrics());
                            adHolder.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());
                        }
                    }
                    adHolder.setVisibility(View.VISIBLE);
                }
                ContentItem currItem = mContentList.get(mPager.getCurrentItem());
                getArticleAd();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cast button and listeners are set up again on every resume and removed in onPause.
        if (ChromeCastUtils.isChromeCastConfigured(this)) {
            findViewById(R.id.media_route_button).setVisibility(View.VISIBLE);
            mMediaRouteButton = ChromeCastUtils.setUpChromecastButton(this, true);
            ChromeCastUtils.setCastStateListener(this, mCastStateListener);
            ChromeCastUtils.setSessionManagerListener(this, mSessionManagerListener);
        } else {
            findViewById(R.id.media_route_button).setVisibility(View.GONE);
        }

        // A push launch rebuilds the UI once, at the position from the ContentIdPosition extra
        // (default 0).
        if (this.whizPushFlag) {
            this.whizPushFlag = false;
            StoryView.readPrefValues(this);
            this.initActivity();
            this.setupUI(false, this.getIntent().getIntExtra(
                    "ContentIdPosition", 0));
        } else if (mSection == null || mAdapter == null
                || mStoryWorker == null || mPager == null
                || mHeader == null || mContentList == null) {
            // Any missing piece of state triggers a rebuild, but only while SectionFront still
            // holds both its section and its list. Otherwise the user is sent back to
            // SectionFront.
            if (SectionFront.mSection != null
                    && SectionFront.mContentList != null) {
                StoryView.readPrefValues(this);
                this.initActivity();
                this.setupUI(false, this.getIntent().getIntExtra(
                        "ContentIdPosition", 0));

            } else
                this.goBackToSectionFront();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ChromeCastUtils.removeCastStateListener(this, mCastStateListener);
        ChromeCastUtils.removeSessionManagerListener(this, mSessionManagerListener);
    }

    @Override
    protected void onDestroy() {
        // Clears the crash-report keys that updateIndexText sets for the current story.
        Crashlytics.setString("STORY_URL", null);
        Crashlytics.setString("STORY_TITLE", null);

        super.onDestroy();
    }

    /**
     * Reads the launch flags. isLaunchedFromUA controls back navigation, and timeline makes
     * getSection look up each item's own section.
     */
    private void initActivity() {

        final Intent intent = this.getIntent();
        StoryView.mIsLaunchedFromUA = intent.getBooleanExtra(
                "isLaunchedFromUA", false);
        this.mIsFromTimeline = intent.getBooleanExtra("timeline", false);

    }

    /**
     * Maps the stored font size to seek bar steps as size = 80 + 20 * step, so a stored 120 shows
     * as step (120 - 80) / 20 = 2. An unset size (0 or less) is first replaced by the defaultFont
     * resource and saved. The bar is optional in the layout, so a missing one is skipped.
     */
    private void setupFontSizeSeekBar() {
        SeekBar seekBar = (SeekBar) this.findViewById(R.id.seekBar);
        if (seekBar == null)
            return;

        UserPrefs userPrefs = new UserPrefs(this);
        int progress = userPrefs.getFontSize();
        if (progress <= 0) {
            progress = this.getResources().getInteger(R.integer.defaultFont);
            userPrefs.setFontSize(progress);
        }

        // Integer division drops any remainder. A stored 130 shows as step 2 and is saved as 120
        // once the user moves the bar. The listener is attached after setProgress, so this initial
        // setting does not trigger a save.
        progress -= 80;
        seekBar.setProgress(progress / 20);
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Finds the header views, tints the icons with the app colour, wires the click handlers and
     * then builds the pager through setupViews. Any failure, such as a null section when reading
     * its label, is logged and leaves the UI partly built.
     */
    private void setupUI(boolean configChange, int position) {
        Utils.log("setupUI(" + configChange + ")");
        try {
            this.rootView = (RelativeLayout) this.findViewById(R.id.root);
            this.mHeader = this.findViewById(R.id.header);

            this.txtStoryIndex = (TextView) this
                    .findViewById(R.id.storyIndex);

            this.setupFontSizeSeekBar();

            final TextView txtSection = (TextView) this
                    .findViewById(R.id.sectionName);
            UIUtils.setAppColor(txtSection);
            // Timeline stories show SectionFront's section label; other stories show this class's
            // section label.
            txtSection.setText((this.mIsFromTimeline) ? SectionFront.mSection.mLabel
                    : StoryView.mSection.mLabel);
            this.mStoriesList = (ListView) this.findViewById(R.id.storylist);
            if (this.mStoriesList != null) {
                this.mStoriesList.setOnItemClickListener(this);
            }
            this.setupStoryList();

            final ImageView saveStory = (ImageView) this
                    .findViewById(R.id.save);
            saveStory.setOnClickListener(this);
            UIUtils.setAppColor(saveStory);

            final ImageView shareIcon = (ImageView) this
                    .findViewById(R.id.share);
            shareIcon.setOnClickListener(this);
            UIUtils.setAppColor(shareIcon);

            final ImageView ic_custom_font = (ImageView) this
                    .findViewById(R.id.fontSize);
            if (ic_custom_font != null) {
                ic_custom_font.setOnClickListener(this);
                UIUtils.setAppColor(ic_custom_font);
            }

            final ImageView backButton = (ImageView) this
                    .findViewById(R.id.back);
            UIUtils.setAppColor(backButton);

            final ProgressBar pbStoryBusy = (ProgressBar) this
                    .findViewById(R.id.busyIcon);
            UIUtils.setAppColor(pbStoryBusy);

            final ImageView comments = (ImageView) this.findViewById(R.id.comments);
            UIUtils.setAppColor(comments);
            this.setupViews(configChange, position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the side list adapter, a StoryWorker fed from Stories.storyWorkerUrlsAdapter, and a
     * pager adapter whose page count is that worker adapter's size.
     */
    private void setupViews(final boolean configChange, final int position) {
        Utils.log("setupViews(" + configChange + ")");
        this.mStoryAdapter = new ListArrayAdapter(this);
        this.mStoryWorker = new StoryWorker(this);

        this.mStoryWorker
                .setAdapter(Stories.storyWorkerUrlsAdapter);

        this.mAdapter = new StoryPagerAdapter(
                this.getSupportFragmentManager(), this.mStoryWorker
                .getAdapter().getSize());

        this.mPager = (ViewPagerForImageZoom) this.findViewById(R.id.pager);

        // Stores configChange on the pager. The first updateIndexText reads it, so a rebuild after
        // a configuration change does not log another article view.
        this.mPager.setTag(configChange);

        try {
            // Replaces ViewPager's private mScroller field by reflection with a FixedSpeedScroller
            // using an accelerating curve. If the field cannot be set, the default scroller stays.
            Interpolator interpolator = new AccelerateInterpolator();
            FixedSpeedScroller scroller = new FixedSpeedScroller(
                    this.mPager.getContext(), interpolator);
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            mScroller.set(this.mPager, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns false, so every touch still reaches the pager's own handling.
        this.mPager.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return false;
            }

        });

        this.mPager.addOnPageChangeListener(this);

        // setupViews runs on the UI thread from onResume, so runOnUiThread executes this block
        // immediately.
        this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    StoryView.this.mStoriesList.setAdapter(StoryView.this.mStoryAdapter);
                    StoryView.this.mPager.setAdapter(StoryView.this.mAdapter);

                    // A position of -1 leaves the pager on its first page without updating the
                    // header.
                    if (position != -1) {
                        StoryView.this.mPager.setCurrentItem(position);

                        // Selecting page 0 on a new pager does not change the current item, so no
                        // onPageSelected call arrives. The header is updated here instead.
                        if (position == 0) {
                            StoryView.this.updateIndexText(configChange, position);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Switches the layout rules between two modes. On tablets in landscape, the story list shows
     * at the end, the pager and index sit beside it, and the ad container matches the list's
     * width. Otherwise the list is hidden, and the pager and index sit above a full-width ad
     * container. Each branch removes the rules the other adds, so repeated calls on rotation leave
     * no conflicting rules.
     */
    private void setupStoryList() {
        if (this.mPager == null) {
            this.mPager = (ViewPagerForImageZoom) this.findViewById(R.id.pager);
        }
        android.widget.RelativeLayout.LayoutParams pagerParams = (android.widget.RelativeLayout.LayoutParams) this.mPager
                .getLayoutParams();

        android.widget.RelativeLayout.LayoutParams storyIndexParams = (android.widget.RelativeLayout.LayoutParams) this
                .findViewById(R.id.storyIndex).getLayoutParams();

        android.widget.RelativeLayout.LayoutParams adParams = (android.widget.RelativeLayout.LayoutParams) findViewById(R.id.adContainer).getLayoutParams();

        if (this.mStoriesList == null)
            this.mStoriesList = (ListView) this.findViewById(R.id.storylist);

        if (!(MFApp.isPhone()) && UIUtils.isLandscape()) {
            this.mStoriesList.setVisibility(View.VISIBLE);

            pagerParams.removeRule(RelativeLayout.ABOVE);
            pagerParams.addRule(RelativeLayout.START_OF, R.id.storylist);

            storyIndexParams.removeRule(RelativeLayout.ABOVE);
            storyIndexParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            storyIndexParams.bottomMargin = Utils.scalePixels(this, 4);
            storyIndexParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            storyIndexParams.addRule(RelativeLayout.START_OF, R.id.storylist);

            adParams.width = (int) getResources().getDimensionPixelSize(R.dimen.storyListWidth);
            adParams.addRule(RelativeLayout.ALIGN_PARENT_END);

        } else {
            this.mStoriesList.setVisibility(View.GONE);

            pagerParams.removeRule(RelativeLayout.START_OF);
            pagerParams.addRule(RelativeLayout.ABOVE, R.id.adContainer);

            storyIndexParams
                    .removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            storyIndexParams.removeRule(RelativeLayout.START_OF);
            storyIndexParams.addRule(RelativeLayout.ABOVE, R.id.adContainer);
            storyIndexParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            storyIndexParams.bottomMargin = this.getResources()
                    .getDimensionPixelSize(R.dimen.sideMargin);

            adParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            adParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
        }
    }

    /**
     * Returns the last known cast session, set in onCreate or when a session starts or resumes. It
     * is not cleared when a session ends.
     */
    public CastSession getCastSession() {
        return mCastSession;
    }

    /**
     * Builds the session listener that onResume registers. Started and resumed sessions become
     * mCastSession and notify the inline player. An ending session hands its remote stream
     * position back to the player and clears the casting status. Failure and suspend callbacks
     * only log.
     */
    private void setupCastListener() {
        mSessionManagerListener = new SessionManagerListener<CastSession>() {

            @Override
            public void onSessionEnded(CastSession session, int error) {
                Log.w("Chromecast: ", "onSessionEnded: " + error);
                // Pauses casting in the player only after a player has been set through
                // setInlineVideoPlayer.
                if (inlineVideoPlayer != null)
                    inlineVideoPlayer.onCastSessionPaused();
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                Log.w("Chromecast: ", "onSessionResumed:" + wasSuspended);
                onApplicationConnected(session);
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                Log.w("Chromecast: ", "onSessionResumeFailed: " + error);
                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                Log.w("Chromecast: ", "onSessionStarted: " + sessionId);
                onApplicationConnected(session);
                if (inlineVideoPlayer != null) {
                    inlineVideoPlayer.onCastSessionStarted();
                    if (activeVideoFragment != null) {
                        // The casting status shows the device's friendly name, with the fixed text
                        // vdoTitle as the title.
                        String deviceName = session.getCastDevice().getFriendlyName();
                        String vdoTitle = "vdoTitle";
                        activeVideoFragment.showCastingStatus(deviceName, vdoTitle);
                    }
                }
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                Log.w("Chromecast: ", "onSessionStartFailed: " + error);
                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarting(CastSession session) {
                Log.w("Chromecast: ", "onSessionStarting: " + session.toString());
            }

            @Override
            public void onSessionEnding(CastSession session) {
                Log.w("Chromecast: ", "onSessionEnding: " + session.toString());
                // Reads the remote playback position while the session still exists, then passes
                // it to the player only when both a player and an active video fragment are set.
                long streamPosition = session.getRemoteMediaClient().getApproximateStreamPosition();
                if (inlineVideoPlayer != null && activeVideoFragment != null) {
                    inlineVideoPlayer.onApplicationDisconnected(streamPosition);
                    activeVideoFragment.showCastingStatus(null, null);
                }
            }

            @Override
            public void onSessionResuming(CastSession session, String s) {
                Log.w("Chromecast: ", "onSessionResuming: " + s);
            }

            @Override
            public void onSessionSuspended(CastSession session, int i) {
                Log.w("Chromecast: ", "onSessionSuspended: " + i);
                onApplicationDisconnected();
            }

            // Shared by the start and resume callbacks. Records the session for getCastSession and
            // tells the player it is connected.
            private void onApplicationConnected(CastSession castSession) {
                Log.w("Chromecast: ", "onApplicationConnected: " + castSession.toString());
                mCastSession = castSession;
                if (inlineVideoPlayer != null)
                    inlineVideoPlayer.onApplicationConnected();
            }

            private void onApplicationDisconnected() {
                Log.w("Chromecast: ", "onApplicationDisconnected()");
            }
        };
    }

    /**
     * Set through setInlineVideoPlayer. The cast callbacks forward session changes to it and skip
     * it when it is null.
     */
    private InlineVideoPlayer inlineVideoPlayer;

    public void setInlineVideoPlayer(InlineVideoPlayer inlineVideoPlayer) {
        this.inlineVideoPlayer = inlineVideoPlayer;
    }

    public StoryWorker getStoryWorker() {
        return this.mStoryWorker;
    }

    /*
     * Notify fragments to update font size.
     */
    private void notifyFragments(int fontSize) {
        // The count treats a null list as empty, and the loop skips null entries, so only live
        // StoryDetailFragments receive the new size.
        List<Fragment> fragments = this.getSupportFragmentManager().getFragments();
        int cnt = fragments == null ? 0 : fragments.size();

        Log.e("notifyFragments", "Fragment Count: " + cnt);
        for (int i = 0; i < cnt; i++) {
            Fragment fragment = fragments.get(i);
            if (fragment == null)
                continue;

            // We only need to update font size of story fragments
            if (fragment instanceof StoryDetailFragment) {
                StoryDetailFragment detailFragment = (StoryDetailFragment) fragment;
                detailFragment.UpdateFontSize(fontSize);
            }
        }
    }

    /**
     * For example, step 3 saves and broadcasts 3 * 20 + 80 = 140. The value is read from the bar
     * itself rather than from the progress argument.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int arg1, boolean arg2) {

        if (seekBar != null) {
            // Each seek bar step adds 20 to the font size, starting at 80
            int progress = seekBar.getProgress() * 20 + 80;
            UserPrefs userPrefs = new UserPrefs(this);
            userPrefs.setFontSize(progress);
            this.notifyFragments(progress);
        }
    }

    /**
     * Required by the listener interfaces; the tracking and scroll events are not used.
     */
    public void onStartTrackingTouch(SeekBar arg0) {
    }

    public void onStopTrackingTouch(SeekBar arg0) {
    }

    public void onPageScrollStateChanged(int state) {
    }

    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    /**
     * Called by LoginDialogFragment through the listener set in showLoginPage. Because
     * StoryPagerAdapter reports POSITION_NONE, the refresh rebuilds every page.
     */
    public void onLoginStatusChanged(boolean loggedIn) {
        // Refresh views when user successfully logs in.
        if (loggedIn) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    StoryView.this.mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    /**
     * Called every time the paymeter dialog closes.
     * If user chose to login, we show the login page after closing the paymeter dialog.
     */
    public void OnPaymeterDialogClosed(boolean showLogin) {
        if (showLogin) {
            // Waits 500 ms on a new thread before calling showLoginPage, so this callback returns
            // at once. An interrupt skips the login.
            Thread thr = new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(500);
                        StoryView.this.showLoginPage(false);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };

            thr.start();
        }
    }

    @Override
    /*
     * PayMeter callback - called to tell us we've used all free articles
     */
    public void OnAllFreeUsed() {
        mNotifyDataSetChanged = true; // Data has to be refreshed on next story viewed

    }

    @Override
    @SuppressLint("NewApi")
    public void onClick(View view) {
        try {
            final int id = view.getId();
            // The current page index is read up front for the comments branch; all branches share
            // one catch.
            int storyIndex = StoryView.this.mPager.getCurrentItem();

            if (id == R.id.back || id == R.id.sectionName) {
                // While a player view is attached to the root, back first goes to the active media
                // fragment. If that returns true, the activity stays open.
                if (rootView.findViewById(R.id.my_player) != null) {
                    if (isFullScreen())
                        return;
                }
                if (mIsSavedStatusChanged) {
                    this.setResult(StoryView.RESULT_OK);
                }

                if (mIsLaunchedFromUA) {
                    this.goBackToSectionFront();
                } else {
                    this.finish();
                }


            } else if (id == R.id.save) {
                this.saveStory();
            } else if (id == R.id.comments) {
                try {
                    String commentsUrl = StoryView.mContentList.get(storyIndex).getCommentsUrl();
                    if (commentsUrl != null && commentsUrl.length() > 0) {
                        // Readers count as subscribed unless the paymeter is on. In that case only
                        // SL_SUBSCRIBED for this item opens comments, and anyone else gets a
                        // dialog whose login button calls showLoginPage(false).
                        boolean isSubscribed = true;
                        if (PayMeterOverlay.isPayMeterEnabled(this))
                            isSubscribed = (Subscription.getStatus(
                                    StoryView.this, mContentList.get(storyIndex)) == Subscription.Status.SL_SUBSCRIBED);

                        if (!isSubscribed) {
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    StoryView.this.showLoginPage(false);
                                }
                            };
                            Utils.showDialog(this, R.string.locked_content, R.string.locked_content_msg,
                                    R.string.login, android.R.string.cancel, r, null);
                        } else {
                            Analytics.logEvent("Article Comments Viewed", "Selection", this.getStoryUrl());
                            WhizGoogleAnalytics.logEvent("Article Interaction", "Comments", this.getStoryUrl(), StoryView.mSection.mLabel, null, StoryView.mSection.mSearchTerm);
                            ComScoreAnalytics.onLogEvent("Article Interaction", "Comments: " + this.getStoryUrl() + " Section Label: " + StoryView.mSection.mLabel);

                            Intent commentsIntent = new Intent(this, Webkit.class);
                            commentsIntent.putExtra("WebKitUrl", commentsUrl);
                            commentsIntent.putExtra("Title", "Comments");
                            // Comments open in the in-app web view with a fade transition, reusing
                            // an existing instance through CLEAR_TOP.
                            commentsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            this.startActivity(commentsIntent);
                            this.overridePendingTransition(R.anim.fade,
                                    R.anim.fade_out);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (id == R.id.share) {
                shareContent();
            } else if (id == R.id.fontSize) {
                // The font panel opens from the font icon and closes when the panel itself is
                // tapped.
                View fontSettings = this.findViewById(R.id.fontSettings);
                fontSettings.setVisibility(View.VISIBLE);
            } else if (id == R.id.fontSettings) {
                view.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for GET_ACCOUNTS before showing the share dialog. The answer comes back through
     * onRequestPermissionsResult with code 99.
     */
    private void shareContent() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, PERMISSIONS_REQUEST_GET_ACCOUNTS);
        } else {
            getSharingChoice();
        }
    }

    private static final int PERMISSIONS_REQUEST_GET_ACCOUNTS = 99;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_GET_ACCOUNTS: {
                // An empty results array means the request was cancelled. Sharing does not use
                // accounts, so it starts whether permission was granted or denied.
                if (grantResults.length > 0) {
                    // Permission answered, continue sharing
                    getSharingChoice();
                }
                return;
            }
        }
    }

    /**
     * Only the result code is checked. A Webkit success from any activity started for result
     * rebuilds every page, because the pager adapter recreates pages on each notify.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Webkit.RESULT_CODE_SUCCESS) {
            mAdapter.notifyDataSetChanged();
        } else if (resultCode == Webkit.RESULT_CODE_FAILURE) {
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the current section as the last one opened, then opens SectionFront with CLEAR_TOP,
     * which finishes activities stacked above an existing SectionFront, and finishes this one too.
     */
    private void goBackToSectionFront() {
        UserPrefs userPrefs = new UserPrefs(this);

        if (StoryView.mSection != null) {
            userPrefs.setLastOpenSectionId(StoryView.mSection.mSectionId);
        }

        final Intent intent = new Intent(this, SectionFront.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        finish();
    }

    /**
     * Timeline lists mix sections, so each item's section is looked up by its own section id;
     * other lists use the static section. updateIndexText stores the result back into mSection.
     */
    public SectionHandler.NewsSection getSection(int position) {
        SectionHandler.NewsSection currentSection;
        if (this.mIsFromTimeline) {
            currentSection = SectionHandler.getSection(
                    StoryView.mContentList.get(position).getSectionID());
        } else {
            currentSection = StoryView.mSection;
        }

        return currentSection;
    }

    /**
     * Video, audio and gallery items can be shared only when they carry a share URL. Other types
     * always show the share icon.
     */
    private void updateSharingButton() {
        ContentItem itemToShare = StoryView.mContentList.get(mPager.getCurrentItem());

        if (itemToShare.getType().equals("video") || itemToShare.getType().equals("audio") || itemToShare.getType().equals("gallery")) {
            if (TextUtils.isEmpty(itemToShare.getShareUrl()))
                findViewById(R.id.share).setVisibility(View.GONE);
            else
                findViewById(R.id.share).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.share).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows "n of total" with a fade-in. Clearing the running animation and any pending hide first
     * restarts the timer on each page change. Page 0 of a 5-item list shows "1 of 5".
     */
    private void showStoryIndexToast(int position) {
        txtStoryIndex.clearAnimation();
        txtStoryIndex.removeCallbacks(hideStoryIndexToast);
        txtStoryIndex.setText("" + (position + 1) + " of "
                + StoryView.mContentList.size());


        Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        txtStoryIndex.startAnimation(anim);
        txtStoryIndex.setVisibility(View.VISIBLE);

        // Hide text after 4 seconds
        txtStoryIndex.postDelayed(hideStoryIndexToast, 4000);
    }

    /**
     * Runs on each page change and after setup. It shows the header, sets mSection for the page,
     * tracks the view unless this is a refresh or a configuration rebuild, updates the index, the
     * side list and the header buttons, and finally loads ads.
     */
    private void updateIndexText(boolean configChange, int position) {
        Utils.log("updateIndexText(" + configChange + ")");
        try {
            this.showHeader(View.VISIBLE);

            if (mNotifyDataSetChanged) {
                mAdapter.notifyDataSetChanged();
            }

            mSection = this.getSection(position);

            ContentItem contentItem = StoryView.mContentList.get(position);

            // Uses the flag stored by setupViews. A true tag is cleared after one use, so only the
            // first page after a configuration rebuild is treated as a config change.
            if (this.mPager.getTag() != null)
                if ((Boolean) this.mPager.getTag()) {
                    this.mPager.setTag(null);
                    configChange = true;
                }

            // View logging, crash-report keys, the full-page ad and the paymeter overlay run only
            // for a real page view, not for a data refresh or a rebuild.
            if (!mNotifyDataSetChanged && !configChange) {
                final String url = this.getStoryUrl();
                Crashlytics.setString("STORY_URL", url);
                Crashlytics.setString("STORY_TITLE", contentItem.getTitle());
                WhizGoogleAnalytics.logScreenView(url, mSection.mSearchTerm, null, null);
                Analytics.logEvent("Article Viewed", "Selection", url);
                Parsely.trackPageView(this, url);
                AdUtils.showFullPageAdIfRequired(this, mSection);

                PayMeterOverlay.showOverlayIfRequired(this, contentItem);
            }

            this.showStoryIndexToast(position);

            if (!(MFApp.isPhone()) && UIUtils.isLandscape()) {
                this.mStoriesList.setSelection(position);
                this.mStoriesList.setItemChecked(position, true);

                // Scrolls the side list when the item is at or above the first visible row, or at
                // or past the last visible row. With rows 3 to 8 visible, positions 3 and 8
                // scroll; positions 5 and 7 do not.
                if ((this.mStoriesList.getFirstVisiblePosition() >= position)
                        || (this.mStoriesList.getLastVisiblePosition() - 1 < position)) {
                    this.mStoriesList.smoothScrollToPosition(position);
                }
            }

            // Only story items show the save and font icons. Their comments icon appears only when
            // a comments URL exists; other item types hide all three icons.
            if (contentItem.getType().equalsIgnoreCase("story")) {
                final String assetId = contentItem.getAssetId();
                final ContentTable MFTable = new ContentTable();
                final boolean saved = MFTable.isSaved(assetId,
                        contentItem.getSectionID());

                this.updateSaveButton(saved);
                this.findViewById(R.id.fontSize).setVisibility(View.VISIBLE);
                final View commentsIcon = this.findViewById(R.id.comments);
                String commentsUrl = contentItem.getCommentsUrl();
                if (commentsUrl != null && commentsUrl.length() > 0)
                    commentsIcon.setVisibility(View.VISIBLE);
                else
                    commentsIcon.setVisibility(View.GONE);
            } else {
                findViewById(R.id.comments).setVisibility(View.GONE);
                this.findViewById(R.id.save).setVisibility(View.GONE);
                this.findViewById(R.id.fontSize).setVisibility(View.GONE);
            }

            updateSharingButton();

            // A refresh pass clears the flag here, after the pager update at the top, and skips
            // the read log and article ad. The interstitial waterfall starts in both cases.
            if (mNotifyDataSetChanged) {
                mNotifyDataSetChanged = false;
            } else {
                ActionX.logReadArticle(this, mSection.mLabel);
                getArticleAd();
            }

            AdUtils.startInterstitialAdWaterfall(this, mSection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted by showStoryIndexToast; fades the index text out and hides it.
     */
    private Runnable hideStoryIndexToast = new Runnable() {
        public void run() {
            Animation anim = AnimationUtils.loadAnimation(StoryView.this, android.R.anim.fade_out);
            txtStoryIndex.startAnimation(anim);
            txtStoryIndex.setVisibility(View.GONE);

        }
    };

    /**
     * Updates the header for the new page, then calls onPageSelected(-1) on every
     * StoryDetailFragment the fragment manager holds, not only the one for the new page.
     */
    public void onPageSelected(int position) {
        updateIndexText(false, position);
        List<Fragment> fragments = this.getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof StoryDetailFragment) {
                ((StoryDetailFragment) fragment).onPageSelected(-1);
            }
        }
    }

    /**
     * Forwards the current and previous item indices to every StoryDetailFragment the fragment
     * manager holds.
     */
    public void reloadMediaFragments(int currentItem, int prevItem) {
        List<Fragment> fragments = this.getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof StoryDetailFragment) {
                ((StoryDetailFragment) fragment).reloadMediaFragments(currentItem, prevItem);
            }
        }
    }

    /**
     * Same exit path as the back icon. Reports RESULT_OK (2) when a saved status changed, then
     * returns to SectionFront for UA launches or simply finishes.
     */
    public void finishOnBackPress() {
        if (mIsSavedStatusChanged) {
            this.setResult(StoryView.RESULT_OK);
        }
        if (mIsLaunchedFromUA) {
            Log.d("", "StoryView::onBackPressed()");
            this.goBackToSectionFront();
        } else {
            finish();
        }
    }

    /**
     * Delegates back handling to the active media fragment. Returns that fragment's answer, or
     * false when none is set.
     */
    private boolean isFullScreen() {
        if (activeVideoFragment != null) {
            return activeVideoFragment.onBackPressed();
        } else {
            return false;
        }
    }

    public void setActiveVideoFragment(StoryMediaFragment videoFragment) {
        activeVideoFragment = videoFragment;
    }

    /**
     * While a player view is attached to the root, the active media fragment can keep the activity
     * open. Otherwise finishOnBackPress chooses the exit path before the default back handling
     * runs.
     */
    @Override
    public void onBackPressed() {
        if (rootView.findViewById(R.id.my_player) != null) {
            if (isFullScreen())
                return;
        }
        finishOnBackPress();
        super.onBackPressed();
    }

    /**
     * Makes the save icon visible and picks the saved or unsaved drawable.
     */
    private void updateSaveButton(boolean saved) {
        try {
            final ImageView saveStory = (ImageView) this
                    .findViewById(R.id.save);
            saveStory.setVisibility(View.VISIBLE);

            if (saved) {
                saveStory.setImageResource(R.drawable.saved);
            } else {
                saveStory.setImageResource(R.drawable.unsaved);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the saved state of the current item in ContentTable. The saved check and removal use
     * the item's own section id, while saving stores the item under the static section's id.
     */
    private void saveStory() {
        try {
            final int position = this.mPager.getCurrentItem();
            final String assetId = StoryView.mContentList.get(position).getAssetId();
            final ContentTable MFTable = new ContentTable();
            final boolean saved = MFTable.isSaved(assetId,
                    StoryView.mContentList.get(position).getSectionID());

            final ContentTable table = new ContentTable();
            if (saved) {
                final boolean success = table
                        .removeSavedStory(assetId, StoryView.mContentList
                                .get(position).getSectionID());

                if (success) {
                    this.mIsSavedStatusChanged = true;
                    this.showToast("Removed from saved stories");
                    Analytics.logEvent("Article UnSaved", "Selection",
                            this.getStoryUrl());
                    WhizGoogleAnalytics.logEvent("Article Interaction",
                            "Unsave", this.getStoryUrl(),
                            StoryView.mSection.mLabel, null,
                            StoryView.mSection.mSearchTerm);

                    ComScoreAnalytics.onLogEvent("Article Interaction", "Unsave: " + this.getStoryUrl() + " Section Label: " + StoryView.mSection.mLabel);


                    // In the saved-stories section, the removed item leaves the list and the pager
                    // gets a new adapter, because StoryPagerAdapter fixes its page count when it
                    // is built. For example, with 3 items, removing index 2 leaves 2, so index 2
                    // is out of range and the pager slides to index 1.
                    if (StoryView.mSection.mSectionType == SectionHandler.SectionType.SAVED) {
                        StoryView.mContentList.remove(position);

                        this.mStoryWorker
                                .setAdapter(Stories.storyWorkerUrlsAdapter);
                        this.mAdapter = new StoryPagerAdapter(
                                this.getSupportFragmentManager(),
                                this.mStoryWorker.getAdapter().getSize());
                        this.mPager.setAdapter(this.mAdapter);

                        if (StoryView.mContentList.size() > 0) {
                            if (position < StoryView.mContentList.size()) {
                                Animation animDragLeftRight = AnimationUtils.loadAnimation(this, R.anim.slide_right_to_middle);
                                this.mPager.setAnimation(animDragLeftRight);
                                this.mPager.setCurrentItem(position, true);

                            } else {
                                Animation animDragRightLeft = AnimationUtils.loadAnimation(this, R.anim.slide_left_middle);
                                this.mPager.setAnimation(animDragRightLeft);
                                this.mPager.setCurrentItem(position - 1, true);
                            }
                            // Updates the header, tracking and save icon for the page now showing.
                            this.updateIndexText(false, this.mPager.getCurrentItem());
                        } else {
                            // Nothing is left to show, so the activity returns RESULT_OK (2) with
                            // AllRemoved set to true and closes with a fade.
                            Intent intent = new Intent();
                            intent.putExtra("AllRemoved", true);
                            this.setResult(RESULT_OK, intent);
                            this.finish();
                            overridePendingTransition(0, R.anim.fade_out);
                        }
                    } else {
                        this.updateSaveButton(false);
                    }

                } else {
                    this.showToast("Error removing current story");
                }
            } else {
                // A failed save shows the unsaved icon; either outcome shows a toast.
                boolean savedLocally = table.saveStory(assetId, StoryView.mSection.mSectionId);
                if (savedLocally) {
                    Analytics.logEvent("Article Saved", "Selection", this.getStoryUrl());
                    WhizGoogleAnalytics.logEvent("Article Interaction", "Save", this.getStoryUrl(), StoryView.mSection.mLabel, null, StoryView.mSection.mSearchTerm);
                    ComScoreAnalytics.onLogEvent("Article Interaction", "Save: " + this.getStoryUrl() + " Section Label: " + StoryView.mSection.mLabel);

                    this.showToast("Saved current story");
                } else {
                    this.showToast("Error saving current story");
                }
                this.updateSaveButton(savedLocally);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows a custom share dialog listing the installed apps from loadInstalledApps, placed by the
     * header height and without background dimming. Icons load afterwards through LoadIconsTask
     * into the shared mAppListAdapter. Tapping an app dismisses the dialog, starts the share and
     * logs a social event.
     */
    public void getSharingChoice() {
        final Dialog dlg;

        try {
            dlg = new Dialog(StoryView.this);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Place the dialog below the header, without background dimming
            Window window = dlg.getWindow();

            // Offsets the dialog vertically by the header height.
            int cab_height = (int) getResources().getDimension(R.dimen.headerHeight);
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.y = cab_height;

            wlp.dimAmount = 0.0f;
            wlp.windowAnimations = android.R.anim.fade_in;
            window.setAttributes(wlp);

            dlg.setContentView(R.layout.custom_sharing_dialog);

            ListView listView = (ListView) dlg.findViewById(R.id.custom_share_list);
            List<App> appList = loadInstalledApps();

            mAppListAdapter = new AppListAdapter(this);
            mAppListAdapter.setListItems(appList);
            listView.setAdapter(mAppListAdapter);

            new LoadIconsTask().execute(appList.toArray(new App[appList.size()]));

            listView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    App app = (App) parent.getItemAtPosition(position);

                    String mEventType;
                    // Event names come from the package name: an exact match for the twitter
                    // package, then any name containing facebook or mail. com.android.email counts
                    // as Email Share, while com.google.android.gm contains neither word and is
                    // logged as Share.
                    if (app.getPackageName().equals("com.twitter.android")) {
                        dlg.dismiss();
                        sendToShareIntent(app.getPackageName());
                        mEventType = "Twitter Share";
                    } else {
                        dlg.dismiss();
                        sendToShareIntent(app.getPackageName());

                        if (app.getPackageName().contains("facebook")) {
                            mEventType = "Facebook Share";
                        } else if (app.getPackageName().contains("mail")) {
                            mEventType = "Email Share";
                        } else {
                            mEventType = "Share";
                        }
                    }

                    Analytics.logSocialEvent(mEventType, StoryView.this.getStoryUrl());
                    WhizGoogleAnalytics.logSocialEvent(mEventType, StoryView.this.getStoryUrl(), mSection.mLabel, mSection.mSearchTerm);

                }
            });

            // The window animation is replaced with the GrowDialog style just before showing. The
            // dialog can then be cancelled with back or an outside tap.
            dlg.getWindow().getAttributes().windowAnimations = R.style.GrowDialog;
            dlg.show();
            dlg.setCancelable(true);
            dlg.setCanceledOnTouchOutside(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks for any device account whose type contains the twitter package name. Any exception
     * while listing accounts yields false.
     */
    protected boolean isTwitterLoggedIn() {
        AccountManager manager;
        Account[] list;
        boolean twitterLoggedIn = false;

        try {
            manager = AccountManager.get(this);
            list = manager.getAccounts();

            for (Account account : list) {
                if (account.type.contains("com.twitter.android")) {
                    twitterLoggedIn = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return twitterLoggedIn;
    }

    /**
     * Returns -1 until the pager has been looked up.
     */
    public int getCurrentStoryIndex() {
        if (this.mPager == null)
            return -1;
        else
            return this.mPager.getCurrentItem();
    }

    /**
     * Returns null when the list or pager is missing or the index is out of range. Callers that
     * log analytics pass that null along.
     */
    public String getStoryUrl() {
        try {
            return StoryView.mContentList.get(this.mPager.getCurrentItem())
                    .getUri();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public ContentItem getStory() {
        try {
            return StoryView.mContentList.get(this.mPager.getCurrentItem());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds and sends the share text on a new thread; the twitter branch also shortens the URL
     * through NetworkHelper. setPackage limits the intent to the chosen app.
     */
    private void sendToShareIntent(final String pkg) {
        Thread shareThread = new Thread(new Runnable() {
            public void run() {
                try {
                    String title, url, text;
                    int position = StoryView.this.mPager.getCurrentItem();

                    AppPrefs appPrefs = new AppPrefs(StoryView.this);
                    String appname = appPrefs.getPaperName();

                    title = Utils.stripHTMLTags(StoryView.mContentList.get(position).getTitle());
                    url = StoryView.mContentList.get(position).getUri();

                    if (pkg.equals("com.twitter.android")) {
                        // Titles over 80 characters are cut to 80 plus an ellipsis, so a
                        // 100-character title becomes 83 characters before the URL and handle are
                        // added.
                        if (title.length() > 80)
                            title = title.substring(0, 80) + "...";

                        String handle = appPrefs.getTwitterHandle();
                        // A null handle becomes empty, which leaves a trailing space after the
                        // URL.
                        if (handle == null || handle.equals(""))
                            handle = "";

                        url = NetworkHelper.createShortUrl(url);

                        text = title + " " + url + " " + handle;


                    } else {
                        // Other apps get a labelled block: the title, a blank line, the link, and
                        // a closing line naming the paper from AppPrefs.
                        text = "Title:\n" + title + "\n\n" + "Link:\n" + url
                                + "\n\n" + "(Sent from " + appname + ")";
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    // The two mail packages also get a subject line.
                    if (StringUtils.equals(pkg, "com.android.email") || StringUtils.equals(pkg, "com.google.android.gm")) {
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Article from " + appname);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    shareIntent.setPackage(pkg);
                    StoryView.this.startActivity(shareIntent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        shareThread.start();
    }

    /**
     * Lists the apps that can receive plain-text ACTION_SEND, limited to the fixed package list
     * and kept in that list's order, with at most one entry per package. Returns null if the
     * package query fails.
     */
    private List<App> loadInstalledApps() {
        try {
            List<App> apps = new ArrayList<App>();

            String[] recommendedPackages = {"com.facebook.katana",
                    "com.facebook.lite",
                    "com.twitter.android",
                    "com.google.android.apps.plus",
                    "com.android.email",
                    "com.google.android.gm",
                    "com.android.mms",
                    "com.ideashower.readitlater.pro",
                    "com.instapaper.android",
                    "com.whatsapp",
                    "com.whatsapp.w4b"
            };
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            PackageManager pm = getPackageManager();
            List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
            PackageManager pkgManager = this.getPackageManager();

            for (String packageName : recommendedPackages) {
                for (ResolveInfo info : infos) {
                    String packageItemName = info.activityInfo.packageName;
                    if (packageName.equals(packageItemName)) {
                        App app = new App();
                        String title = info.activityInfo.loadLabel(pkgManager).toString();

                        app.setTitle(title);
                        app.setPackageName(packageItemName);
                        apps.add(app);

                        break;
                    }
                }
            }

            return apps;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Animates the header in or out and moves the side list with it: below the header when shown,
     * to the top when hidden. Nothing changes while a player view is attached to the root, or when
     * the header already has the requested visibility.
     */
    public void showHeader(int visibility) {
        if (rootView.findViewById(R.id.my_player) != null)
            return;

        if (this.mHeader.getVisibility() == visibility)
            return;

        Animation anim;
        RelativeLayout.LayoutParams lp = null;

        if (this.mStoriesList != null)
            lp = (RelativeLayout.LayoutParams) this.mStoriesList.getLayoutParams();

        if (visibility == View.VISIBLE) {
            anim = AnimationUtils.loadAnimation(StoryView.this, R.anim.slide_down_show);

            if (lp != null) {
                // A rule value of 0 removes that rule, so only one of ALIGN_PARENT_TOP and BELOW
                // is active at a time.
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                lp.addRule(RelativeLayout.BELOW, R.id.header);
            }
        } else {
            anim = AnimationUtils.loadAnimation(StoryView.this, R.anim.slide_up_hide);

            if (lp != null) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.addRule(RelativeLayout.BELOW, 0);
            }
        }

        if (lp != null)
            this.mStoriesList.setLayoutParams(lp);

        this.mHeader.startAnimation(anim);
        this.mHeader.setVisibility(visibility);
    }

    /**
     * Shows the proper login prompt. This can be either the native full screen login dialog or a login page embedded in a webview.
     */
    public boolean showLoginPage(boolean forceLogin) {
        // With in-app purchase on and no forced login, the subscription prompt opens for result
        // with LOGIN_REQUEST. Otherwise the matching login type opens the web login with
        // REQUEST_CODE, and any other type opens LoginDialogFragment, which reports back through
        // onLoginStatusChanged. Always returns true.
        boolean showSoftPaywallPrompt = IABConfig.useIAP(this);
        AppPrefs prefs = new AppPrefs(this);
        if (!forceLogin && showSoftPaywallPrompt) {
            Intent intent = new Intent(this, SubscriptionPromptWebview.class);
            intent.putExtra("CallerActivity", StoryView.class);
            startActivityForResult(intent, LOGIN_REQUEST);
        } else {
            if (!TextUtils.isEmpty(prefs.getLoginType()) && prefs.getLoginType().equalsIgnoreCase("piano")) {
                Intent intent = new Intent(this, Webkit.class);
                intent.putExtra("WebKitUrl", prefs.getAuthenticationUrl());
                intent.putExtra("Title", "Login");
                intent.putExtra("WebkitSection", true);
                intent.putExtra("FromLogin", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                leaveCalled = true;
                startActivityForResult(intent, REQUEST_CODE);
            } else {
                LoginDialogFragment loginDialog = new LoginDialogFragment();
                loginDialog.setLoginStatusListener(this);
                loginDialog.show(getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
            }
        }
        return true;
    }

    /*
     * Update ViewPager data when article is accessed
     */
    public void reloadStories() {
        // Rebuilds every page, because StoryPagerAdapter returns POSITION_NONE for all fragments.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A tap in the side list selects that page, and the change then goes through onPageSelected.
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position,
                            long arg3) {
        this.mPager.setCurrentItem(position);
    }

    /**
     * The page count is fixed at construction, so a changed list needs a new adapter, as saveStory
     * builds. Each page's fragment is chosen by the item type at that position: gallery, then
     * video or audio, with everything else shown as a story.
     */
    private class StoryPagerAdapter extends FragmentStatePagerAdapter {
        private final int mSize;

        public StoryPagerAdapter(FragmentManager fm, int size) {
            super(fm);
            this.mSize = size;
        }

        public int getCount() {
            return this.mSize;
        }

        public Fragment getItem(int position) {
            String type = StoryView.mContentList.get(position).getType();
            if (type.equals("gallery"))
                return GalleryDetailFragment.newInstance(position);
            else if (type.equals("video") || type.equals("audio"))
                return VideoDetailFragment.newInstance(position);
            else
                return StoryDetailFragment.newInstance(position);
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged destroy and recreate every page instead of
         * keeping the existing fragments.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }


    /**
     * Reads the static content list directly instead of its own items, so getCount follows
     * mContentList and is 0 when the list is null. The -1 layout resource is never inflated,
     * because getView builds its rows itself.
     */
    private class ListArrayAdapter extends ArrayAdapter<ContentItem> {
        private final DisplayImageOptions imgOptions;

        public ListArrayAdapter(Context context) {
            super(context, -1);
            this.imgOptions = Utils.getImageOptions();

        }

        class ViewHolder {
            public TextView title;
            public ImageView thumb;
            public int position;
            public View type;
            public View thumbsLayout;
        }

        /**
         * Looks only at the first media entry. Video or audio in any case gives true, another type
         * false, a null first entry true, and an empty array false. Malformed JSON throws, and
         * getView's catch absorbs it.
         */
        private boolean hasAllVideos(String mediaJson) throws JSONException {
            JSONArray mediaArray = new JSONArray(mediaJson);
            boolean isVideo = false;
            if (mediaArray.length() > 0) {
                if (!mediaArray.isNull(0)) {
                    String mediaType = mediaArray.getJSONObject(0).optString("type");
                    if (mediaType.equalsIgnoreCase("video") || mediaType.equalsIgnoreCase("audio"))
                        isVideo = true;
                    else
                        isVideo = false;
                    return isVideo;
                }
                return true;
            }
            return false;
        }

        public int getCount() {
            return StoryView.mContentList != null ? StoryView.mContentList.size()
                    : 0;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder = null;

                // Recycled rows keep their ViewHolder in the view tag; new rows inflate the layout
                // and store a holder.
                if (convertView != null)
                    holder = (ViewHolder) convertView.getTag();

                if (convertView == null) {
                    convertView = View.inflate(StoryView.this,
                            R.layout.quick_story_list_row, null);
                    holder = new ViewHolder();

                    holder.position = position;

                    holder.title = (TextView) convertView.findViewById(R.id.title);
                    holder.thumb = (ImageView) convertView
                            .findViewById(R.id.thumbnail);
                    holder.type = convertView.findViewById(R.id.type);
                    holder.thumbsLayout = convertView.findViewById(R.id.thumbsLayout);
                    convertView.setTag(holder);
                }

                ContentItem item = StoryView.mContentList.get(position);
                if (item != null) {
                    holder.title.setText(Utils.stripHTMLTags(item.getTitle()));

                    final String iconPath = item.getIconPath();
                    // Rows without an icon hide the thumbnail area. With an icon, the image loads
                    // through ImageLoader, and the type badge shows only when hasVideo is true and
                    // the first media entry is video or audio.
                    if (!TextUtils.isEmpty(iconPath)) {
                        holder.thumbsLayout.setVisibility(View.VISIBLE);
                        ImageLoader.getInstance().displayImage(iconPath,
                                holder.thumb, this.imgOptions);

                        if (item.hasVideo()) {
                            if (hasAllVideos(item.getMediaList()))
                                holder.type.setVisibility(View.VISIBLE);
                            else
                                holder.type.setVisibility(View.GONE);
                        } else
                            holder.type.setVisibility(View.GONE);
                    } else {
                        holder.thumbsLayout.setVisibility(View.GONE);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If inflation failed, an empty View is returned so the list never receives null.
            if (convertView == null) {
                convertView = new View(StoryView.this);
            }
            return convertView;
        }

    }

    /**
     * Requests a banner on the UI thread using SectionFront's section, passing this activity as
     * the ready listener. The request runs only when useArticleAds parses as 1 and the
     * useArticleAd resource is true.
     */
    private void getArticleAd() {
        final boolean useArticleAd = getResources().getBoolean(R.bool.useArticleAd);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(useArticleAds) && Integer.parseInt(useArticleAds) == 1 && useArticleAd) {
                    AdUtils.initBannerAdWaterFall(StoryView.this, SectionFront.mSection, StoryView.this, true);
                }
            }
        });
    }

    /**
     * Replaces any banner already in the slot with the new view and shows the slot.
     */
    @Override
    public void onAdContainerReady(View bannerView) {
        try {
            adHolder.removeAllViews();
            adHolder.addView(bannerView);
            adHolder.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Loads the launcher icons of the share target apps in the background
    private class LoadIconsTask extends
            AsyncTask<App, Void, Void> {

        /**
         * Collects each app's launcher activity icon by package name; apps without a launch
         * intent, or whose lookup fails, map to null. The map is handed to mAppListAdapter from
         * the background thread, and onPostExecute redraws the list on the UI thread.
         */
        @Override
        protected Void doInBackground(App... params) {
            Map<String, Drawable> icons = new HashMap<String, Drawable>();
            PackageManager pm = StoryView.this.getApplicationContext().getPackageManager();

            for (App app : params) {
                String packageName = app.getPackageName();
                Drawable drawable = null;

                try {
                    Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
                    if (launchIntent != null)
                        drawable = pm.getActivityIcon(launchIntent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                icons.put(app.getPackageName(), drawable);
            }

            StoryView.this.mAppListAdapter.setIcons(icons);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            StoryView.this.mAppListAdapter.notifyDataSetChanged();
        }
    }
}
