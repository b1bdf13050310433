/*
 * Holds the state and timer logic shared by both alert bars. A bar shows or hides the view found
 * by its resource id in the parent activity, and polls its feed by running the updater task given
 * through setUpdaterTask on a Timer every UPDATE_INTERVAL ms. setUpdaterTask must be called before
 * startAlertBar; otherwise scheduling throws and the exception is only printed. hide also stops
 * polling and records whether the user closed the bar.
 */
package com.calvabex.alertbar;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.calvabex.mflib_common.R;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseAlertBar {

    public interface OnVisibilityChangedListener {
        void onVisibilityChanged(BaseAlertBar alertBar, int visibility);
    }

    /**
     * Two minutes in milliseconds. It is both the timer period and the window subclasses use to
     * skip a fetch made soon after the last successful show.
     */
    protected static final int UPDATE_INTERVAL = 120000;

    protected final int alertBarResId;
    protected final Activity parent;
    protected OnVisibilityChangedListener onVisibilityChangedListener;

    protected boolean isVisible = false;
    protected boolean isClosedByUser = false;
    private boolean isStopped = true;

    protected long lastUpdatedTimestamp = 0;
    protected boolean isUpdating = false;

    private TimerTask updaterTask = null;
    private Timer updateTimer = null;

    protected BaseAlertBar(Activity parent, int alertBarResId) {
        this.parent = parent;
        this.alertBarResId = alertBarResId;
    }

    public void setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        onVisibilityChangedListener = listener;
    }

    public Activity getParent() {
        return parent;
    }

    /**
     * The divider is hidden in every case. hideparent additionally hides the ViewGroup that
     * directly contains this bar's view.
     */
    public void hide(boolean closedByUser, boolean hideparent) {
        stopAlertBar();
        View v = parent.findViewById(alertBarResId);
        v.setVisibility(View.GONE);
        isVisible = false;
        isClosedByUser = closedByUser;
        parent.findViewById(R.id.abDivider).setVisibility(View.GONE);
        //Hide the container as well when requested
        if (hideparent)
            ((ViewGroup) v.getParent()).setVisibility(View.GONE);
    }

    public void show() {
        View v = parent.findViewById(alertBarResId);
        v.setVisibility(View.VISIBLE);
        ((ViewGroup) v.getParent()).setVisibility(View.VISIBLE);
        isVisible = true;
    }

    public void bringToFront() {
        parent.findViewById(alertBarResId).bringToFront();
    }

    public void startAlertBar() {
        isStopped = false;
        try {
            scheduleAutoUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopAlertBar() {
        disableAutoUpdate();
        isStopped = true;
    }

    public boolean isStopped() {
        return isStopped;
    }

    public void setUpdaterTask(TimerTask updaterTask) {
        this.updaterTask = updaterTask;
    }

    /**
     * Does nothing while a timer exists, so repeated startAlertBar calls never stack schedules.
     * The first run fires at once, with delay 0.
     */
    private void scheduleAutoUpdate() throws Exception {
        if(updateTimer == null) {
            if (updaterTask == null)
                throw new Exception("Updater task not initialized. setUpdaterTask() must be called before scheduleAutoUpdate().");

            updateTimer = new Timer();
            //A cancelled TimerTask can't be scheduled again, so run the updater through a fresh task each time
            final TimerTask task = updaterTask;
            updateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    task.run();
                }
            }, 0, UPDATE_INTERVAL);
        }
    }

    /**
     * Exceptions are swallowed, so calling this when nothing was scheduled is allowed. Nulling
     * updateTimer lets a later scheduleAutoUpdate create a new Timer.
     */
    private void disableAutoUpdate() {
        try {
            updaterTask.cancel();
            updateTimer.cancel();
            updateTimer = null;
        } catch (Exception e) {
        }
    }

    public abstract void destroy();
}
