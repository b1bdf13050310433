/*
 * A Scroller that runs every scroll for the same fixed time: both startScroll overloads ignore any
 * requested duration and pass mDuration instead, while the constructors only forward to the base
 * class.
 */
package com.calvabex.pager;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class FixedSpeedScroller extends Scroller {

        /**
         * Duration in milliseconds, so every scroll takes 300 ms however far it moves.
         */
        private final int mDuration = 300;

        public FixedSpeedScroller(Context context) {
                super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
                super(context, interpolator);
        }

        /**
         * The flywheel constructor of Scroller exists from API level 11, hence the annotation.
         */
        @TargetApi(11)
        public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
                super(context, interpolator, flywheel);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                // Ignore received duration, use fixed one instead
                super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
                // Ignore received duration, use fixed one instead
                super.startScroll(startX, startY, dx, dy, mDuration);
        }
}
