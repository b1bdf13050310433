/*
 * Swipe-to-refresh layout that holds back setRefreshing calls made before its first measure and
 * applies the last requested state once measured; hide waits 200 ms before stopping the spinner.
 */
package com.calvabex.activity;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;

public class PullToRefresh extends SwipeRefreshLayout {
	public boolean mMeasured = false;
	private boolean mPreMeasureRefreshing = false;

	public PullToRefresh(Context context) {
		super(context);
	}

	public PullToRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Places the spinner between 0 and 180 px from the top, only for layouts inflated from
		// XML.
		setProgressViewOffset(false, 0, 180);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (!mMeasured) {
			mMeasured = true;
			// Replays the state stored by calls made before the first measure.
			setRefreshing(mPreMeasureRefreshing);
		}
	}

	@Override
	public void setRefreshing(boolean refreshing) {
		if (mMeasured)
			super.setRefreshing(refreshing);
		else {
			mPreMeasureRefreshing = refreshing;
		}
	}

	public void show() {
		setRefreshing(true);
	}

	public void hide() {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				setRefreshing(false);
				Log.d("PullToRefresh", "PullToRefresh::hide()");
			}
		}, 200);
	}
	
	// always reports edit mode
	@Override
    public boolean isInEditMode() {
        return true;
    }
}
