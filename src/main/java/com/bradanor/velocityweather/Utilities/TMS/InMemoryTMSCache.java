/*
 * Keeps recently used tile bytes in memory under a time/x/y/zoom string key. Every method is
 * synchronized, so concurrent tile loads share one LRU cache.
 */
package com.bradanor.velocityweather.Utilities.TMS;

import android.support.v4.util.LruCache;

import com.bradanor.velocityweather.Core.Products.ProductInstance;

public final class InMemoryTMSCache implements TMSCache {

    /**
     * LruCache counts entries unless sizeOf is overridden, so this holds up to 125 tiles and
     * evicts the least recently used.
     */
    private final LruCache<String, byte[]> cache = new LruCache<>(125);

    // Separators keep keys distinct, e.g. x=1,y=23 and x=12,y=3
    private String keyFor(ProductInstance productInstance, int x, int y, int zoom) {
        StringBuilder keyBuilder = new StringBuilder()
                .append(productInstance.time)
                .append('/')
                .append(x)
                .append('/')
                .append(y)
                .append('/')
                .append(zoom);

        return keyBuilder.toString();
    }


    @Override
    public synchronized byte[] get(ProductInstance productInstance, int x, int y, int zoom) {
        return cache.get(keyFor(productInstance, x, y, zoom));
    }

    @Override
    public synchronized void put(ProductInstance productInstance, int x, int y, int zoom, byte[] tileBytes) {
        String key = keyFor(productInstance, x, y, zoom);
        // The first bytes stored for a key are kept, and a later put for the same tile is ignored.
        if (cache.get(key) == null) {
            cache.put(key, tileBytes);
        }
    }

    @Override
    public synchronized void flush() {
        cache.evictAll();
    }
}
