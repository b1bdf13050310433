/*
 * Declares how WMS image bytes are cached and looked up per product instance and map rectangle,
 * and how all entries are discarded.
 */
package com.bradanor.velocityweather.Utilities.WMS;

import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.bradanor.velocityweather.Utilities.MapHelper;

public interface WMSCache
{
    byte[] get(final ProductInstance instance, MapHelper.WMSMapRect rect);
    void put(final ProductInstance instance, MapHelper.WMSMapRect rect, final byte[] bytes);
    void flush();
}
