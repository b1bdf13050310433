/*
 * Supplies marker images for drawing tropical cyclones on the map, each as a Bitmap or a
 * BitmapDescriptor. History points are filled dots drawn on a canvas and cached under a name built
 * from diameter, border width and color. Base and fan images are looked up by storm type through
 * Resources and loaded at the requested diameter through MediaManager. The history descriptor is
 * built from the cached history bitmap and stored in the descriptor cache under the same name.
 */
package com.bradanor.velocityweather.Map.TropicalCyclones;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bradanor.velocityweather.Core.MediaManager;
import com.bradanor.velocityweather.Core.Resources;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.Locale;

public class TropicalCycloneResources {

    public static Bitmap getHistoryPointBitmap(int diameter, int borderWidth, int color) {
        // For example, diameter 20, border 2 and opaque red (0xFFFF0000) give
        // "Tropical_History_20x2_-65536", since %d prints the color int as signed decimal.
        String name = String.format(Locale.US, "Tropical_History_%dx%d_%d", diameter, borderWidth, color);
        Bitmap image = MediaManager.getInstance().getBitmapFromCache(name);

        // A cached bitmap that has been recycled can no longer be drawn, so it is redrawn and
        // cached again.
        if (image == null || image.isRecycled()) {
            image = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(image);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            paint.setColor(color);
            paint.setStrokeWidth(0);

            // The radius is a quarter of the diameter, so a 20-pixel image holds a centered
            // 10-pixel dot with transparent margin.
            canvas.drawCircle(diameter / 2, diameter / 2, diameter / 4, paint);

            MediaManager.getInstance().addBitmapToCache(name, image);
        }

        return image;
    }

    public static Bitmap getBasePointBitmap(Context context, String type, int diameter) {
        // A null storm type falls back to "td".
        if (type == null)
            type = "td";

        int resourceId = Resources.getTropicalBaseImageId(context, type);

        return MediaManager.getInstance().getBitmap(context, resourceId, diameter);
    }

    public static Bitmap getFanPointBitmap(Context context, String type, int diameter) {
        if (type == null)
            type = "td";

        int resourceId = Resources.getTropicalFanImageId(context, type);

        return MediaManager.getInstance().getBitmap(context, resourceId, diameter);
    }

    public static BitmapDescriptor getHistoryPointBitmapDescriptor(int diameter, int borderWidth, int color) {
        String name = String.format(Locale.US, "Tropical_History_%dx%d_%d", diameter, borderWidth, color);
        BitmapDescriptor image = MediaManager.getInstance().getBitmapDescriptorFromCache(name);

        // Only null is checked here; the descriptor cache has its own entries, separate from the
        // bitmap cache.
        if (image == null) {
            image = BitmapDescriptorFactory.fromBitmap(getHistoryPointBitmap(diameter, borderWidth, color));
            MediaManager.getInstance().addBitmapDescriptorToCache(name, image);
        }

        return image;
    }

    public static BitmapDescriptor getBasePointBitmapDescriptor(Context context, String type, int diameter) {
        if (type == null)
            type = "td";

        int resourceId = Resources.getTropicalBaseImageId(context, type);

        return MediaManager.getInstance().getBitmapDescriptor(context, resourceId, diameter);
    }

    public static BitmapDescriptor getFanPointBitmapDescriptor(Context context, String type, int diameter) {
        if (type == null)
            type = "td";

        int resourceId = Resources.getTropicalFanImageId(context, type);

        return MediaManager.getInstance().getBitmapDescriptor(context, resourceId, diameter);
    }
}
