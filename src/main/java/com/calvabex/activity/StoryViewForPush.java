/*
 * Shows one story opened from a push notification in a pager, with a header toolbar for saving,
 * sharing, comments and font size, and an optional Chromecast button. The launching intent
 * supplies the story's XML URL and content item. initActivity turns these into a push-story
 * section and a one-item list, held in static fields that other classes read through getSection
 * and getContentList. onResume builds whatever is missing in the order initActivity, setupUI,
 * loadStory, and each page selection runs updateIndexText to refresh the toolbar, log analytics
 * and load ads. Sharing checks the accounts permission, lists a fixed set of installed share
 * targets in a dialog, loads their icons in the background and builds the message on a worker
 * thread.
 */
package com.calvabex.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.MediaRouteButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.google.android.gms.cast.framework.CastStateListener;
import com.calvabex.actionx.ActionX;
import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.ComScoreAnalytics;
import com.calvabex.analytics.Parsely;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.castutils.ChromeCastUtils;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.pager.FixedSpeedScroller;
import com.calvabex.pager.Stories;
import com.calvabex.pager.StoryDetailFragment;
import com.calvabex.pager.StoryWorker;
import com.calvabex.shareintentutils.App;
import com.calvabex.shareintentutils.AppListAdapter;
import com.calvabex.ui.UIUtils;
import com.calvabex.ui.ViewPagerForImageZoom;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * The activity is its own listener for clicks, page changes, list items and the font seek bar;
 * setupUI, setupViews and setupFontSizeSeekBar register it on the matching views.
 */
