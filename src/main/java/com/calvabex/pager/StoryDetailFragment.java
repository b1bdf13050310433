/*
 * Shows one story in a pager and gets its content off the UI thread. The index passed as an
 * argument picks an item from the host activity's static content list. A background thread builds
 * the story HTML, then posts the view work back to the UI thread: it reveals the media controls,
 * sets up a child-fragment media pager and the web view, and hands the HTML to the activity's
 * StoryWorker to load. The outer ScrollView drives the web view's scroll and shows or hides the
 * activity header by scroll direction. Taps on links in the web view are routed by URL prefix.
 */
package com.calvabex.pager;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvabex.activity.MediaViewer;
import com.calvabex.activity.StoryHtmlBuilder;
import com.calvabex.activity.StoryView;
import com.calvabex.activity.StoryViewForPush;
import com.calvabex.activity.Webkit;
import com.calvabex.activity.YouTubeVideoPlayer;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.ComScoreAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.iap.IABConfig;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.ui.WhizWebView;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.lang.reflect.Field;
import java.util.List;

public class StoryDetailFragment extends Fragment implements ViewPager.OnPageChangeListener {

    /**
     * Stores the story position in the arguments bundle under STORY_DATA_EXTRA, and onCreate reads
     * it back from there. Because the value lives in the arguments rather than in a constructor,
     * the framework can recreate the fragment with the same index.
     */
    public static StoryDetailFragment newInstance(int catItem) {
        StoryDetailFragment fragment = new StoryDetailFragment();

        Bundle extras = new Bundle();
        extras.putInt(STORY_DATA_EXTRA, catItem);
        fragment.setArguments(extras);

        return fragment;
    }

    /**
     * Bundle key for the story position, which is the only value kept in the arguments.
     */
    private static final String STORY_DATA_EXTRA = "resId";

    /**
     * Its parent is either the content pane inside the scroll view or rootView when pinned. The
     * sticky show and remove methods compare that parent with rootView to tell which state is
     * current.
     */
    private View featureImageLayout = null;
    /**
     * Looked up in the activity's layout rather than this fragment's view. setupWebView shows it,
     * and the chrome client hides it when page progress reaches 100.
     */
    private ProgressBar mProgressBar;
    private SectionHandler.NewsSection mSection;
    private WhizWebView mWebView;
    private FrameLayout rootView;
    private ScrollView scrollView;
    /**
     * Position of this story in the host's content list. It is compared with the host's current
     * story index to decide whether this fragment's media may play.
     */
    private int mStoryNum;
    private GestureDetector mGestureDetector;
    private StoryWorker mStoryWorker;
    private ViewTreeObserver.OnScrollChangedListener scrollObserver;
    /**
     * Stays null unless the story has more than one media item, so onPageSelected only rewrites
     * the counter when it was shown.
     */
    private TextView photoCount = null;
    /**
     * Stays null until the builder reports at least one media item; getCurrentMediaIndex returns
     * -1 in that case.
     */
    private ViewPager mediaPager = null;
    /**
     * Child fragment manager, assigned in onActivityCreated before the builder thread starts, so
     * the posted setupMediaPager always sees it set.
     */
    private FragmentManager fragmentManager = null;
    /**
     * Assigned on the builder thread. The UI-thread readers (the posted runnable, the media
     * adapter and onPageSelected) only run after it is set, because the runnable is posted after
     * the constructor returns.
     */
    public StoryHtmlBuilder htmlBuilder;

