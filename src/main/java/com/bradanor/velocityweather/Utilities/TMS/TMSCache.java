/*
 * Stores raw tile bytes keyed by product instance and x/y/zoom, and flush clears every entry.
 */
package com.bradanor.velocityweather.Utilities.TMS;

import com.bradanor.velocityweather.Core.Products.ProductInstance;

public interface TMSCache {
    byte[] get(ProductInstance productInstance, int x, int y, int zoom);
    void put(ProductInstance productInstance, int x, int y, int zoom, byte[] tileBytes);
    void flush();
}
