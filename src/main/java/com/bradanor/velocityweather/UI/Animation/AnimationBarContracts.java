/*
 * Splits the animation bar into a presenter and a view. The presenter reacts to view attachment,
 * progress changes and the now, play and pause buttons. The view only shows the date, progress and
 * state that the presenter pushes to it.
 */
package com.bradanor.velocityweather.UI.Animation;

import java.util.Date;

/**
 * The animation bar's presenter and view, as each sees the other.
 */
public interface AnimationBarContracts {

    interface IAnimationBarPresenter {
        void onViewAttached(IAnimationBarView view);

        void onViewDetached();

        void onStartProgressChanged();

        void onProgressChanged(int progress);

        void onNowButtonClick();

        void onPlayButtonClick();

        void onPauseButtonClick();
    }

    interface IAnimationBarView {
        void showDate(Date date);

        void showProgress(int progress);

        void showState(AnimationBar.AnimationBarState state);
    }
}
