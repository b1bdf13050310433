// Stand-in for Facebook Audience Network's MediaView (audience-network-sdk): the empty slot a native
// ad's media would fill.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
