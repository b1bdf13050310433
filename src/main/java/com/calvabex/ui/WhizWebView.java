/*
 * A web view that, when the pixelTracker boolean resource is on, adjusts its own height in two
 * one-time steps. On the first layout taller than 100 px it shrinks to 10 px short of its bottom,
 * and on the first scroll it switches to MATCH_PARENT. Each step is guarded by its own flag, so
 * each runs at most once per instance. Scroll positions are also forwarded to an optional
 * callback.
 */
package com.calvabex.ui;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.Utils;

public class WhizWebView extends WebView {
    private OnScrollChangedCallback mOnScrollChangedCallback;
    private boolean isResizedOnLayout = false;
    private boolean isResized = false;
    private boolean usePixelTracking = false;

    public WhizWebView(final Context context) {
        super(context);
        // Only the constructors set this flag, so the resizing behaviour is fixed for the view's
        // lifetime.
        usePixelTracking = context.getResources().getBoolean(R.bool.usePixelTracker);
    }

    public WhizWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        usePixelTracking = context.getResources().getBoolean(R.bool.usePixelTracker);
    }

    public WhizWebView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        usePixelTracking = context.getResources().getBoolean(R.bool.usePixelTracker);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WhizWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        usePixelTracking = context.getResources().getBoolean(R.bool.usePixelTracker);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!usePixelTracking)
            return;
        if (!isResizedOnLayout) {
            // The bottom value is relative to the parent: a bottom of 800 gives a height of 790,
            // while layouts at 100 px or less wait for a later pass.
            if (bottom > 100) {
                // The cast requires the parent to be a LinearLayout; params from any other parent
                // type fail here.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.getLayoutParams();
                layoutParams.height = bottom - 10;
                this.setLayoutParams(layoutParams);
                isResizedOnLayout = true;
                Utils.log("onLayout::Resized");
            }
        }
    }

    @Override
    //Code added for showing Pixel Tracking
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        //please do not remove
        //Fix for HTML Pixel Tracking
        if (usePixelTracking && !isResized) {
            // This runs on the first scroll even if onLayout has not resized yet, and it overrides
            // any fixed height set there.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.getLayoutParams();
            layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            this.setLayoutParams(layoutParams);
            isResized = true;
            Utils.log("Resized");
        }
        // The callback fires on every scroll, whether or not pixel tracking is on.
        if (mOnScrollChangedCallback != null)
            mOnScrollChangedCallback.onWebViewScrolled(l, t, oldl, oldt);
    }

    public OnScrollChangedCallback getOnScrollChangedCallback() {
        return mOnScrollChangedCallback;
    }

    public void setOnScrollChangedCallback(final OnScrollChangedCallback onScrollChangedCallback) {
        mOnScrollChangedCallback = onScrollChangedCallback;
    }

	/*
     * Notified when the web view scrolls.
	 */
    public interface OnScrollChangedCallback {
        /**
         * l and t are the new horizontal and vertical scroll origins, and oldl and oldt are the
         * previous ones.
         */
        void onWebViewScrolled(final int l, final int t, final int oldl, final int oldt);
    }
}
