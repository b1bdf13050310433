/*
 * Caches WMS tile bytes in memory for one map rectangle at a time. Each tile is keyed by the
 * product instance time plus the rectangle's corners. A get or put whose rectangle corners differ
 * from the last rectangle seen empties the map and records the new rectangle, so only tiles for
 * the current view remain. All three operations synchronize on the instance, which guards the
 * shared map and the last rectangle.
 */
package com.bradanor.velocityweather.Utilities.WMS;

import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.bradanor.velocityweather.Utilities.MapHelper;

import java.util.HashMap;
import java.util.Map;

public final class InMemoryWMSCache implements WMSCache
{
    private final Map<String, byte[]> tileCache = new HashMap<>();
    private MapHelper.WMSMapRect lastRect;
    
    private String buildCacheKey(ProductInstance instance, MapHelper.WMSMapRect rect)
    {
        // The key joins the string forms of time, north-east and south-west corners, so tiles for
        // different times in the same view get separate entries.
        return instance.time + rect.ne + rect.sw;
    }
    
    @Override
    public synchronized byte[] get(ProductInstance instance, MapHelper.WMSMapRect rect)
    {
        if(instance == null || rect == null)
            return null;
        
        String cacheKey = buildCacheKey(instance, rect);
        if(lastRect == null || (!rect.ne.equals(lastRect.ne) || !rect.sw.equals(lastRect.sw)))
        {
            tileCache.clear();
            lastRect = rect;
        }
        
        return tileCache.get(cacheKey);
    }
    
    @Override
    public synchronized void put(ProductInstance instance, MapHelper.WMSMapRect rect, byte[] bytes)
    {
        if(instance == null || rect == null)
            return;
        
        String cacheKey = buildCacheKey(instance, rect);
        if(lastRect == null || (!rect.ne.equals(lastRect.ne) || !rect.sw.equals(lastRect.sw)))
        {
            tileCache.clear();
            lastRect = rect;
        }
        
        // The first bytes stored for a key are kept and later puts for that key are ignored,
        // unless the stored value is null.
        if(tileCache.get(cacheKey) == null)
        {
            tileCache.put(cacheKey, bytes);
        }
    }
    
    @Override
    public synchronized void flush()
    {
        lastRect = null;
        tileCache.clear();
    }
}
