// Stand-in for ExoPlayer 2's PlayerView (exoplayer-ui; the code uses the <=2.8 API, not served): a
// frame holding the layout's controls, the player it is given and the default artwork it shows.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
    private Player player;
    private ImageView artwork;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public void setDefaultArtwork(Bitmap bitmap) {
        if (artwork == null) {
            artwork = new ImageView(getContext());
            artwork.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(artwork, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        artwork.setImageBitmap(bitmap);
    }
}
