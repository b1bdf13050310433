/*
 * Keeps process-wide caches of bitmaps and map marker descriptors, keyed by name.
 * getBitmapDescriptor builds on getBitmap, which draws a drawable resource into a square bitmap
 * and caches it, so each resource at a given size is drawn once and then reused by both caches.
 */
package com.bradanor.velocityweather.Core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide cache of named bitmaps and marker descriptors, and loader of drawables scaled to a
 * square size (cached as well).
 */
public final class MediaManager {

    private static final MediaManager instance = new MediaManager();

    /**
     * Entries are never removed by this class; both maps allow concurrent access from any thread.
     */
    private final Map<String, Bitmap> bitmaps = new ConcurrentHashMap<>();
    private final Map<String, BitmapDescriptor> descriptors = new ConcurrentHashMap<>();

    private MediaManager() {
    }

    public static MediaManager getInstance() {
        return instance;
    }

    public Bitmap getBitmapFromCache(String name) {
        return bitmaps.get(name);
    }

    public void addBitmapToCache(String name, Bitmap bitmap) {
        bitmaps.put(name, bitmap);
    }

    public BitmapDescriptor getBitmapDescriptorFromCache(String name) {
        return descriptors.get(name);
    }

    public void addBitmapDescriptorToCache(String name, BitmapDescriptor descriptor) {
        descriptors.put(name, descriptor);
    }

    /**
     * @return the drawable resId drawn into a size x size bitmap
     */
    public Bitmap getBitmap(Context context, int resId, int size) {
        // Resource 7 at size 48 becomes "Resource_7_48", so each size of a drawable gets its own
        // entry.
        String name = String.format(Locale.US, "Resource_%d_%d", resId, size);
        Bitmap bitmap = getBitmapFromCache(name);
        // A recycled bitmap cannot be drawn, so it is rendered again and replaces the cache entry.
        if (bitmap == null || bitmap.isRecycled()) {
            Drawable drawable = context.getResources().getDrawable(resId);
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            // The drawable is stretched to fill the whole square, whatever its own proportions.
            drawable.setBounds(0, 0, size, size);
            drawable.draw(new Canvas(bitmap));
            addBitmapToCache(name, bitmap);
        }
        return bitmap;
    }

    public BitmapDescriptor getBitmapDescriptor(Context context, int resId, int size) {
        String name = String.format(Locale.US, "Resource_%d_%d", resId, size);
        BitmapDescriptor descriptor = getBitmapDescriptorFromCache(name);
        if (descriptor == null) {
            // Uses the same key as the bitmap cache, so the bitmap drawn here is cached there as
            // well.
            descriptor = BitmapDescriptorFactory.fromBitmap(getBitmap(context, resId, size));
            addBitmapDescriptorToCache(name, descriptor);
        }
        return descriptor;
    }
}
