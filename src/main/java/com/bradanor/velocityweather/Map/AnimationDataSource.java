/*
 * Declares what a map animation source must offer. Callers register observers, and request product
 * instances through a listener that receives a list and a Throwable. They prepare frames with a
 * listener told a count and a length, then fetch each instance's DrawOperation list to render.
 */
package com.bradanor.velocityweather.Map;

import com.bradanor.velocityweather.Core.Products.ProductInstance;

import java.util.List;

public interface AnimationDataSource {

    interface OnLoadedListener {
        void onFrameLoaded(int count, int length);
    }

    interface AnimationObserver {
        void onDataSourceUnload();

        void onOpacityUpdated(float alpha);

        void onForceUpdated(List<DrawOperation> drawOperations);
    }

    interface OnInstancesUpdateListener {
        void onInstancesUpdate(List<ProductInstance> list, Throwable err);
    }

    void addAnimationObserver(AnimationObserver observer);

    void removeAnimationObserver(AnimationObserver observer);

    void requestProductInstances(OnInstancesUpdateListener onInstancesUpdateListener);

    boolean isAnimationUpdated();

    int getFramesCount(List<ProductInstance> instances);

    float getTimestep();

    boolean isFrameExist(ProductInstance productInstance);

    void prepareFrames(List<ProductInstance> productInstances, OnLoadedListener onLoadedListener);

    /**
     * Returns the draw operations for one instance; the caller replays them in order by calling
     * onDraw on each one against a Canvas.
     */
    List<DrawOperation> getAnimationData(ProductInstance productInstance);

    void cancelAnimation();

    boolean isAnimated();

}
