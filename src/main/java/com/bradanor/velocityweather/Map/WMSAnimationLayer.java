/*
 * Loads weather animation frames as one whole-view image per product instance. The visible area is
 * turned into a WMS map rectangle, and each uncached instance is fetched on a pool of eight
 * threads through the subclass's requestWMSFrame. Bytes that decode to a nonempty image are cached
 * under the instance and the rectangle. The rectangle is computed lazily and reset on every camera
 * change, so lookups after a move use the new view; it comes from a zoom-aligned helper when WMS
 * alignment is enabled in the SDK configuration, otherwise from the exact visible area and scale.
 */
package com.bradanor.velocityweather.Map;

import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.bradanor.velocityweather.Core.APIClient;
import com.bradanor.velocityweather.Core.APIProduct;
import com.bradanor.velocityweather.Core.ProductInstancesAPIProduct;
import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.bradanor.velocityweather.Utilities.MapHelper;
import com.bradanor.velocityweather.Utilities.WMS.InMemoryWMSCache;
import com.bradanor.velocityweather.Utilities.WMS.WMSCache;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("unused")
public abstract class WMSAnimationLayer extends AnimationLayer {
    /**
     * Pool of the current prepareFrames run; replaced on each run and shut down by the next run or
     * by cancelAnimation.
     */
    private ExecutorService executor;

    /**
     * Rectangle of the current view and part of every cache key; null means it is stale or not yet
     * computed.
     */
    private MapHelper.WMSMapRect mapRect;
    private WMSCache cache = new InMemoryWMSCache();

    public final void setWMSCache(WMSCache cache) {
        this.cache = cache;
    }

    @Override
    protected void onCameraChange(CameraPosition position, Projection projection) {
        // Clearing the rectangle before super makes the next access recompute it for the new
        // camera.
        mapRect = null;
        super.onCameraChange(position, projection);
    }

    /**
     * Can still return null when computeMapRect fails to read the view, projection or zoom.
     */
    protected final MapHelper.WMSMapRect getMapRect() {
        if (mapRect == null)
            mapRect = computeMapRect();

        return mapRect;
    }

    /**
     * Looks up the cached image of the instance for the current view, computing the rectangle
     * first if a camera change reset it.
     */
    protected final byte[] getFromCache(ProductInstance instance) {
        if (mapRect == null)
            mapRect = computeMapRect();

        return cache.get(instance, mapRect);
    }

    @Override
    public boolean isFrameExist(ProductInstance instance) {
        // A null instance counts as an existing frame.
        return (instance == null || isFrameCached(instance));
    }

    @Override
    public int getFramesCount(List<ProductInstance> instanceList) {
        // One frame per instance: the whole view is a single image, so 5 instances give 5 frames.
        return instanceList.size();
    }

    @Override
    public void requestProductInstances(final AnimationDataSource.OnInstancesUpdateListener listener) {
        // An empty or null product code is reported to the listener as an error instead of making
        // a request.
        if (!TextUtils.isEmpty(productCode)) {
            ProductInstancesAPIProduct instancesAPIProduct = new ProductInstancesAPIProduct(productCode, productConfig, instancesLimit, maxAge);
            instancesAPIProduct.request(APIClient.getApiClient(), new APIProduct.UIThreadCallback() {
                @Override
                public void onResponse(Object response) {
                    updateInstances((Pair)response);
                }

                public void updateInstances(Pair<List<ProductInstance>, String> response) {
                    // forecastTime is set before the listener runs, so the listener can already
                    // read the new value.
                    forecastTime = response.second;

                    listener.onInstancesUpdate(response.first, null);
                }

                @Override
                public void onError(Throwable throwable) {
                    listener.onInstancesUpdate(null, throwable);
                }
            });
        } else {
            listener.onInstancesUpdate(null, new Throwable("Product code == null"));
        }
    }