public class StoryViewForPush extends MFFragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Intent extra key for the story XML URL; initActivity reads it and stores it as the section
     * URL.
     */
    public static final String KEY_PUSH_STORY_URL = "whizStoryXmlUrl";
    /**
     * Intent extra key for the serialized ContentTable.ContentItem that becomes the single entry
     * of the content list.
     */
    public static final String KEY_PUSH_STORY_ITEM = "StoryFromPush";

    private View mHeader;

    private static final int PERMISSIONS_REQUEST_GET_ACCOUNTS = 99;
    private StoryPagerAdapter mAdapter;
    private ViewPagerForImageZoom mPager;
    /**
     * Static, so getSection() can hand it out without an activity reference; it is assigned only
     * in initActivity and survives the activity instance.
     */
    private static SectionHandler.NewsSection mSection;
    /**
     * Static list that setContentList may replace from outside; when onResume finds any required
     * piece null, initActivity overwrites this list with a fresh one built from the intent.
     */
    private static List<ContentTable.ContentItem> mContentList;
    private StoryWorker mStoryWorker;
    /**
     * Replaced each time the share dialog opens; LoadIconsTask writes icons into whichever adapter
     * this field holds when the task runs.
     */
    private AppListAdapter mAppListAdapter;
    private String storyXmlUrl;
    private MediaRouteButton mMediaRouteButton;
    /**
     * Created only when Chromecast is configured; onResume registers it and onPause removes it,
     * and its callback does nothing.
     */
    private CastStateListener mCastStateListener;

    public static void setContentList(List<ContentTable.ContentItem> contentList) {
        mContentList = contentList;
    }

    public static SectionHandler.NewsSection getSection() {
        return mSection;
    }

    /**
     * Only inflates the layout and sets up the cast button. The pager, header and content list are
     * still null afterwards, so the first onResume builds them.
     */
    public void onCreate(Bundle icicle)

    {
        super.onCreate(icicle);
        setTheme(R.style.MFTheme2);
        setPortraitOnlyOnPhone();

        setContentView(R.layout.story_view);
        if (ChromeCastUtils.isChromeCastConfigured(this)){
            findViewById(R.id.media_route_button).setVisibility(View.VISIBLE);
            mMediaRouteButton = ChromeCastUtils.setUpChromecastButton(this,true);
            mCastStateListener = new CastStateListener() {
                @Override
                public void onCastStateChanged(int newState) {
                }
            };
        }
        else {
            findViewById(R.id.media_route_button).setVisibility(View.GONE);
        }


    }

    /**
     * Reinflates the layout and rebuilds the toolbar and pager with the static section and list as
     * they are, without rereading the intent.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A new content view replaces every view, so the header, buttons and pager must be looked
        // up again by setupUI before loadStory touches mPager.
        setContentView(R.layout.story_view);
        if (ChromeCastUtils.isChromeCastConfigured(this)){
            findViewById(R.id.media_route_button).setVisibility(View.VISIBLE);
            mMediaRouteButton = ChromeCastUtils.setUpChromecastButton(this,true);
        }
        else {
            findViewById(R.id.media_route_button).setVisibility(View.GONE);
        }
        // Passing true tags the new pager, so the following updateIndexText skips analytics and
        // the interstitial ad and a rotation is not logged as a fresh article view.
        setupUI(true);
        loadStory();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ChromeCastUtils.isChromeCastConfigured(this)){
            findViewById(R.id.media_route_button).setVisibility(View.VISIBLE);
            mMediaRouteButton = ChromeCastUtils.setUpChromecastButton(this,true);
            ChromeCastUtils.setCastStateListener(this,mCastStateListener);
        }
        else {
            findViewById(R.id.media_route_button).setVisibility(View.GONE);
        }
        // Any missing piece triggers a full rebuild. This always happens on the first resume after
        // onCreate, and again whenever a static was cleared while the activity was away.
        if (mSection == null || mAdapter == null || mStoryWorker == null || mPager == null || mHeader == null || mContentList == null) {
            initActivity();
            // Order matters: setupUI finds mPager and mHeader, which loadStory and updateIndexText
            // dereference, and initActivity must first fill mSection and mContentList.
            setupUI(false);
            loadStory();
        }
    }

    /**
     * Builds a PUSH_STORY section with the fixed push section id, the localized push title, an
     * empty product code, the given XML URL as its URL and the DFP banner ad setting from app
     * prefs.
     */
    public static SectionHandler.NewsSection createSection(Context context, String XmlUrl) {
        SectionHandler.NewsSection section = new SectionHandler.NewsSection();
        section.mSectionType = SectionHandler.SectionType.PUSH_STORY;
        section.mSectionId = SectionHandler.NewsSection.PUSH_STORY_SECTION_ID;
        section.mLabel = context.getString(R.string.push_section_title);
        section.mProductCode = "";
        section.mUrl = XmlUrl;
        section.mDfpBannerAd = new ConfigPrefs.AppPrefs(context).getDfpBannerAd();
        return section;
    }

    private void initActivity() {
        storyXmlUrl = getIntent().getStringExtra(KEY_PUSH_STORY_URL);
        mSection = createSection(this, storyXmlUrl);
        ContentTable.ContentItem contentItem = (ContentTable.ContentItem) getIntent().getSerializableExtra(KEY_PUSH_STORY_ITEM);
        // The list always has exactly one entry; it is null when the intent carries no item under
        // KEY_PUSH_STORY_ITEM.
        mContentList = new Vector<ContentTable.ContentItem>();
        mContentList.add(contentItem);
        StoryView.readPrefValues(this);
    }


    /**
     * Creates a fresh StoryWorker and pager adapter on each call, so calling it again after a
     * configuration change discards the old adapter's page count.
     */
    private void loadStory() {
        // runOnUiThread runs the block at once when already on the UI thread, as it is from
        // onResume and onConfigurationChanged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStoryWorker = new StoryWorker(StoryViewForPush.this);
                mStoryWorker.setAdapter(Stories.pushStoryWorkerAdapter);
                // The page count is fixed when the adapter is built, so a change in list size
                // needs a new adapter, as saveStory does.
                mAdapter = new StoryPagerAdapter(getSupportFragmentManager(), mStoryWorker.getAdapter().getSize());
                mPager.setAdapter(mAdapter);
                mPager.setCurrentItem(0);
                // Runs the per-article pass (toolbar state, analytics, ads) for the first page.
                StoryViewForPush.this.updateIndexText(false);
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
        ChromeCastUtils.removeCastStateListener(this,mCastStateListener);
    }

    /**
     * Maps the stored font size to seek bar steps of 20 starting at 80. For example, a size of 120
     * gives (120 - 80) / 20 = progress 2, and integer division turns 110 into progress 1.
     */
    private void setupFontSizeSeekBar() {

        SeekBar seek = (SeekBar) findViewById(R.id.seekBar);
        ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(this);

        int fontSize = prefs.getFontSize();
        // A stored size of zero or less counts as unset; the resource default is written back so
        // later reads get a real value.
        if (fontSize <= 0)
        {
            fontSize = getResources().getInteger(R.integer.defaultFont);
            prefs.setFontSize(fontSize);
        }
        fontSize -= 80;
        seek.setProgress(fontSize / 20);

        // The listener is attached after setProgress, so the initial positioning does not fire
        // onProgressChanged and rewrite the preference.
        seek.setOnSeekBarChangeListener(this);

    }

    /**
     * Every lookup sits in one try block, so an exception from a missing view only gets logged,
     * and everything after it is skipped, including setupViews and so the pager lookup.
     */
    private void setupUI(boolean configChanged) {
        Utils.log("setupUI" + "(" + configChanged + ")");
        try {

            mHeader = findViewById(R.id.header);

            // Index, section name, comments and share start hidden; updateIndexText then decides
            // per item which of comments, share, save and font size to show.
            findViewById(R.id.storyIndex).setVisibility(View.GONE);
            findViewById(R.id.sectionName).setVisibility(View.GONE);
            findViewById(R.id.comments).setVisibility(View.GONE);
            findViewById(R.id.share).setVisibility(View.GONE);

            setupFontSizeSeekBar();
            View view = findViewById(R.id.storylist);
            if(view!=null)
                view.setVisibility(View.GONE);

            ImageView saveButton = (ImageView) findViewById(R.id.save);
            saveButton.setOnClickListener(this);
            UIUtils.setAppColor(saveButton);

            ImageView shareButton = (ImageView) findViewById(R.id.share);
            shareButton.setOnClickListener(this);
            UIUtils.setAppColor(shareButton);


            ImageView fontSizeButton = (ImageView) findViewById(R.id.fontSize);
            fontSizeButton.setOnClickListener(this);
            UIUtils.setAppColor(fontSizeButton);

            ImageView backButton = (ImageView) findViewById(R.id.back);
            UIUtils.setAppColor(backButton);

            ProgressBar busyIndicator = (ProgressBar) findViewById(R.id.busyIcon);
            UIUtils.setAppColor(busyIndicator);

            ImageView commentsButton = (ImageView) findViewById(R.id.comments);
            UIUtils.setAppColor(commentsButton);

            setupViews(configChanged);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the pager, tags it with the configuration-change flag read by updateIndexText, swaps
     * in a FixedSpeedScroller and registers the activity for page changes.
     */
    private void setupViews(boolean configChanged) {
        Utils.log("setupViews" + "(" + configChanged + ")");
        mPager = (ViewPagerForImageZoom) findViewById(R.id.pager);
        // A Boolean tag; updateIndexText treats true as a request to skip analytics and ads once,
        // then clears it to null.
        mPager.setTag(configChanged);

        try {
            AccelerateInterpolator quntic = new AccelerateInterpolator();
            FixedSpeedScroller scroller = new FixedSpeedScroller(mPager.getContext(), quntic);
            // Replace the pager's private scroller to control the paging speed
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            // If the private field cannot be found or written, the exception is only logged and
            // the pager keeps its default scroller.
            mScroller.setAccessible(true);
            mScroller.set(mPager, scroller);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning false leaves every touch event to the pager's own handling.
        mPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        // Each inflated pager is a new view, so one registration per pager reaches this activity.
        mPager.addOnPageChangeListener(this);
    }


    /**
     * Returns the static list itself, which is null until initActivity or setContentList assigns
     * it.
     */
    public static List<ContentTable.ContentItem> getContentList() {
        if (mContentList != null)
            return mContentList;
        return null;
    }

    public StoryWorker getStoryWorker() {
        return mStoryWorker;
    }


    /**
     * Pushes a new font size to every StoryDetailFragment the fragment manager currently holds;
     * other fragment types are ignored.
     */
    private void notifyFragments(int fontSize) {
        List<Fragment> fragmentList = getSupportFragmentManager()
                .getFragments();
        int fragListSize = 0;
        // The support FragmentManager may return null when no fragments were added, which is
        // treated as an empty list.
        if (fragmentList == null)
            fragListSize = 0;
        else
            fragListSize = fragmentList.size();
        Log.e("notifyFragments", "Fragment Count: " + fragListSize);
        for (int i = 0; i < fragListSize; i++) {
            Fragment currentFrag = fragmentList.get(i);
            // The fragment list can contain null slots for removed fragments, so these are
            // skipped.
            if (currentFrag == null)
                continue;
            if (currentFrag instanceof StoryDetailFragment) {
                ((StoryDetailFragment) currentFrag).UpdateFontSize(fontSize);
            }
        }
    }


    /**
     * Converts the seek bar step back to a size with size = progress * 20 + 80 (progress 3 gives
     * 140), saves it to user prefs and applies it to the open pages at once.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

        if (seekBar != null) {
            int fontSize = (seekBar.getProgress() * 20) + 80;
            new ConfigPrefs.UserPrefs(this).setFontSize(fontSize);
            notifyFragments(fontSize);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @SuppressLint("NewApi")
    public void onClick(View view) {

        try {
            int id = view.getId();
            // Read before the branch because the comments handler indexes mContentList with it; a
            // null pager throws here and is only logged.
            int currentItem = mPager.getCurrentItem();

            if (id == R.id.back || id == R.id.sectionName) {
                finish();
            } else if (id == R.id.save) {
                saveStory();
            } else if (id == R.id.comments) {
                try {
                    // Comments open only for an item with a non-empty comments URL; the exception
                    // handler covers an index outside the list.
                    String url = mContentList.get(currentItem).getCommentsUrl();
                    if (url != null && url.length() > 0) {
                        Analytics.logEvent("Article Comments Viewed",
                                "Selection", getStoryUrl());
                        WhizGoogleAnalytics.logEvent("Article Interaction", "Comments", getStoryUrl(), mSection.mLabel, null, mSection.mSearchTerm);
                        ComScoreAnalytics.onLogEvent("Article Interaction", "Comments: " + getStoryUrl() + " Section Label: " + mSection.mLabel);
                        Intent intent = new Intent(StoryViewForPush.this,
                                Webkit.class);
                        intent.putExtra("WebKitUrl", url);
                        intent.putExtra("Title", "Comments");
                        // CLEAR_TOP reuses an existing Webkit activity on the back stack instead
                        // of stacking another one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        StoryViewForPush.this.startActivity(intent);
                        StoryViewForPush.this.overridePendingTransition(
                                R.anim.fade, R.anim.fade_out);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (id == R.id.share) {
                shareContent();
            } else if (id == R.id.fontSize) {
                // The font panel is shown here; a click that reaches this handler from the panel
                // itself hides it again.
                View fontSettings = findViewById(R.id.fontSettings);
                fontSettings.setVisibility(View.VISIBLE);
            } else if (id == R.id.fontSettings) {
                view.setVisibility(View.GONE);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GET_ACCOUNTS must be granted before the share dialog opens; if it is not, the request goes
     * out under code 99 and onRequestPermissionsResult continues from there.
     */
    private void shareContent() {
        int hasPermission = ContextCompat.checkSelfPermission(StoryViewForPush.this, Manifest.permission.GET_ACCOUNTS);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(StoryViewForPush.this,
                    new String[]{Manifest.permission.GET_ACCOUNTS},
                    PERMISSIONS_REQUEST_GET_ACCOUNTS);
        } else {
            getSharingChoice();
        }
    }

    /**
     * For request code 99, opens the share dialog whenever the result array is non-empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_GET_ACCOUNTS:
                if (grantResults.length > 0) {
                    getSharingChoice();
                }
        }
    }

    /**
     * The position is ignored; every page shares the single push section.
     */
    public SectionHandler.NewsSection getSection(int position) {
        return mSection;
    }

    /**
     * Video, audio and gallery items show the share button only when they have a share URL; every
     * other type always shows it.
     */
    private void updateSharingButton() {
        ContentTable.ContentItem contentItem = mContentList.get(mPager.getCurrentItem());
        if (contentItem.getType().equals("video")
                || contentItem.getType().equals("audio")
                || contentItem.getType().equals("gallery")) {
            if (TextUtils.isEmpty(contentItem.getShareUrl()))
                findViewById(R.id.share).setVisibility(View.GONE);
            else
                findViewById(R.id.share).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.share).setVisibility(View.VISIBLE);
    }

    /**
     * Refreshes the header and toolbar for the story, logs the article view and handles ads,
     * unless skipInterstitialAd is set or the pager carries the true configuration-change tag.
     */
    private void updateIndexText(boolean skipInterstitialAd) {
        Utils.log("updateIndexText" + "(" + skipInterstitialAd + ")");
        try {
            showHeader(View.VISIBLE);
            // Always reads the first list entry, so the toolbar reflects item 0 whatever page is
            // selected.
            ContentTable.ContentItem cItem = mContentList.get(0);
            // The tag is consumed here, so only the first pass after a configuration change skips
            // analytics and ads.
            if (mPager.getTag() != null && ((Boolean) mPager.getTag())) {
                skipInterstitialAd = true;
                mPager.setTag(null);
            }

            if (!skipInterstitialAd) {
                ActionX.logReadArticle(this, mSection.mLabel);
                WhizGoogleAnalytics.logScreenView(getStoryUrl(), mSection.mSearchTerm, null, null);
                Analytics.logEvent("Article Viewed",
                        "Selection", getStoryUrl());
                Parsely.trackPageView(this, getStoryUrl());
                AdUtils.showFullPageAdIfRequired(this, mSection);
            }
            // Only items of type story (any letter case) get save, font size and possibly
            // comments; any other type hides all three.
            if (cItem.getType().equalsIgnoreCase("story")) {
                String id = cItem.getAssetId();
                boolean isSaved = new ContentTable().isSaved(id, cItem.getSectionID());
                updateSaveButton(isSaved);
                findViewById(R.id.fontSize).setVisibility(View.VISIBLE);

                View commentsButton = findViewById(R.id.comments);
                String url = cItem.getCommentsUrl();
                if (url != null && url.length() > 0)
                    commentsButton.setVisibility(View.VISIBLE);
                else
                    commentsButton.setVisibility(View.GONE);
            } else {
                findViewById(R.id.comments).setVisibility(View.GONE);
                findViewById(R.id.save).setVisibility(View.GONE);
                findViewById(R.id.fontSize).setVisibility(View.GONE);
            }
            // Runs after the type branch so the share button's visibility is set whether or not
            // the item is a story.
            updateSharingButton();
            AdUtils.loadBannerAd(this, mSection, cItem.getUri());

            // The interstitial waterfall follows the banner load and is skipped under the same
            // condition as the analytics calls.
            if (!skipInterstitialAd)
                AdUtils.startInterstitialAdWaterfall(this, mSection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onPageSelected(int position) {
        Utils.log("onPageSelected" + "(" + position + ")");
        updateIndexText(false);

    }

    public void onPageScrollStateChanged(int state) {
    }

    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    /**
     * Makes the save button visible and picks the saved or unsaved icon; any failure is only
     * logged.
     */
    private void updateSaveButton(boolean isSaved) {
        try {
            ImageView saveButton = (ImageView) findViewById(R.id.save);
            saveButton.setVisibility(View.VISIBLE);
            if (isSaved)
                saveButton.setImageResource(R.drawable.saved);
            else
                saveButton.setImageResource(R.drawable.unsaved);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the saved state of the current item in ContentTable and reports the outcome with a
     * toast and analytics events.
     */
    private void saveStory() {
        try {
            boolean isSaved = false;
            int currentItem = mPager.getCurrentItem();
            String id = mContentList.get(currentItem).getAssetId();

            isSaved = new ContentTable().isSaved(id, mContentList.get(currentItem).getSectionID());
            ContentTable db = new ContentTable();

            if (isSaved) {
                // Negated so that isSaved stays true when removal fails and becomes false when it
                // succeeds, which picks the branch below.
                isSaved = !db.removeSavedStory(id,
                        mContentList.get(currentItem).getSectionID());
                if (isSaved) {

                    showToast("Error removing current story");
                } else {

                    showToast("Removed from saved stories");
                    Analytics.logEvent("Article UnSaved",
                            "Selection", getStoryUrl());
                    WhizGoogleAnalytics.logEvent("Article Interaction", "Unsave", getStoryUrl(), mSection.mLabel, null, mSection.mSearchTerm);
                    ComScoreAnalytics.onLogEvent("Article Interaction", "Unsave: " + getStoryUrl() + " Section Label: " + mSection.mLabel);
                    // In a SAVED section the removed story leaves the list, so the adapter is
                    // rebuilt with the new size and the pager moves to a neighbouring page.
                    if (mSection.mSectionType == SectionHandler.SectionType.SAVED) {

                        mContentList.remove(currentItem);
                        mStoryWorker.setAdapter(Stories.pushStoryWorkerAdapter);
                        mAdapter = new StoryPagerAdapter(getSupportFragmentManager(), mStoryWorker.getAdapter().getSize());
                        mPager.setAdapter(mAdapter);

                        // The same index now shows the next story; if the removed one was last,
                        // the pager steps back. For example, removing index 2 from three items
                        // leaves two, 2 < 2 fails, and the pager goes to index 1.
                        if (mContentList.size() > 0) {
                            if (currentItem < mContentList.size()) {
                                Animation slideLeftIn = AnimationUtils.loadAnimation(
                                        this, R.anim.slide_right_to_middle);
                                mPager.setAnimation(slideLeftIn);
                                mPager.setCurrentItem(currentItem, true);
                            } else {
                                Animation slideLeftIn = AnimationUtils.loadAnimation(this,
                                        R.anim.slide_left_middle);
                                mPager.setAnimation(slideLeftIn);
                                mPager.setCurrentItem(currentItem - 1, true);
                            }
                            updateIndexText(false);
                        } else { // All saved stories are removed.
                            Intent intent = new Intent();
                            // Tells the caller through the result intent that no saved stories are
                            // left before this activity closes.
                            intent.putExtra("AllRemoved", true);
                            setResult(RESULT_OK, intent);
                            finish();
                            StoryViewForPush.this.overridePendingTransition(0, R.anim.fade_out);
                        }
                    } else {

                        updateSaveButton(false);
                    }
                }
            } else {

                // A new save is stored under the push section id, and the save button shows the
                // result.
                isSaved = db.saveStory(id, mSection.mSectionId);
                if (isSaved) {

                    Analytics.logEvent("Article Saved",
                            "Selection", getStoryUrl());
                    WhizGoogleAnalytics.logEvent("Article Interaction", "Save", getStoryUrl(), mSection.mLabel, null, mSection.mSearchTerm);
                    ComScoreAnalytics.onLogEvent("Article Interaction", "Save: " + getStoryUrl() + " Section Label: " + mSection.mLabel);
                    showToast("Saved current story");
                } else {
                    showToast("Error saving current story");
                }
                updateSaveButton(isSaved);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds and shows a dialog listing the installed share targets below the header, starts their
     * icon loading, and on a tap dismisses the dialog, sends the share and logs it.
     */
    public void getSharingChoice() {
        try {
            final Dialog choiceDialog = new Dialog(this);
            choiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = choiceDialog.getWindow();
            int headerHeight = (int) getResources().getDimension(R.dimen.headerHeight);
            WindowManager.LayoutParams wlp = window.getAttributes();
            // Offsets the dialog by the header height so it opens below the toolbar, and a dim
            // amount of zero leaves the story behind it undimmed.
            wlp.y = headerHeight;
            wlp.dimAmount = 0f;
            wlp.windowAnimations = android.R.anim.fade_in;
            window.setAttributes(wlp);

            choiceDialog.setContentView(R.layout.custom_sharing_dialog);

            final ListView listView = (ListView) choiceDialog.findViewById(R.id.custom_share_list);

            List<App> apps = loadInstalledApps();
            mAppListAdapter = new AppListAdapter(this);
            mAppListAdapter.setListItems(apps);
            listView.setAdapter(mAppListAdapter);
            // Icons load on a background task; the list first appears without them and refreshes
            // when LoadIconsTask finishes.
            new LoadIconsTask().execute(apps.toArray(new App[apps.size()]));

            listView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(
                                AdapterView<?> adapterView, View view,
                                int arg2, long arg3) {
                            App appInfo = (App) adapterView
                                    .getItemAtPosition(arg2);

                            // The analytics label comes from the package name: Twitter by exact
                            // match, otherwise any name containing facebook or mail. So
                            // com.android.email is an Email Share, while com.google.android.gm
                            // stays the plain Share.
                            String shareType = "Share";
                            if (appInfo.getPackageName().equals("com.twitter.android")) {
                                choiceDialog.dismiss();
                                sendToShareIntent(appInfo.getPackageName());
                                shareType = "Twitter Share";
                            } else {
                                choiceDialog.dismiss();
                                sendToShareIntent(appInfo.getPackageName());
                                if (appInfo.getPackageName().contains("facebook"))
                                    shareType = "Facebook Share";
                                else if (appInfo.getPackageName().contains("mail"))
                                    shareType = "Email Share";
                            }
                            Analytics.logSocialEvent(shareType, getStoryUrl());
                            WhizGoogleAnalytics.logSocialEvent(shareType, getStoryUrl(), mSection.mLabel, mSection.mSearchTerm);
                        }
                    });
            // Sets the grow animation style on the window's attributes just before show.
            choiceDialog.getWindow().getAttributes().windowAnimations = R.style.GrowDialog;
            choiceDialog.show();
            choiceDialog.setCancelable(true);
            choiceDialog.setCanceledOnTouchOutside(true);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }


    /**
     * Returns true as soon as any account type contains the Twitter package name; returns false
     * when none does or when reading accounts throws.
     */
    @SuppressWarnings("unused")
    protected boolean isTwitterLoggedIn() {
        try {
            AccountManager manager = AccountManager.get(this);
            Account[] accounts = manager.getAccounts();
            for (Account account : accounts) {
                if (account.type.contains("com.twitter.android")) {
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the URI of the story at the pager's current page, or null when the pager or list is
     * missing or the index is outside the list.
     */
    public String getStoryUrl() {
        try {
            return mContentList.get(mPager.getCurrentItem()).getUri();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the share text and sends an ACTION_SEND intent straight to the chosen package, all on
     * a new thread so the short-URL call does not run on the UI thread.
     */
    private void sendToShareIntent(final String packageName) {
        Thread t1 = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String sharingMessage;
                    ConfigPrefs.AppPrefs prefs = new ConfigPrefs.AppPrefs(StoryViewForPush.this);
                    String paperName = prefs.getPaperName();
                    int current = mPager.getCurrentItem();

                    String storyTitle = Utils.stripHTMLTags(mContentList.get(current).getTitle());
                    String storyUrl = mContentList.get(current).getUri();

                    if (packageName.equals("com.twitter.android")) {
                        String truncatedStoryTitle = storyTitle;
                        // Twitter titles are cut to 80 characters plus an ellipsis, so a
                        // 100-character title becomes 83 characters before the link and handle are
                        // added.
                        if (truncatedStoryTitle.length() > 80)
                            truncatedStoryTitle = truncatedStoryTitle.substring(0, 80) + "...";

                        String twitterHandle = new ConfigPrefs.AppPrefs(StoryViewForPush.this).getTwitterHandle();
                        // A null handle becomes an empty string, so the message ends with a
                        // trailing space rather than the word null.
                        if (twitterHandle == null || twitterHandle.equals(""))
                            twitterHandle = "";
                        String url = NetworkHelper.createShortUrl(storyUrl);
                        sharingMessage = truncatedStoryTitle + " " + url + " " + twitterHandle;

                    } else {
                        sharingMessage = "Title:\n" + storyTitle + "\n\nLink:\n" + storyUrl + "\n\n(Sent from " + paperName + ")";
                    }
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");

                    // The two mail packages also get a subject line naming the paper; every other
                    // target gets only the text.
                    if (StringUtils.equals(packageName, "com.android.email") ||
                            StringUtils.equals(packageName, "com.google.android.gm")) {
                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Article from " + paperName);
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, sharingMessage);
                    } else {
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, sharingMessage);
                    }
                    // Setting the package skips the system chooser and sends the intent to the app
                    // picked in the dialog.
                    intent.setPackage(packageName);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t1.start();

    }

    /**
     * Returns the share targets from the fixed package list that have an activity for text/plain
     * ACTION_SEND, in list order. On any exception it logs it and returns null.
     */
    private List<App> loadInstalledApps() {
        try {
            List<App> installedApps = new ArrayList<App>();

            // Only these packages can appear in the dialog, and the dialog shows them in this
            // order.
            String[] packageNameArray = new String[]{
                    "com.facebook.katana", "com.facebook.lite",
                    "com.twitter.android", "com.google.android.apps.plus",
                    "com.android.email", "com.google.android.gm",
                    "com.android.mms", "com.ideashower.readitlater.pro",
                    "com.instapaper.android",
                    "com.whatsapp", "com.whatsapp.w4b"};

            Intent mainIntent = new Intent(android.content.Intent.ACTION_SEND);
            mainIntent.setType("text/plain");

            // Get all activities that can handle this intent
            PackageManager pm = getPackageManager();
            List<ResolveInfo> packagesInfo = pm.queryIntentActivities(
                    mainIntent, 0);

            PackageManager pManager = getPackageManager();

            // Gather shareable apps
            for (String s : packageNameArray) {
                // The break keeps one entry per package, even when a package has several matching
                // activities.
                for (android.content.pm.ResolveInfo ri : packagesInfo) {
                    String packageName = ri.activityInfo.packageName;
                    if (s.equals(packageName)) {
                        App ai = new App();
                        ai.setTitle(ri.activityInfo.loadLabel(pManager).toString());
                        ai.setPackageName(packageName);
                        installedApps.add(ai);
                        break;
                    }
                }

            }
            return installedApps;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Animates the header to the requested visibility; the early return keeps the slide animation
     * from replaying when the header is already in that state.
     */
    public void showHeader(int visibility) {
        if (mHeader.getVisibility() == visibility)
            return;

        Animation animation;
        if (visibility == View.VISIBLE)
            animation = AnimationUtils.loadAnimation(this, R.anim.slide_down_show);
        else
            animation = AnimationUtils.loadAnimation(this, R.anim.slide_up_hide);
        mHeader.startAnimation(animation);
        mHeader.setVisibility(visibility);
    }

    /**
     * Jumps the pager to the tapped index; the story list view is hidden in setupUI.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        mPager.setCurrentItem(i);
    }

    /**
     * Builds a new StoryDetailFragment for each position, which gets only the index; the page
     * count is fixed for the life of the adapter.
     */
    private class StoryPagerAdapter extends FragmentStatePagerAdapter {
        private final int mSize;

        public StoryPagerAdapter(FragmentManager fm, int size) {
            super(fm);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            return StoryDetailFragment.newInstance(position);
        }

        /**
         * POSITION_NONE makes the pager drop and recreate every page on a data-set change instead
         * of keeping the old fragments.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Looks up each share target's launcher icon off the UI thread, then refreshes the dialog list
     * on the UI thread.
     */
    private class LoadIconsTask extends AsyncTask<App, Void, Void> {
        @Override
        protected Void doInBackground(App... arg0) {
            Map<String, Drawable> iconMap = new HashMap<String, Drawable>();

            for (App ai : arg0) {
                Drawable bmp = null;
                String pkgName = ai.getPackageName();

                PackageManager pm = getApplicationContext().getPackageManager();
                try {
                    Intent i = pm.getLaunchIntentForPackage(pkgName);
                    // A package without a launch intent, or one whose icon lookup throws, is
                    // stored with a null icon.
                    if (i != null)
                        bmp = pm.getActivityIcon(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                iconMap.put(ai.getPackageName(), bmp);
            }
            // The map is handed over from the background thread; the list is redrawn in
            // onPostExecute.
            mAppListAdapter.setIcons(iconMap);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mAppListAdapter.notifyDataSetChanged();
        }
    }
}
