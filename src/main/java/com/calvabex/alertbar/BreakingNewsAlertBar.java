/*
 * Shows breaking-news headlines from a feed URL read from app preferences, through one
 * process-wide instance. Its concrete form, a one-button StaticAlertBar or a scrolling
 * ScrollingAlertBar, is chosen by a boolean resource. The updater task built in getInstance calls
 * updateNews. updateNews fetches the section on a background thread and keeps the new list only
 * when it differs or the bar is not yet shown. Then, on the UI thread, it either shows the bar and
 * restarts its timers or reports GONE to the listener. Both subclasses read the list through the
 * static instance and open StoryView at the tapped position.
 */
package com.calvabex.alertbar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.calvabex.activity.StoryView;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public abstract class BreakingNewsAlertBar extends BaseAlertBar {

    /**
     * Set only when the singleton is created. It is used by getSection, the fetch, and both
     * subclasses' click handlers.
     */
    protected static SectionHandler.NewsSection bnSection;
    private static BreakingNewsAlertBar newsAlertBar;

    protected Vector<ContentTable.ContentItem> mContentList = null;

    /**
     * Private, so only the nested subclasses can extend this class, and instances come only from
     * getInstance.
     */
    private BreakingNewsAlertBar(Activity parent, int alertBarResId) {
        super(parent, alertBarResId);
    }

    public static SectionHandler.NewsSection getSection() {
        return bnSection;
    }

    /**
     * Returns null when no breaking-news URL is configured. Any exception during creation is
     * printed, and the current singleton, possibly null, is returned.
     */
    public static BreakingNewsAlertBar getInstance(Activity parent, int alertBarResId) {
        try {
            if (newsAlertBar == null) {

                SectionHandler.NewsSection section = getBreakingNewsSection(parent);
                if (section == null)
                    return null;

                if (parent.getResources().getBoolean(R.bool.useScrollingTicker))
                    newsAlertBar = new ScrollingAlertBar(parent, alertBarResId);
                else
                    newsAlertBar = new StaticAlertBar(parent, alertBarResId);

                bnSection = section;

                // Reads the static field on each run rather than capturing the instance, so once
                // destroy clears it, remaining timer runs do nothing.
                TimerTask updater = new TimerTask() {
                    @Override
                    public void run() {
                        if (newsAlertBar != null)
                            newsAlertBar.updateNews();
                    }
                };

                newsAlertBar.setUpdaterTask(updater);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newsAlertBar;
    }

    private static SectionHandler.NewsSection getBreakingNewsSection(Context context) {
        ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(context);
        String bnUrl = appPrefs.getBreakingNewsUrl();
        Log.d("", "Breaking News URL: " + bnUrl);

        if (TextUtils.isEmpty(bnUrl))
            return null;

        // The section is built locally from preferences. DFP ad units are copied only when DFP ads
        // are enabled.
        SectionHandler.NewsSection bn = new SectionHandler.NewsSection();
        bn.mSectionId = -98;
        bn.mUrl = bnUrl;
        bn.mProductCode = appPrefs.getBreakingNewsProductCode();

        if (appPrefs.useDfpAds()) {
            bn.mDfpBannerAd = appPrefs.getDfpBannerAd();
            bn.mDfpFullPageAdPortrait = appPrefs.getDfpFullPageAdPortrait();
            bn.mDfpFullPageAdLandscape = appPrefs.getDfpFullPageAdLandscape();
        }

        bn.mSectionType = SectionHandler.SectionType.BREAKING_NEWS;
        bn.mLabel = "Breaking News";

        return bn;
    }

    private void updateNews() {
        if (isUpdating)
            return;

        // Skips the fetch when the last successful show was under UPDATE_INTERVAL ago. Example:
        // last shown at 100000 ms and now 200000 ms gives 100000 + 120000 > 200000, so no fetch. A
        // bar closed by the user bypasses this check.
        if (lastUpdatedTimestamp > 0 && !isClosedByUser) {
            Date curDate = new Date();
            long currentMs = curDate.getTime();
            if (lastUpdatedTimestamp + UPDATE_INTERVAL > currentMs) {
                return;
            }
        }

        Log.d("", "Checking breaking news...");

        new Thread() {
            @Override
            public void run() {
                isUpdating = true;
                try {
                    final Activity parent = getParent();
                    Vector<ContentTable.ContentItem> list = NetworkHelper.getSectionContents(parent, bnSection, false);
                    // A changed list always replaces the current one, and a null or empty result
                    // counts as changed. An unchanged list is taken only when the bar is neither
                    // visible nor closed by the user, which lets the first load show. Otherwise
                    // the thread returns without touching the UI.
                    if (isStoryListChanged(list)) {
                        mContentList = list;
                    } else if (!isVisible && !isClosedByUser){
                        mContentList = list;
                    } else {
                        return;
                    }

                    parent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Reads the field stored above, not the local list. A null or
                                // empty result leads to the listener hiding the bar.
                                if (mContentList != null && mContentList.size()>0) {
                                    show();
                                    startAlertBar();
                                    // Set only after a non-empty result, so after an empty feed
                                    // the next timer tick fetches again without waiting out the
                                    // interval.
                                    lastUpdatedTimestamp = new Date().getTime();
                                } else {
                                    parent.findViewById(R.id.abDivider).setVisibility(View.GONE);
                                    if (onVisibilityChangedListener != null)
                                        onVisibilityChangedListener.onVisibilityChanged(newsAlertBar, View.GONE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    isUpdating = false;
                }
            }
        }.start();
    }

    /**
     * Reports a change when the new list is null or empty, when nothing is held yet, or when any
     * new item's asset id is missing from the current list. Removals alone do not count. Example:
     * with current [A,B,C], new [A,B] gives false, while new [A,D] gives true on D. The nested
     * loops cost the product of the two sizes.
     */
    private boolean isStoryListChanged(Vector<ContentTable.ContentItem> algorithmResultItems) {
        if (algorithmResultItems == null || algorithmResultItems.size() == 0)
            return true;

        if (mContentList == null)
            return true;

        for (int i = 0; i < algorithmResultItems.size(); i++) {
            //check if this content is already in the current list
            String assetId = algorithmResultItems.get(i).getAssetId();
            boolean isAlreadyInList = false;
            for (int j = 0; j < mContentList.size(); j++) {
                if (assetId.equals(mContentList.get(j).getAssetId())) {
                    isAlreadyInList = true;
                    break;
                }
            }

            if (!isAlreadyInList)
                return true;
        }

        return false;
    }


    public Vector<ContentTable.ContentItem> getNewsList() {
        return mContentList;
    }

    @Override
    public void destroy() {
        // Clearing the singleton lets the next getInstance build a fresh bar for a new activity,
        // and turns later runs of the updater task into no-ops.
        newsAlertBar = null;
    }

    //Static version. Shows the first item as a single button
    public static final class StaticAlertBar extends BreakingNewsAlertBar {

        private StaticAlertBar(Activity parent, int alertBarResId) {
            super(parent, alertBarResId);
        }

        @Override
        public void show() {
            super.show();
            addNewsItemsToAlertBar();
        }

        private void addNewsItemsToAlertBar() {
            // The layout is rebuilt on each show, so only the current list's first item appears.
            // Tapping it opens StoryView at position 0 with the full list.
            LinearLayout newsTickerLayout = (LinearLayout) parent.findViewById(R.id.newsTickerLayout);
            newsTickerLayout.removeAllViews();

            Vector<ContentTable.ContentItem> newsList = newsAlertBar.mContentList;
            if (newsList == null || newsList.size() == 0)
                return;

            View news_item_layout = View.inflate(parent, R.layout.news_ticker_item, null);
            Button newsTitle = (Button) news_item_layout.findViewById(R.id.newsTitle);
            newsTitle.setText(Utils.stripHTMLTags(newsList.get(0).getTitle()));

            newsTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StoryView.setContentList(newsAlertBar.mContentList);
                    StoryView.setSection(bnSection);

                    Intent i = new Intent(parent, StoryView.class);
                    i.putExtra("ContentIdPosition", 0);
                    parent.startActivity(i);
                    parent.overridePendingTransition(R.anim.slide_right_to_middle, R.anim.fade_out);
                }
            });

            newsTickerLayout.addView(news_item_layout);
        }
    }

    // This version scrolls all items from right to left
    public static final class ScrollingAlertBar extends BreakingNewsAlertBar {

        private Button clickedButton;
        /**
         * Overflow width at which moveScrollView wraps back to the start. It is measured once
         * layout completes.
         */
        private int scrollMax;
        private HorizontalScrollView horizontalScrollview;
        private Timer scrollTimer;
        private TimerTask scrollerSchedule;

        private ScrollingAlertBar(Activity parent, int alertBarResId) {
            super(parent, alertBarResId);
            clickedButton = null;
            scrollTimer = null;
        }

        @Override
        public void show() {
            super.show();

            horizontalScrollview = (HorizontalScrollView) parent.findViewById(R.id.horiztonal_scrollview_id);
            horizontalScrollview.setHorizontalScrollBarEnabled(false);
            // Returning true for ACTION_MOVE consumes drags, so the ticker cannot be scrolled by
            // hand, while taps still reach the buttons.
            horizontalScrollview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            });

            final LinearLayout horiztonal_outer_layout = (LinearLayout) parent.findViewById(R.id.horiztonal_outer_layout_id);
            addNewsItemsToAlertBar(horiztonal_outer_layout);

            ViewTreeObserver observer = horiztonal_outer_layout.getViewTreeObserver();
            // Widths are known only after layout, so scrollMax is computed in a one-shot listener
            // that removes itself and then starts scrolling. Example: 1500 px of headlines in a
            // 1000 px view gives scrollMax 500.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // removeOnGlobalLayoutListener exists only from API 16, so older devices use
                    // the deprecated name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        horiztonal_outer_layout
                                .getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                    } else {
                        horiztonal_outer_layout
                                .getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                    }
                    scrollMax = horiztonal_outer_layout.getMeasuredWidth() - horizontalScrollview.getWidth();
                    startAlertBar();
                }
            });
        }

        @Override
        public void startAlertBar() {
            super.startAlertBar();
            // The ticker starts only when the bar is visible and no ticker runs. updateNews calls
            // startAlertBar after show, before layout, and the layout listener calls it again;
            // this null check keeps a single ticker.
            if(isVisible && scrollTimer == null) {
                scrollTimer = new Timer();
                final Runnable Timer_Tick = new Runnable() {
                    public void run() {
                        moveScrollView();
                    }
                };

                // Moves one pixel every 20 ms after a 1 s pause, about 50 px per second. Each tick
                // posts to the UI thread because views may only be changed there.
                int initialDelay = 1000, interval = 20;
                if (scrollerSchedule != null) {
                    scrollerSchedule.cancel();
                    scrollerSchedule = null;
                }

                scrollerSchedule = new TimerTask() {
                    @Override
                    public void run() {
                        parent.runOnUiThread(Timer_Tick);
                    }
                };
                scrollTimer.schedule(scrollerSchedule, initialDelay, interval);
            }
        }

        private void moveScrollView() {
            int scrollX = (int) (horizontalScrollview.getScrollX() + 1.0);
            // Wraps to the start once the overflow is reached. With scrollMax 500, one pass takes
            // 500 ticks, about 10 s. If the content fits, scrollMax is zero or negative and every
            // tick stays at 0.
            if (scrollX >= scrollMax) {
                scrollX = 0;
            }
            horizontalScrollview.scrollTo(scrollX, 0);
        }

        private void addNewsItemsToAlertBar(LinearLayout newsTickerLayout) {
            newsTickerLayout.removeAllViews();

            Vector<ContentTable.ContentItem> newsList = newsAlertBar.mContentList;
            int len = newsList.size();
            for (int i = 0; i < len; i++) {
                View news_item_layout = View.inflate(parent, R.layout.news_ticker_item, null);
                Button newsTitle = (Button) news_item_layout.findViewById(R.id.newsTitle);
                // The trailing spaces separate consecutive headlines. The tag holds the item's
                // index so the click handler opens StoryView at that position.
                newsTitle.setText(Utils.stripHTMLTags(newsList.get(i).getTitle()) + "    ");
                newsTitle.setTag(i);

                newsTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickedButton = (Button) v;
                        clickedButton.setSelected(true);

                        StoryView.setContentList(newsAlertBar.mContentList);
                        StoryView.setSection(bnSection);

                        int position = (Integer) clickedButton.getTag();
                        Intent i = new Intent(parent, StoryView.class);
                        i.putExtra("ContentIdPosition", position);
                        parent.startActivity(i);
                        parent.overridePendingTransition(R.anim.slide_right_to_middle, R.anim.fade_out);
                    }
                });

                newsTickerLayout.addView(news_item_layout);
            }
        }

        private void clearTimers(Timer timer) {
            if (timer != null) {
                timer.cancel();
            }
        }

        private void clearTimerTaks(TimerTask timerTask) {
            if (timerTask != null) {
                timerTask.cancel();
            }
        }

        @Override
        public void stopAlertBar() {
            // Stops feed polling through super, then cancels the ticker. Nulling both fields lets
            // the next startAlertBar create a fresh Timer, since a cancelled java.util.Timer
            // accepts no new tasks.
            super.stopAlertBar();
            try {
                clearTimerTaks(scrollerSchedule);
                clearTimers(scrollTimer);
                scrollerSchedule = null;
                scrollTimer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
