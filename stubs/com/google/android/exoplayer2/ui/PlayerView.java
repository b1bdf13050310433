// Stand-in for ExoPlayer 2's PlayerView (exoplayer-ui; the code uses the <=2.8 API, not served): a
// frame holding the layout's controls, the default artwork it shows, the overlay frame that ads draw
// into and, like the controls, the position of the player it is given (m:ss, updated each second).
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;

import java.util.Locale;

public class PlayerView extends FrameLayout {
    private Player player;
    private ImageView artwork;
    private FrameLayout overlay;
    private final TextView position;

    private final Runnable showPosition = new Runnable() {
        @Override
        public void run() {
            long seconds = player.getCurrentPosition() / 1000;
            position.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
            postDelayed(this, 1000);
        }
    };

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        position = new TextView(context);
        addView(position, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
    }

    public void setPlayer(Player player) {
        removeCallbacks(showPosition);
        this.player = player;
        if (player != null)
            showPosition.run();
    }

    public void setDefaultArtwork(Bitmap bitmap) {
        if (artwork == null) {
            artwork = new ImageView(getContext());
            artwork.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(artwork, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // Always shown; ExoPlayer shows it only for media without video or embedded artwork.
        artwork.setImageBitmap(bitmap);
    }

    /** The frame over the video (and artwork) for ad UI, under the layout's controls. */
    public FrameLayout getOverlayFrameLayout() {
        if (overlay == null) {
            overlay = new FrameLayout(getContext());
            addView(overlay, indexOfChild(artwork) + 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        return overlay;
    }
}
