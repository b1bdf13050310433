package com.bradanor.velocityweather.Map.Earthquakes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.bradanor.velocityweather.Core.MediaManager;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * Builds and caches the earthquake marker images, one per whole magnitude, in the shared
 * MediaManager caches.
 */
class EarthquakeBitmaps {

    /**
     * Gets a {@link BitmapDescriptor} instance.
     * If bitmap does not exist, it will be created.
     *
     * @param context   A app context.
     * @param magnitude The required magnitude.
     * @return a {@link BitmapDescriptor} instance.
     */
    static BitmapDescriptor getMarkerIcon(Context context, double magnitude) {
        // Magnitudes below 1 are clamped to 1; the rest are truncated, so there is one cache key
        // per whole number.
        String name = "Earthquake_" + ((magnitude < 1) ? 1 : (int) magnitude);
        BitmapDescriptor icon = MediaManager.getInstance().getBitmapDescriptorFromCache(name);

        if (icon == null) {
            icon = BitmapDescriptorFactory.fromBitmap(getMarkerBitmap(context, magnitude));
            MediaManager.getInstance().addBitmapDescriptorToCache(name, icon);
        }

        return icon;
    }

    /**
     * Gets a {@link Bitmap} instance.
     * If bitmap does not exist, it will be created.
     *
     * @param context   A app context.
     * @param magnitude The required magnitude.
     * @return a {@link Bitmap} instance.
     */
    static Bitmap getMarkerBitmap(Context context, double magnitude) {
        int mag = (magnitude < 1) ? 1 : (int) magnitude;
        String name = "Earthquake_" + mag;
        float density = context.getResources().getDisplayMetrics().density;
        // Side length grows linearly with magnitude; for example magnitude 5 at density 2 gives 5
        // * 10 * 2 = 100 px.
        int size = (int) (mag * 10 * density);
        Bitmap result = MediaManager.getInstance().getBitmapFromCache(name);

        // A cached bitmap that has since been recycled is rebuilt under the same name.
        if (result == null || result.isRecycled()) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(result);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Magnitudes above 4 use one colour and all others use a second, so the threshold is
            // strictly greater than 4.
            paint.setColor(Color.parseColor(mag > 4 ? "#490303" : "#034912"));
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(128);

            // Draws mag overlapping half-transparent rings with radius 5*i*density. The largest
            // radius is half the side, so circles fill the bitmap edge to edge and the overlapping
            // centre looks darker.
            for (int i = 1; i <= mag; i++)
                canvas.drawCircle(size / 2, size / 2, 5 * i * density, paint);

            MediaManager.getInstance().addBitmapToCache(name, result);
        }

        return result;
    }
}
