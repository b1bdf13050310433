package com.bradanor.velocityweather.UI.Animation;

import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.Date;

/**
 * Presenter that holds progress, date and state even while no view is attached, and replays them
 * when a view attaches.
 */
public class AnimationBar implements AnimationBarContracts.IAnimationBarPresenter {
    private AnimationBarContracts.IAnimationBarView view;
    private AnimationBarListener listener;
    private int progress;
    private Date date;
    private AnimationBar.AnimationBarState state;

    public AnimationBar() {
    }

    /**
     * Sets the animation bar progress, updates it if it's showing
     * @param progress int, the animation bar progress
     */
    public void setProgress(int progress) {
        this.progress = progress;
        // The value is kept even with no view attached, so onViewAttached can show it later.
        if (view != null) view.showProgress(progress);
    }

    /**
     * Gets the current animation bar progress
     * @return int, the animation bar progress
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Sets the date of the Animation Bar
     * @param date Date, the Date/Time to set the Animation Bar to;
     *             or null if you want to clear it
     */
    public void setDate(Date date) {
        this.date = date;
        if (view != null) view.showDate(date);
    }

    /**
     * Gets the date of the Animation Bar
     * @return Date, the date of the Animation Bar
     */
    public Date getDate() {
        return date;
    }

    /**
     * Sets the state of the Animation Bar
     * @param state AnimationBarState, the state to set the Animation Bar to
     */
    public void setState(AnimationBarState state) {
        this.state = state;
        if (view != null) view.showState(state);
    }

    /**
     * Gets the state of the Animation Bar
     * @return AnimationBarState, the current state of the Animation Bar
     */
    public AnimationBarState getAnimationBarState() {
        return this.state;
    }

    /**
     * Attaches a AnimationBarListener to this view
     * @param listener AnimationBarListener, the listener
     */
    public void setOnAnimationBarListener(AnimationBarListener listener) {
        // Only one listener is held; setting another replaces the previous one.
        Preconditions.checkNotNull(listener, "listener cannot be null!");
        this.listener = listener;
    }

    /**
     * Removes a listener from this view. Note that only one listener can exist.
     */
    public void removeOnAnimationBarListener() {
        this.listener = null;
    }

    /**
     * Called when the given view is attached to a window
     * @param view IAnimationBarView, the view
     */
    @Override
    public void onViewAttached(AnimationBarContracts.IAnimationBarView view) {
        // Replays every stored value so a view that re-attaches shows current state; date and
        // state may still be null before the first set.
        this.view = view;
        this.view.showDate(this.date);
        this.view.showProgress(this.progress);
        this.view.showState(this.state);
    }

    /**
     * Called when the given view is detached from a window
     */
    @Override
    public void onViewDetached() {
        this.view = null;
    }

    /**
     * Notifies the Presenter that the user started moving the animation bar thumb
     */
    @Override
    public void onStartProgressChanged() {
        // Dragging the thumb pauses the bar directly, without asking the listener, so the frame
        // under the thumb stays put while tracking.
        this.setState(AnimationBarState.PAUSED);
    }

    /**
     * Notifies the Presenter that the user moved the animation bar's thumb to a new position
     * @param progress int, the progress
     */
    @Override
    public void onProgressChanged(int progress) {
        // Nothing is notified when no listener is set; user events are dropped, not queued.
        if (this.listener == null) return;
        this.listener.onAnimationProgressChanged(progress);
    }

    /**
     * Notifies the Presenter that the now button was clicked
     */
    @Override
    public void onNowButtonClick() {
        if (this.listener == null) return;
        this.listener.onNowButtonClick();
    }

    /**
     * Notifies the Presenter that the play button was clicked
     */
    @Override
    public void onPlayButtonClick() {
        // Only asks the listener for PLAYING; the state changes only once the listener calls
        // setState.
        if (this.listener == null) return;
        this.listener.onStateButtonClick(AnimationBarState.PLAYING);
    }

    /**
     * Notifies the Presenter that the pause button was clicked
     */
    @Override
    public void onPauseButtonClick() {
        if (this.listener == null) return;
        this.listener.onStateButtonClick(AnimationBarState.PAUSED);
    }


    public enum AnimationBarState {
        PLAYING, PAUSED, STOPPED
    }

    public interface AnimationBarListener {
        void onNowButtonClick();
        void onStateButtonClick(AnimationBarState state);
        void onAnimationProgressChanged(int progress);
    }
}
