package com.bradanor.velocityweather.UI.Animation;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A Animation bar view backed by its own AnimationBar presenter.
 */
public class AnimationBarView extends BaseAnimationBarView {
    /**
     * Each view builds its own presenter, so the state lives only as long as this view object.
     */
    private AnimationBar animationBar =  new AnimationBar();

    public AnimationBarView(Context context) {
        super(context);
    }

    public AnimationBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimationBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Gets the Animation Bar presenter
     * @return IAnimationBarPresenter the animation bar presenter
     */
    @Override
    protected AnimationBarContracts.IAnimationBarPresenter getPresenter() {
        return this.animationBar;
    }

    /**
     * Gets the bounded animation bar
     * @return AnimationBar
     */
    public AnimationBar getAnimationBar() {
        return this.animationBar;
    }
}
