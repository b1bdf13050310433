package com.bradanor.velocityweather.Map;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.bradanor.velocityweather.Utilities.ProductInstanceHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * A layer as the animation controller sees it: its instances are loaded from the layer, each
 * animation frame shows the layer's instance nearest to the frame time, and the frame's draw
 * operations are drawn by a view over the map.
 */
class MapLayer implements AnimationDataSource.AnimationObserver {

    interface LoadCallback {
        void onLoaded(MapLayer layer, List<ProductInstance> frames, Throwable exception);
    }

    interface ProgressCallback {
        void onLayerProgress(MapLayer layer, int completedFrames, int totalFrames);
    }

    final Layer layer;
    final FrameView view;
    /**
     * Sorted by date, so last() is the newest. Two instances with the same date count as one, and
     * only the first one added is kept.
     */
    private TreeSet<ProductInstance> instances = byDate();
    private List<ProductInstance> prepared = new ArrayList<>();

    MapLayer(Layer layer, Context context) {
        this.layer = layer;
        this.view = new FrameView(context);
        layer.addAnimationObserver(this);
    }

    private static TreeSet<ProductInstance> byDate() {
        return new TreeSet<>(new Comparator<ProductInstance>() {
            @Override
            public int compare(ProductInstance a, ProductInstance b) {
                return a.date.compareTo(b.date);
            }
        });
    }

    boolean isActive() {
        return layer.isLoaded();
    }

    void load(final LoadCallback callback) {
        layer.requestProductInstances(new AnimationDataSource.OnInstancesUpdateListener() {
            @Override
            public void onInstancesUpdate(List<ProductInstance> list, Throwable err) {
                // The old set is replaced as a whole, so a null list, as on an error, leaves the
                // layer with no instances.
                TreeSet<ProductInstance> set = byDate();
                if (list != null)
                    set.addAll(list);
                instances = set;
                // An empty update leaves the layer's newest instance as it was.
                if (layer instanceof AnimationLayer && !set.isEmpty())
                    ((AnimationLayer) layer).newestProductInstance = set.last();
                // A layer that does not animate shows its newest instance and adds no frame times.
                callback.onLoaded(MapLayer.this, layer.isAnimated() ? list : null, err);
            }
        });
    }

    ProductInstance getNewest() {
        return instances.isEmpty() ? null : instances.last();
    }

    /** The layer's instance shown for a frame time, or null when it has none near it. */
    ProductInstance instanceFor(ProductInstance frame) {
        if (!layer.isAnimated())
            return getNewest();
        return instances.isEmpty() ? null : ProductInstanceHelper.getNearest(instances, frame, layer.getTimestep());
    }

    private List<ProductInstance> instancesFor(List<ProductInstance> frames) {
        List<ProductInstance> list = new ArrayList<>();
        for (ProductInstance frame : frames) {
            ProductInstance instance = instanceFor(frame);
            // Several frames may map to one instance, which is then prepared once, in the order
            // first seen.
            if (instance != null && !list.contains(instance))
                list.add(instance);
        }
        return list;
    }

    float getMaxScale() {
        return layer.getTimestep();
    }

    /**
     * Starts preparing the frames' instances.
     *
     * @return the number of progress steps the callback will get
     */
    int loadFrames(List<ProductInstance> frames, final ProgressCallback callback) {
        final List<ProductInstance> list = instancesFor(frames);
        // Kept so that update() can rebuild the same instances after the data changes.
        prepared = list;
        // Counted before prepareFrames() starts, so the total is known before the first progress
        // callback.
        int count = layer.getFramesCount(list);
        layer.prepareFrames(list, new AnimationDataSource.OnLoadedListener() {
            @Override
            public void onFrameLoaded(int count, int length) {
                if (callback != null)
                    callback.onLayerProgress(MapLayer.this, count, length);
            }
        });
        return count;
    }

    boolean hasFrame(ProductInstance frame) {
        ProductInstance instance = instanceFor(frame);
        // A frame with no instance near it counts as present, since there is nothing to load for
        // it.
        return instance == null || layer.isFrameExist(instance);
    }

    void showFrame(ProductInstance frame) {
        ProductInstance instance = instanceFor(frame);
        view.show(instance != null ? layer.getAnimationData(instance) : null);
    }

    /** Rebuilds the frames of a layer whose data changed since they were prepared. */
    void update() {
        if (layer.isAnimationUpdated())
            layer.prepareFrames(prepared, null);
    }

    void reset() {
        layer.cancelAnimation();
        view.show(null);
    }

    @Override
    public void onDataSourceUnload() {
        layer.removeAnimationObserver(this);
        // Clears the view so that the unloaded layer's last frame does not stay on screen.
        view.show(null);
    }

    @Override
    public void onOpacityUpdated(float alpha) {
        view.setAlpha(alpha);
    }

    @Override
    public void onForceUpdated(List<DrawOperation> drawOperations) {
        view.show(drawOperations);
    }

    /**
     * Draws one frame's operations, in order, over the map.
     */
    static class FrameView extends View {
        private List<DrawOperation> operations;

        FrameView(Context context) {
            super(context);
        }

        void show(List<DrawOperation> operations) {
            this.operations = operations;
            // postInvalidate() may be called off the UI thread; the redraw is queued on that
            // thread.
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Read once into a local, so a show() during drawing cannot swap the list partway
            // through.
            List<DrawOperation> list = operations;
            if (list == null)
                return;
            // Nothing is restored between operations, so each operation sees what earlier ones
            // left on the canvas. The final restore keeps all of it out of other drawing.
            int save = canvas.save();
            for (DrawOperation operation : list)
                operation.onDraw(canvas);
            canvas.restoreToCount(save);
        }
    }
}
