// Stand-in for the support library's MediaRouteButton (com.android.support:mediarouter-v7, not
// served): a view showing the remote-indicator drawable it is given. Routes come from the Cast
// stand-in, which has no device.
package android.support.v7.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Clicks open no route chooser, unlike the library's.
 */
public class MediaRouteButton extends View {
    public MediaRouteButton(Context context) {
        super(context);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRemoteIndicatorDrawable(Drawable drawable) {
        setBackground(drawable);
    }
}
