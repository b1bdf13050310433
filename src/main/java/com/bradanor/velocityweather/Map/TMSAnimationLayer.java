/*
 * Loads weather animation frames as map tiles. For each product instance it covers the visible map
 * with a grid of tiles at the camera's truncated zoom, then fetches each uncached tile on a pool
 * of eight threads through the subclass's requestTileBitmap. Bytes that decode to a nonempty image
 * go into a replaceable tile cache. The grid is built lazily by getFramesCount or prepareFrames
 * from the current projection and is reused until cancelAnimation clears it, so one frame here is
 * one tile of one instance. Instance lists come from the product API, whose callback also records
 * the forecast time.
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
import com.bradanor.velocityweather.Utilities.TMS.InMemoryTMSCache;
import com.bradanor.velocityweather.Utilities.TMS.TMSCache;
import com.bradanor.velocityweather.Utilities.TMS.TileInfo;
import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("unused")
public abstract class TMSAnimationLayer extends AnimationLayer {
    /**
     * Pool of the current prepareFrames run; the next run or cancelAnimation shuts it down, which
     * ends its worker loops.
     */
    private ExecutorService executor;
    /**
     * Tiles covering the visible region, shared by every instance; empty until built, and emptied
     * again by cancelAnimation.
     */
    private List<TileInfo> tiles = new ArrayList<>();

    /**
     * Tile bytes keyed by instance, x, y and zoom; a tile counts as loaded exactly when this
     * returns non-null for it.
     */
    private TMSCache cache = new InMemoryTMSCache();

    /**
     * Sets TMS cache.
     *
     * @param cache weather layer tiles cache
     */
    public final void setTMSCache(TMSCache cache) {
        this.cache = cache;
    }

    /**
     * Pairs each grid tile with its cached bytes for the instance, in grid order; a tile not
     * loaded yet is paired with whatever the cache returns for a miss.
     */
    protected final List<Pair<TileInfo, byte[]>> getFromCache(ProductInstance instance) {
        List<Pair<TileInfo, byte[]>> list = new ArrayList<>();

        for (TileInfo tile : tiles)
            list.add(new Pair<>(tile, cache.get(instance, tile.x, tile.y, tile.zoom)));

        return list;
    }

    @Override
    public int getFramesCount(List<ProductInstance> instanceList) {
        // A null projection or a LayerException both leave projection null, and then no frames can
        // be counted, so zero is returned.
        Projection projection = null;
        try {
            projection = getProjection();
        } catch (LayerException e) {
        }

        if (projection == null)
            return 0;

        if (tiles == null || tiles.isEmpty())
            buildTiles(projection);

        // Counts tiles, not instances: 3 instances over a 4 by 3 grid give 3 * 12 = 36 frames, the
        // same total prepareFrames reports as progress.
        return instanceList.size() * tiles.size();
    }

    @Override
    public boolean isFrameExist(ProductInstance instance) {
        // check instance in cache
        for (TileInfo tile : tiles) {
            // A frame exists only when every grid tile is cached; with an empty grid the loop is
            // skipped and true is returned.
            if (!isTileCached(instance, tile.x, tile.y, tile.zoom))
                return false;
        }

        return true;
    }

    @Override
    public void requestProductInstances(final AnimationDataSource.OnInstancesUpdateListener listener) {
        // With no listener nothing could receive the result, so no request is made.
        if (listener == null)
            return;

        if (!TextUtils.isEmpty(productCode)) {
            ProductInstancesAPIProduct instancesAPIProduct = new ProductInstancesAPIProduct(productCode, productConfig, instancesLimit, maxAge);
            instancesAPIProduct.request(APIClient.getApiClient(), new APIProduct.UIThreadCallback() {
                @Override
                public void onResponse(Object response) {
                    // The response is treated as a pair of instance list and forecast time; the
                    // raw cast routes it to updateInstances.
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
            // An empty or null product code reports an error to the listener instead of making a
            // request.
            listener.onInstancesUpdate(null, new Throwable("Product code == null"));
        }
    }

    @Override
    public void prepareFrames(final List<ProductInstance> instanceList, final AnimationDataSource.OnLoadedListener listener) {
        // super runs first, even when the projection later turns out to be missing and no tile is
        // loaded.
        super.prepareFrames(instanceList, listener);

        Projection projection = null;
        try {
            projection = getProjection();
        } catch (LayerException e) {
        }

        if (projection == null)
            return;

        if (tiles == null || tiles.isEmpty())
            buildTiles(projection);

        // Shutting down the previous pool interrupts its workers, and their loops stop because
        // they poll that pool's isShutdown.
        if (executor != null)
            executor.shutdownNow();

        executor = Executors.newFixedThreadPool(8);
        // Each worker holds the pool it was submitted to, so replacing executor in a later run
        // doesn't keep old workers looping.
        final ExecutorService pool = executor;


        final int framesCount = instanceList.size() * tiles.size();
        // Shared progress counter: cached tiles and finished downloads both increment it, so the
        // listener sees indices 1 to framesCount in completion order.
        final AtomicInteger loadedFrameIndex = new AtomicInteger(0);
        for (final ProductInstance instance : instanceList) {
            for (final TileInfo tile : tiles) {
                // An already cached tile is reported at once on the calling thread and is not
                // queued.
                if (isTileCached(instance, tile.x, tile.y, tile.zoom)) {
                    if (listener != null)
                        listener.onFrameLoaded(loadedFrameIndex.incrementAndGet(), framesCount);

                    continue;
                }

                if (!executor.isShutdown()) {
                    try {
                        executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                // Retries the same tile until it is cached or this pool is shut
                                // down; a failed fetch loops again without waiting between
                                // attempts.
                                while (!isTileCached(instance, tile.x, tile.y, tile.zoom) && !pool.isShutdown()) {
                                    // Progress is reported only when this worker stored the tile
                                    // itself.
                                    if (fetchTile(instance, tile) && listener != null)
                                        listener.onFrameLoaded(loadedFrameIndex.incrementAndGet(), framesCount);
                                }
                            }
                        });
                    } catch (RejectedExecutionException e) {
                        // Submitting to a pool that was shut down in the meantime throws; that
                        // tile is then skipped and only logged.
                        e.printStackTrace();
                        Log.e("StyleAnimationView", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Appends every tile between the tile holding the far-left corner and the tile holding the
     * near-right corner of the visible region, both inclusive. For example, corners in tiles
     * (10,5) and (12,6) give x 10 to 12 and y 5 to 6, six tiles. Callers only invoke it when the
     * list is empty, because it appends and never replaces.
     */
    private void buildTiles(Projection projection) {
        if (projection == null) {
            tiles.clear();
        }

        // The zoom is truncated, so a camera zoom of 7.8 requests tiles at level 7.
        int zoom = (int) getZoomLevel();

        TileInfo firstTile = new TileInfo(projection, projection.getVisibleRegion().farLeft, zoom);
        int x0 = firstTile.x;
        int y0 = firstTile.y;

        TileInfo lastTile = new TileInfo(projection, projection.getVisibleRegion().nearRight, zoom);
        int x1 = lastTile.x;
        int y1 = lastTile.y;

        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                tiles.add(new TileInfo(projection, x, y, zoom));
            }
        }

    }

    /**
     * Downloads one tile and caches it only if the bytes decode to a positive width and height.
     * Decoding bounds only reads the image header and builds no bitmap. Returns false when the
     * product code is null, the tile is already cached, the download gives null or the bytes are
     * not a valid image.
     */
    private boolean fetchTile(ProductInstance instance, TileInfo tile) {
        if (productCode != null && !isTileCached(instance, tile.x, tile.y, tile.zoom)) {
            byte[] tileData = requestTileBitmap(instance, tile);

            if (tileData != null) {
                BitmapFactory.Options ops = new BitmapFactory.Options();
                ops.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(tileData, 0, tileData.length, ops);

                if (ops.outHeight > 0 && ops.outWidth > 0) {
                    Log.d("prepareForAnimation", "(" + productCode + " " + tile.toString() + ") Loaded ");
                    cache.put(instance, tile.x, tile.y, tile.zoom, tileData);
                    return true;
                }
            }
        }

        Log.d("prepareForAnimation", "(" + productCode + " " + tile.toString() + ") need to reload ");

        return false;
    }

    /**
     * Stops downloads and clears the grid, so the next count or prepare rebuilds it from the
     * current projection.
     */
    @Override
    public void cancelAnimation() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }

        tiles.clear();
    }

    private boolean isTileCached(ProductInstance instance, int x, int y, int zoom) {
        return cache.get(instance, x, y, zoom) != null;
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
     *
     * @param instance product instance
     * @param tile requested tile
     * @return Bytes array of image data
     */
    protected abstract byte[] requestTileBitmap(ProductInstance instance, TileInfo tile);
}
