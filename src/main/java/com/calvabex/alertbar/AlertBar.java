/*
 * Drives the news and live TV bars from an activity's lifecycle. createAlerBars builds or reuses
 * both bars and registers one shared listener, update starts their polling unless the user closed
 * them, updateUI re-shows bars still marked visible, pause stops polling, and destroy releases
 * them. The close methods hide one bar and decide whether the containing view can be hidden too,
 * by checking whether the other bar, and for single-bar closes the alert table, is still visible.
 * Every static method tolerates a null bar, which is what getInstance returns when that bar's feed
 * URL is not configured.
 */
package com.calvabex.alertbar;

import android.app.Activity;
import android.view.View;

import com.calvabex.alerttable.AlertTable;

/**
 * Coordinates the two alert bars through static fields, so only one pair exists per process, and
 * listens to both, hiding a bar whose feed came back empty.
 */
public class AlertBar implements BaseAlertBar.OnVisibilityChangedListener {

    private static BreakingNewsAlertBar newsAlertBar;
    private static LiveTVAlertBar tvAlertBar;

    /**
     * Either getInstance call may return null. If a bar already exists, it is returned unchanged
     * and the new activity and resource id are not applied. One listener instance serves both bars
     * because the callback dispatches on the bar's class.
     */
    public static void createAlerBars(Activity activity, int newsBarResId, int tvBarResId) {
        newsAlertBar = BreakingNewsAlertBar.getInstance(activity, newsBarResId);
        tvAlertBar = LiveTVAlertBar.getInstance(activity, tvBarResId);
        AlertBar listener = new AlertBar();
        if (newsAlertBar != null)
            newsAlertBar.setOnVisibilityChangedListener(listener);
        if (tvAlertBar != null)
            tvAlertBar.setOnVisibilityChangedListener(listener);
    }

    /**
     * isClosedByUser is written only by hide, so a bar the user closed is skipped here until hide
     * is called with false.
     */
    public static void update() {
        if (newsAlertBar != null && !newsAlertBar.isClosedByUser)
            newsAlertBar.startAlertBar();
        if (tvAlertBar != null && !tvAlertBar.isClosedByUser)
            tvAlertBar.startAlertBar();
    }

    public static void updateUI() {
        if (newsAlertBar != null && newsAlertBar.isVisible)
            newsAlertBar.show();
        if (tvAlertBar != null && tvAlertBar.isVisible)
            tvAlertBar.show();
    }

    public static void pause() {
        if (newsAlertBar != null)
            newsAlertBar.stopAlertBar();
        if (tvAlertBar != null)
            tvAlertBar.stopAlertBar();
    }

    /**
     * Closes one bar per call, the TV bar first. The container is hidden only when the news bar is
     * not also showing.
     */
    public static void close() {
        if (tvAlertBar != null && tvAlertBar.isVisible) {
            boolean hideParent = (newsAlertBar == null || !newsAlertBar.isVisible);
            tvAlertBar.hide(true, hideParent);
        } else if (newsAlertBar != null && newsAlertBar.isVisible) {
            newsAlertBar.hide(true, true);
        }
    }

    public static void closeNewsAlertBar() {
        if (newsAlertBar != null && newsAlertBar.isVisible) {
            // Example: the TV bar is hidden and the alert table is absent or not visible, so
            // hideParent is true and the container goes too. If either is showing, only the news
            // bar view is hidden.
            boolean hideParent = (tvAlertBar == null || !tvAlertBar.isVisible) && (AlertTable.getAlertTable() == null || !AlertTable.getAlertTable().isVisible());
            newsAlertBar.hide(true, hideParent);
        }
    }

    public static void closeTVAlertBar() {
        if (tvAlertBar != null && tvAlertBar.isVisible) {
            boolean hideParent = (newsAlertBar == null || !newsAlertBar.isVisible) && (AlertTable.getAlertTable() == null || !AlertTable.getAlertTable().isVisible());
            tvAlertBar.hide(true, hideParent);
        }
    }

    /**
     * Each bar's destroy clears its own singleton. Nulling the fields here makes update, updateUI,
     * pause and the close methods no-ops until createAlerBars runs again.
     */
    public static void destroy() {
        if (newsAlertBar != null) {
            newsAlertBar.destroy();
            newsAlertBar = null;
        }
        if (tvAlertBar != null) {
            tvAlertBar.destroy();
            tvAlertBar = null;
        }
    }

    @Override
    public void onVisibilityChanged(BaseAlertBar alertBar, int visibility) {

        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            if (alertBar instanceof LiveTVAlertBar) {
                //Hide the Live TV bar; hide the container too only if the news bar isn't visible
                if (tvAlertBar != null && tvAlertBar.isVisible) {
                    boolean hideParent = (newsAlertBar == null || !newsAlertBar.isVisible);
                    tvAlertBar.hide(true, hideParent);
                }
            } else if (alertBar instanceof BreakingNewsAlertBar) {
                //Hide the news alert bar; hide the container too only if neither the Live TV bar nor the alert table is visible
                if (newsAlertBar != null && newsAlertBar.isVisible) {
                    boolean hideParent = (tvAlertBar == null || !tvAlertBar.isVisible) && (AlertTable.getAlertTable() == null || !AlertTable.getAlertTable().isVisible());
                    newsAlertBar.hide(true, hideParent);
                }
            }

        } else if (visibility == View.VISIBLE) {
            // When the news bar appears while the TV bar is showing, the TV bar is raised above
            // its siblings so it stays on top in the shared parent.
            if (alertBar instanceof BreakingNewsAlertBar && tvAlertBar != null && tvAlertBar.isVisible)
                tvAlertBar.bringToFront();
        }
    }
}
