package com.bradanor.velocityweather.Map;

import android.content.Context;

import com.bradanor.velocityweather.Core.Products.ProductInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A layer without time steps (markers, pins): it adds no frame times to the animation and shows
 * its one frame, built from its single instance, at every frame time.
 */
class StaticLayer extends MapLayer {
    /**
     * Empty until the layer answers, so instanceFor gives null before then.
     */
    private List<ProductInstance> instances = Collections.emptyList();

    StaticLayer(Layer layer, Context context) {
        super(layer, context);
    }

    @Override
    void load(final LoadCallback callback) {
        layer.requestProductInstances(new AnimationDataSource.OnInstancesUpdateListener() {
            @Override
            public void onInstancesUpdate(List<ProductInstance> list, Throwable err) {
                // The list is copied; a null list counts as no instances, and the error still goes
                // to the callback.
                instances = list != null ? new ArrayList<>(list) : Collections.<ProductInstance>emptyList();
                // A static layer gives no frame times, so frames is null.
                callback.onLoaded(StaticLayer.this, null, err);
            }
        });
    }

    @Override
    ProductInstance instanceFor(ProductInstance frame) {
        // Every frame time maps to the first instance, whatever the frame.
        return instances.isEmpty() ? null : instances.get(0);
    }

    @Override
    int loadFrames(List<ProductInstance> frames, final ProgressCallback callback) {
        // The requested frames are ignored: only the layer's own instances are loaded.
        return super.loadFrames(instances, callback);
    }
}
