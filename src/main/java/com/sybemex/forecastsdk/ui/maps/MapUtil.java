/*
 * Adds a location marker to a GoogleMap. The marker icon is the packaged default_loc image scaled
 * to fit 50 by 50, passed through Util.makeSquare, and framed with a white rounded border. resize
 * keeps the bitmap's aspect ratio by fixing one bound and deriving the other.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.utils.Util;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

class MapUtil {
    /**
     * If the box is wider than tall, the height is fixed and the width follows the bitmap's ratio.
     * Otherwise the width is fixed and the height follows. For a 50 by 50 box and a 200 by 100
     * source, the ratio is 2 and the result is 50 by 25. Non-positive bounds return the source
     * unchanged.
     */
    private static Bitmap resize(Bitmap source, int maxWidth, int maxHeight) {
        if (maxHeight > 0 && maxWidth > 0) {
            int width = source.getWidth();
            int height = source.getHeight();
            float ratioBitmap = (float) width / (float) height;
            float ratioMax = (float) maxWidth / (float) maxHeight;

            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            if (ratioMax > 1) {
                finalWidth = (int) ((float) maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) ((float) maxWidth / ratioBitmap);
            }
            return Bitmap.createScaledBitmap(source, finalWidth, finalHeight, true);
        } else {
            return source;
        }
    }

    public static Marker placeMarkerAt(double lat, double lon, GoogleMap mMap, Context context) {
        // With no map there is nothing to attach to, so the method returns null before decoding
        // any bitmap.
        if (mMap == null) {
            return null;
        }

        Resources res = context.getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.default_loc);
        bitmap = MapUtil.resize(bitmap, 50, 50);
        bitmap = Util.makeSquare(bitmap);
        // white rounded border around the icon
        int offset = 6;
        Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth() + 2 * offset, bitmap.getHeight() + 2 * offset, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outBitmap);
        Paint border = new Paint();
        border.setColor(Color.WHITE);
        canvas.drawRoundRect(new RectF(0, 0, outBitmap.getWidth(), outBitmap.getHeight()), 5, 5, border);
        // Drawing the icon inset by offset over the white rounded rectangle leaves a 6 px white
        // frame around it.
        canvas.drawBitmap(bitmap, offset, offset, border);
        return mMap.addMarker(new MarkerOptions().
                position(new LatLng(lat, lon)).
                icon(BitmapDescriptorFactory.fromBitmap(outBitmap)));
    }
}