    /**
     * Started from onActivityCreated. It does the content lookup and HTML building away from the
     * UI thread, and only the final view updates are posted back.
     */
    private Thread storyBuilderThread = new Thread() {
        public void run() {
            List<ContentTable.ContentItem> mContent = null;
            // Only the two known host types expose a content list. Under any other host mContent
            // stays null and the thread does nothing.
            if (getActivity() instanceof StoryView) {
                mContent = StoryView.getContentList();
            } else if (getActivity() instanceof StoryViewForPush) {
                mContent = StoryViewForPush.getContentList();
            }
            // Bounds check on the position: with 5 items, mStoryNum 4 passes (5 >= 5) and
            // mStoryNum 5 fails (5 >= 6 is false), so nothing is built past the end.
            if (mContent != null && mContent.size() >= (mStoryNum + 1)) {
                ContentTable.ContentItem item = mContent.get(mStoryNum);
                // Built on this background thread. Its mediaCount, hasVideo, imgUrl, storyHtml,
                // mediaList and storyTitle are read afterwards on the UI thread.
                htmlBuilder = new StoryHtmlBuilder(getActivity(), mSection, item.getAssetId());

                // View changes must happen on the UI thread, so the rest is posted to rootView.
                // onCreateView has already set rootView, because the thread starts in
                // onActivityCreated.
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The media pager is set up for one or more items, while the counter and
                        // photos indicator need at least two.
                        if (htmlBuilder.mediaCount > 0) {
                            if(htmlBuilder.mediaCount > 1) {
                                // Hiding the count of photos when the story has only one photo
                                photoCount = (TextView) rootView.findViewById(R.id.photoCount);
                                photoCount.setVisibility(View.VISIBLE);
                                // The counter starts at the first item because setupMediaPager
                                // selects position 0; for 3 items it reads "1 of 3".
                                photoCount.setText("1 of " + htmlBuilder.mediaCount);
                                rootView.findViewById(R.id.photos).setVisibility(View.VISIBLE);
                            }
                            if (htmlBuilder.hasVideo) {
                                rootView.findViewById(R.id.video).setVisibility(View.VISIBLE);
                            }
                            mediaPager = (ViewPager) rootView.findViewById(R.id.mediaPager);
                            // Relies on fragmentManager and mediaPager being set: the first in
                            // onActivityCreated, the second just above.
                            setupMediaPager();
                        }
                        // Any exception from web view setup or loading is only printed, so a
                        // failure stops the remaining steps without crashing the host.
                        try {
                            setupWebView();
                            // The feature block shows when there is a video or a non-empty image
                            // URL; TextUtils.isEmpty treats null and "" alike.
                            if (htmlBuilder.hasVideo || (!TextUtils.isEmpty(htmlBuilder.imgUrl))) {
                                featureImageLayout.setVisibility(View.VISIBLE);
                            } else {
                                featureImageLayout.setVisibility(View.GONE);
                            }
                            // The worker is read from the host at this moment. Under any other
                            // host it stays unset, and the exception from the load call is caught
                            // below.
                            if (getActivity() instanceof StoryView) {
                                mStoryWorker = ((StoryView)getActivity()).getStoryWorker();
                            } else if (getActivity() instanceof StoryViewForPush) {
                                mStoryWorker = ((StoryViewForPush)getActivity()).getStoryWorker();
                            }
                            // Runs after setupWebView so the settings, chrome client and link
                            // routing are in place before the HTML is loaded.
                            mStoryWorker.loadWebView(mWebView, htmlBuilder.storyHtml);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }
    };

    /**
     * Only the media fragment at mediaIndex gets onFragmentVisible, and only when storyNum matches
     * this fragment's story. Called with another story's number, every media fragment here is
     * hidden.
     */
    public void reloadMediaFragments(int storyNum, int mediaIndex) {
        List<Fragment> fragmentList = fragmentManager.getFragments();
        for (Fragment frag: fragmentList) {
            if (frag instanceof StoryMediaFragment) {
                // load only the visible fragment, stop all others
                if (storyNum == mStoryNum && ((StoryMediaFragment) frag).getMediaIndex() == mediaIndex)
                    ((StoryMediaFragment) frag).onFragmentVisible();
                else
                    ((StoryMediaFragment) frag).onFragmentHidden();
            }
        }
    }

    /**
     * Reads the story index and asks the host for that story's section, which stays null under
     * other hosts. The gesture detector is built here so the web view's touch listener can use it
     * later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments default to the first story, index 0.
        mStoryNum = (getArguments() != null) ? getArguments().getInt(STORY_DATA_EXTRA) : 0;
        if (getActivity() instanceof StoryView) {
            mSection = ((StoryView) getActivity()).getSection(mStoryNum);
        } else if (getActivity() instanceof StoryViewForPush) {
            mSection = ((StoryViewForPush) getActivity()).getSection(mStoryNum);
        }
        mGestureDetector = new GestureDetector(getActivity(), new GestureListener());
    }

    /**
     * With a null parent the attach flag has no effect, and the inflated layout root is returned
     * as a FrameLayout. The scroll listener registered here is removed in onDestroyView. The busy
     * icon must exist in the activity's layout, not this one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (FrameLayout) inflater.inflate(
                R.layout.story_detail_fragment, null, true);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollLayout);
        scrollObserver = new ScrollPositionObserver();
        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollObserver);
        featureImageLayout = rootView
                .findViewById(R.id.featureImageLayout);
        mWebView = (WhizWebView) rootView.findViewById(R.id.webView);
        mProgressBar = (ProgressBar) getActivity().findViewById(R.id.busyIcon);
        return rootView;
    }

    /**
     * The first try swaps ViewPager's private mScroller for a FixedSpeedScroller through
     * reflection. If that field cannot be found, the error is printed and the default scroller
     * stays. The adapter and listener are in a separate try, so paging still works without the
     * custom scroller.
     */
    private void setupMediaPager() {
        AccelerateInterpolator sInterpolator = null;
        FixedSpeedScroller scroller = null;
        try {
            sInterpolator = new AccelerateInterpolator();
            scroller = new FixedSpeedScroller(mediaPager.getContext(), sInterpolator);
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            mScroller.set(mediaPager, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Returning false consumes nothing, so touches still reach the pager's own swipe
            // handling.
            mediaPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            // Registering this fragment means every page change runs onPageSelected, which starts
            // and stops media.
            mediaPager.addOnPageChangeListener(this);
            // Built on the child manager, so the media fragments belong to this fragment and
            // fragmentManager.getFragments() finds them.
            MediaPagerAdapter mediaPagerAdapter = new MediaPagerAdapter(fragmentManager);
            mediaPager.setAdapter(mediaPagerAdapter);
            mediaPager.setCurrentItem(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when the story has no media pager.
     */
    public int getCurrentMediaIndex() {
        return (mediaPager == null)? -1: mediaPager.getCurrentItem();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * A negative pos asks for the pager's current item, or 0 without a pager, so callers can pass
     * -1 to reapply the current selection. The hide pass runs over all media fragments before the
     * show pass, which stops at the first match. For example, with media 0 to 2 in the current
     * story and pos 1, fragments 0 and 2 are hidden, then 1 is shown. If this story is not the
     * current one, all are hidden and none are shown.
     */
    @Override
    public void onPageSelected(int pos) {
        try {
            if (pos < 0)
                pos = (mediaPager != null)? mediaPager.getCurrentItem(): 0;
            // The counter is 1-based: pos 2 with 4 items reads "3 of 4".
            if (photoCount != null)
                photoCount.setText((pos + 1) + " of " + htmlBuilder.mediaCount);
            // First stop all than start the selected
            int mStoryIndex = ((StoryView)getActivity()).getCurrentStoryIndex();
            List<Fragment> fragmentList = fragmentManager.getFragments();
            for (Fragment frag: fragmentList) {
                if (frag instanceof StoryMediaFragment) {
                    if (mStoryIndex != mStoryNum || ((StoryMediaFragment) frag).getMediaIndex() != pos) {
                        Log.w("AutoPlay", "StoryDetailFragment.onPageSelected STOP (" + pos + ")");
                        ((StoryMediaFragment)frag).onFragmentHidden();
                    }
                }
            }
            for (Fragment frag: fragmentManager.getFragments()) {
                if (frag instanceof StoryMediaFragment) {
                    if (mStoryIndex == mStoryNum && ((StoryMediaFragment) frag).getMediaIndex() == pos) {
                        ((StoryMediaFragment) frag).onFragmentVisible();
                        Log.w("AutoPlay", "StoryDetailFragment.onPageSelected PLAY (" + pos + ")");
                        break;
                    }
                }
            }
        } catch (Exception ignor) {
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Pauses web view media before the framework pause, so nothing keeps playing while the
     * fragment is inactive.
     */
    @Override
    public void onPause() {
        Utils.pauseWebviewMediaPlayback(mWebView);
        super.onPause();
    }

    /**
     * Resumes web view media only after the framework resume has completed.
     */
    @Override
    public void onResume() {
        super.onResume();
        Utils.resumeWebviewMediaPlayback(mWebView);
    }

    /**
     * Removes the listener only while the observer is alive. Android throws IllegalStateException
     * when a listener is removed from a dead ViewTreeObserver.
     */
    @Override
    public void onDestroyView() {
        ViewTreeObserver observer = scrollView.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.removeOnScrollChangedListener(scrollObserver);
        }
        super.onDestroyView();
    }

    /**
     * Loading a blank page replaces the story content, stopping any page media when the fragment
     * is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mWebView.loadUrl("about:blank");
    }

    /**
     * The pager calls this as pages come and go from view, so only the visible story's web media
     * plays.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (!visible) {
            Utils.pauseWebviewMediaPlayback(mWebView);
        } else {
            Utils.resumeWebviewMediaPlayback(mWebView);
        }
    }

    /**
     * The child manager must be assigned before the thread starts, because the posted runnable
     * builds the media adapter on it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        fragmentManager = getChildFragmentManager();

        // Starts the process of loading the content of the story
        storyBuilderThread.start();
    }

    /**
     * Moves the feature block out of the scrolling pane into the root frame, so it stays pinned
     * just below the header. With a feature height of 200, header 56 and footer 48, the pane gets
     * padding (0, 200, 0, 48) and the block sits at y = 56 with height 200. The top padding keeps
     * the story from starting behind the pinned block.
     */
    public void showStickyVideoPlayer() {
        // The parent check makes repeated calls harmless.
        if (featureImageLayout.getParent() == rootView) {
            // sticky featureImageLayout is already shown
            return;
        }

        int featureImgHeight = getResources().getDimensionPixelSize(R.dimen.featureImgHeight);
        int headerHeight = getResources().getDimensionPixelSize(R.dimen.headerHeight);
        int footerHeight = getResources().getDimensionPixelSize(R.dimen.footerHeight);
        LinearLayout contentPane = (LinearLayout) featureImageLayout.getParent();
        contentPane.removeView(featureImageLayout);
        contentPane.setPadding(0, featureImgHeight, 0, footerHeight);
        FrameLayout.LayoutParams nexLayoutParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                featureImgHeight
        );
        nexLayoutParams.setMargins(0, headerHeight, 0, 0);
        featureImageLayout.setLayoutParams(nexLayoutParams);
        rootView.addView(featureImageLayout);
    }

    /**
     * Reverses the pin: the block goes back to index 0 of the scroll view's first child, the
     * pane's top padding is dropped, and the scroll jumps to the top so the restored block is in
     * view. It does nothing when the block is not pinned.
     */
    public void removeStickyVideoPlayer() {
        if (featureImageLayout.getParent() == rootView) {
            rootView.removeView(featureImageLayout);
            int footerHeight = getResources().getDimensionPixelSize(R.dimen.footerHeight);
            LinearLayout contentPane = (LinearLayout) scrollView.getChildAt(0);
            contentPane.setPadding(0, 0, 0, footerHeight);
            int featureImgHeight = getResources().getDimensionPixelSize(R.dimen.featureImgHeight);
            LinearLayout.LayoutParams nexLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    featureImgHeight
            );
            nexLayoutParams.setMargins(0, 0, 0, 0);
            featureImageLayout.setLayoutParams(nexLayoutParams);
            contentPane.addView(featureImageLayout, 0);
            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Does nothing before onCreateView has found the web view.
     */
    public void UpdateFontSize(int fontSize) {
        if (mWebView != null) {
            UIUtils.setWebViewTextSize(mWebView.getSettings(), fontSize);
        }
    }

    /**
     * Shows the busy icon, configures the web view, and installs the touch, progress and
     * link-routing handlers; the caller loads the HTML afterwards.
     */
    public void setupWebView() {
        try {
            mProgressBar.setVisibility(View.VISIBLE);

            WebSettings settings = mWebView.getSettings();
            // Mixed-content mode only exists from API 21.
            if (Build.VERSION.SDK_INT >= 21) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            settings.setJavaScriptEnabled(true);
            settings.setAppCacheEnabled(false);
            settings.setDatabaseEnabled(false);
            settings.setDomStorageEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);

            ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(getActivity());
            int currSize = userPrefs.getFontSize();
            // A stored size of zero or less counts as unset, so the resource default is used
            // instead.
            if (currSize <= 0) {
                currSize = getActivity().getResources().getInteger(R.integer.defaultFont);
            }
            UIUtils.setWebViewTextSize(settings, currSize);

            mWebView.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onProgressChanged(WebView view, int progress) {
                    if (progress == 100)
                        mProgressBar.setVisibility(View.GONE);
                }
            });

            // An event is consumed only when the gesture detector handles it, such as a double
            // tap; all other touches reach the web view normally.
            mWebView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return mGestureDetector.onTouchEvent(event);
                }
            });

            // Returning true means the app handled the URL and the web view does not load it.
            // Falling through to the default returns false and lets the web view load it, for
            // example a mailto with no mail app, or restore or subscribe when in-app purchase is
            // off.
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    new ConfigPrefs.AppPrefs(getActivity());
                    // Matches the marker anywhere in the URL. It returns true under every host,
                    // but only a StoryView host logs the tap and shows the login page.
                    if (url.contains("_login_activity_")) {
                        if (getActivity() instanceof StoryView) {
                            WhizGoogleAnalytics.logEvent("Article Interaction", "Login Button", ((StoryView) getActivity()).getStoryUrl());
                            ComScoreAnalytics.onLogEvent("Article Interaction", "Login Button: " + ((StoryView) getActivity()).getStoryUrl());
                            ((StoryView) getActivity()).showLoginPage(true);
                        }
                        return true;
                    } else if (url.startsWith("mailto:")) {
                        try {
                            startActivity(Utils.createEmailIntent(url));
                            return true;
                        } catch (Exception ignore) {
                        }
                    } else if (url.startsWith("whiz:restore")) {
                        // if subscriptions are enabled send restore request
                        if (IABConfig.useIAP(getActivity())) {
                            try {
                                restoreSubscription(view);
                                return true;
                            } catch (Exception ignore) {
                            }
                        }
                    } else if (url.startsWith("whiz:subscribe")) {
                        // if subscriptions are enabled send subscription request
                        if (IABConfig.useIAP(getActivity())) {
                            Analytics.logEvent("Subscription Interaction", "Subscribe", "");
                            WhizGoogleAnalytics.logEvent("Subscription Interaction", "Subscribe", "");
                            ComScoreAnalytics.onLogEvent("Subscription Interaction", "Subscribe");
                            try {
                                return ((StoryView) getActivity()).showLoginPage(false);
                            } catch (Exception ignore) {
                            }
                        }
                    } else if (url.startsWith("whiz:iframe-")) {
                        try {
                            Intent intent = new Intent(getActivity(), YouTubeVideoPlayer.class);
                            intent.putExtra("youTubeUrl", url.substring("whiz:iframe-".length()));
                            startActivity(intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return true;
                    } else {
                        try {
                            Analytics.logEvent("Article Link Tapped", "Selection", url);
                            String storyUrl = "";

                            if (getActivity() instanceof StoryView) {
                                storyUrl = ((StoryView) getActivity()).getStoryUrl();
                            } else if (getActivity() instanceof StoryViewForPush) {
                                storyUrl = ((StoryViewForPush) getActivity()).getStoryUrl();
                            }

                            WhizGoogleAnalytics.logEvent("Article Interaction", "Article Link Tapped", url, mSection.mLabel, storyUrl, mSection.mSearchTerm);
                            ComScoreAnalytics.onLogEvent("Article Interaction", "Article Link Tapped: " + url + " Section Label: " + storyUrl);
                            if (url.startsWith("vnd.youtube:")) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                                view.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), "Press back button to go back to " + getString(R.string.appName), Toast.LENGTH_LONG).show();
                                    }
                                }, 5000);
                            } else {
                                Intent intent = new Intent(getActivity(), Webkit.class);
                                intent.putExtra("WebKitUrl", url);
                                intent.putExtra("Title", "");
                                intent.putExtra("FromArticle", true);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                            return true;
                        } catch (Exception ex) {
                        }
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A double tap anywhere on the web view closes the story through the host activity.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Called for the events of the second tap; StoryView gets its back-press path, while
         * StoryViewForPush is simply finished.
         */
        @Override public boolean onDoubleTapEvent(MotionEvent e) {
            if (getActivity() instanceof StoryView) {
                ((StoryView)getActivity()).finishOnBackPress();
            } else if (getActivity() instanceof StoryViewForPush) {
                getActivity().finish();
            }
            return true;
        }

        @Override public boolean onDoubleTap(MotionEvent e) {
            return true; // returning true so onDoubleTapEvent will be generated
        }
    }

    /**
     * One page per builder media item, with each page a StoryMediaFragment in the child manager.
     */
    private class MediaPagerAdapter extends FragmentStatePagerAdapter {

        public MediaPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return htmlBuilder.mediaCount;
        }

        @Override
        public Fragment getItem(int position) {
            MediaViewer.Media media = htmlBuilder.mediaList.get(position);
            // Photos show their own URL, while every other type shows its thumbnail. A "Video"
            // item gets its thumbnail as the image, isVideo true, and its url as videoUrl.
            String imageUrl  = media.type.equalsIgnoreCase("photo")? htmlBuilder.mediaList.get(position).url : htmlBuilder.mediaList.get(position).thumbnail;
            boolean isVideo = media.type.equalsIgnoreCase("video") || media.type.equalsIgnoreCase("audio");
            String videoUrl = isVideo? media.url : null;
            // Any host that is not StoryViewForPush is treated as StoryView.
            String storyUrl = (getActivity() instanceof StoryViewForPush) ? ((StoryViewForPush) getActivity()).getStoryUrl() : ((StoryView) getActivity()).getStoryUrl();
            return StoryMediaFragment.newInstance(mStoryNum, htmlBuilder.storyTitle, media.caption,
                    position, imageUrl, isVideo, videoUrl, mSection.mLabel, storyUrl
            );
        }

        /**
         * POSITION_NONE makes the pager recreate every page on notifyDataSetChanged instead of
         * keeping old fragments.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Keeps the web view scrolled in step with the outer ScrollView and hides the header while
     * scrolling down. From prevY 100 to 140, the web view scrolls by 40 and the header hides. From
     * 140 to 90, it scrolls by -50 and the header shows.
     */
    private class ScrollPositionObserver implements ViewTreeObserver.OnScrollChangedListener {
        private int prevY = 0;

        @Override
        public void onScrollChanged() {
            int scrollY = scrollView.getScrollY();
            mWebView.scrollBy(0, (scrollY - prevY));
            if (scrollY > 0) {
                if (getActivity() instanceof StoryView) {
                    if (scrollY < prevY)
                        ((StoryView)getActivity()).showHeader(View.VISIBLE);
                    else if (scrollY > prevY)
                        ((StoryView)getActivity()).showHeader(View.GONE);
                } else if (getActivity() instanceof StoryViewForPush) {
                    if (scrollY < prevY)
                        ((StoryViewForPush)getActivity()).showHeader(View.VISIBLE);
                    else if (scrollY > prevY)
                        ((StoryViewForPush)getActivity()).showHeader(View.GONE);
                }
                // prevY changes only while scrollY is positive, so reaching the top leaves it at
                // the last positive value.
                prevY = scrollY;
            }
        }
    }

    /**
     * Logs the restore, shows a progress dialog, and after 2 seconds shows a success dialog. Its
     * action marks the user as subscribed, clears the restore flag, logs the event, then dismisses
     * the progress dialog and reloads the stories.
     */
    private void restoreSubscription(final View view) {
        Analytics.logEvent("Subscription Interaction", "Restore", "");
        WhizGoogleAnalytics.logEvent("Subscription Interaction", "Restore", "");
        ComScoreAnalytics.onLogEvent("Subscription Interaction", "Restore");
        final ProgressDialog progress = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
        progress.setMessage("Restoring your subscriptions on this device...");
        progress.setTitle("Restore");
        progress.show();
        view.postDelayed(new Runnable() {
            public void run() {
                Runnable action = new Runnable() {
                    public void run() {
                        final ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(getActivity());
                        userPrefs.setSubscribedToFreeContent(true);
                        userPrefs.setRestoreSubscription(false);
                        WhizGoogleAnalytics.logEvent("Article Interaction", "Restore Subscription", ((StoryView) getActivity()).getStoryUrl());
                        ComScoreAnalytics.onLogEvent("Article Interaction", "Restore Subscription: " + ((StoryView) getActivity()).getStoryUrl());
                        // Dismissal and reload are forced onto the UI thread, whichever thread
                        // runs the dialog action.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                progress.dismiss();
                                ((StoryView)getActivity()).reloadStories();
                            }
                        });
                    }
                };
                String paperName = new ConfigPrefs.AppPrefs(getActivity()).getPaperName();
                Utils.showDialog(getActivity(), paperName, "Subscription Restored Successfully", null, "Ok", null, action);
            }
        }, 2000);
    }
}