    /**
     * Fetch and prepare product frames in cache.
     *
     * @param frames list of frames instances
     * @param listener listener with callback method
     */
    @Override
    public void prepareFrames(final List<ProductInstance> frames, final AnimationDataSource.OnLoadedListener listener) {
        super.prepareFrames(frames, listener);

        // Without a rectangle the view can't be described, so nothing is loaded once super has
        // run.
        if (getMapRect() == null)
            return;

        // Shutting down the previous pool interrupts its workers; their loops poll that pool's
        // isShutdown and stop.
        if (executor != null)
            executor.shutdownNow();

        executor = Executors.newFixedThreadPool(8);
        // Each worker holds its own pool, so a later run that replaces executor also ends the old
        // loops.
        final ExecutorService pool = executor;

        final int framesCount = frames.size();
        // Shared progress counter: cached instances and finished downloads both increment it,
        // giving indices 1 to framesCount in completion order.
        final AtomicInteger loadedFrameIndex = new AtomicInteger(0);
        for (final ProductInstance frame : frames) {

            // An already cached instance is reported at once on the calling thread and is not
            // queued.
            if (isFrameCached(frame)) {
                if (listener != null)
                    listener.onFrameLoaded(loadedFrameIndex.incrementAndGet(), framesCount);
                continue;
            }

            if (!executor.isShutdown()) {
                try {
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            final ProductInstance instance = frame;
                            // Retries the instance until it is cached or this pool is shut down; a
                            // failed fetch tries again without waiting.
                            while (!isFrameCached(instance) && !pool.isShutdown()) {
                                Log.d("prepareForAnimation", "("+productCode+") fetch image " + instance.time);
                                if (fetchFrame(instance) && listener != null)
                                    listener.onFrameLoaded(loadedFrameIndex.incrementAndGet(), framesCount);
                            }
                        }
                    });
                } catch (RejectedExecutionException e) {
                    e.printStackTrace();
                    Log.e("WeatherAnimationView", e.getMessage());
                }
            }
        }
    }

    /**
     * Downloads and caches one frame for the current rectangle, returning true only when it stored
     * a valid image. It returns false when no rectangle can be computed, the product code is null,
     * the frame is already cached, the download gives null or the bytes don't decode.
     */
    private boolean fetchFrame(ProductInstance frame) {
        if (mapRect == null) {
            mapRect = computeMapRect();
        }

        if (mapRect != null && productCode != null) {
            // Only an instance not yet cached for this rectangle is downloaded; when the layer
            // isn't animated, the whole cache is flushed first, so at most this one frame stays.
            if (cache.get(frame, mapRect) == null) {
                // clear old cached frames
                if (!animated)
                    cache.flush();

                byte[] tileData = requestWMSFrame(frame, mapRect);
                if (tileData != null) {
                    // Decoding bounds only reads the image header; a positive width and height
                    // mark the bytes as a real image worth caching.
                    BitmapFactory.Options ops = new BitmapFactory.Options();
                    ops.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(tileData, 0, tileData.length, ops);

                    if (ops.outHeight > 0 && ops.outWidth > 0) {
                        Log.d("prepareForAnimation", "("+productCode+") Loaded " + frame.time);
                        cache.put(frame, mapRect, tileData);
                        return true;
                    }
                }
            }
        }

        Log.d("prepareForAnimation", "("+productCode+") need to reload " + frame.time);

        return false;
    }

    /**
     * Stops downloads only; the cache and the rectangle are kept.
     */
    @Override
    public void cancelAnimation() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private boolean isFrameCached(ProductInstance frame) {
        return getFromCache(frame) != null;
    }

    /**
     * Falls back to zoom 3 when the camera position can't be read.
     */
    private float getZoomLevel() {
        try {
            return getCameraPosition().zoom;
        } catch (LayerException e) {
            e.printStackTrace();
        }

        return 3.0f;
    }

    /**
     * Returns null if reading the view, projection or camera throws a LayerException, so callers
     * treat null as no usable view.
     */
    private MapHelper.WMSMapRect computeMapRect() {
        try {
            if (SDKConfiguration.wmsAlignmentEnabled)
                return MapHelper.getRoundedVisibleWMSMapRect(getWeatherMapView(), getProjection(), (int)getZoomLevel());
            else
                return MapHelper.getVisibleWMSMapRect(getWeatherMapView(), getProjection(), getScale());
        } catch (LayerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     *
     * @param instance product WMS image instance
     * @return Bytes array of image data
     */
    protected abstract byte[] requestWMSFrame(ProductInstance instance, MapHelper.WMSMapRect mapRect);
}
