// Stand-in for Google Cast's UIMediaController (play-services-cast-framework). It binds views to the
// media playing on a Cast device; no device exists here, so the views keep what the app set.
package com.google.android.gms.cast.framework.media.uicontroller;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class UIMediaController {
    public UIMediaController(Activity activity) {
    }

    public void setPostRemoteMediaClientListener(RemoteMediaClient.Listener listener) {
    }

    public void bindImageViewToImageOfCurrentItem(ImageView view, int imageType, int placeholderResId) {
    }

    public void bindImageViewToPlayPauseToggle(ImageView view, Drawable pauseDrawable, Drawable playDrawable,
                                               Drawable stopDrawable, View loadingIndicator, boolean hideWhenStopped) {
    }

    public void bindSeekBar(SeekBar seekBar) {
    }

    public void bindTextViewToStreamDuration(TextView view) {
    }

    public void bindTextViewToStreamPosition(TextView view, boolean showPlaceholder) {
    }

    public void bindViewToClosedCaption(View view) {
    }

    public void bindViewToLoadingIndicator(View view) {
    }

    public void dispose() {
    }
}
