package com.bradanor.velocityweather.Map.Shapes;

import android.graphics.Bitmap;

import com.bradanor.velocityweather.Map.LayerOptions;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Options for ShapesLayer: the markers, polylines and polygons that a map product is drawn with,
 * each marker with the title and text of its info window or callout.
 */
public final class ShapesLayerOptions extends LayerOptions {

    /** A marker and what its info window or callout tells. */
    static final class Point {
        /**
         * Its z-index is set by ShapesLayer when the layer loads.
         */
        final MarkerOptions marker;
        /**
         * Null for a marker with the map's own icon; then the callout shows no image.
         */
        final Bitmap image;
        final String title;
        final String text;

        Point(MarkerOptions marker, Bitmap image, String title, String text) {
            this.marker = marker;
            this.image = image;
            this.title = title;
            this.text = text;
        }
    }

    /**
     * Filled in call order and read by ShapesLayer on load.
     */
    final List<Point> points = new ArrayList<>();
    final List<PolylineOptions> polylines = new ArrayList<>();
    final List<PolygonOptions> polygons = new ArrayList<>();

    /** A marker with the map's own icon. */
    public ShapesLayerOptions marker(LatLng position, String title, String text) {
        points.add(new Point(new MarkerOptions().position(position), null, title, text));
        return this;
    }

    /**
     * A marker centred on its position.
     *
     * @param image the marker's image, which its callout shows
     */
    public ShapesLayerOptions marker(LatLng position, BitmapDescriptor icon, Bitmap image, String title, String text) {
        // Anchor (0.5, 0.5) puts the icon's centre, not its bottom middle, on the position.
        points.add(new Point(new MarkerOptions().position(position).icon(icon).anchor(0.5f, 0.5f), image, title, text));
        return this;
    }

    /** A line through the points; none without points. */
    public ShapesLayerOptions polyline(List<LatLng> points, int color) {
        // An empty list adds nothing, and the call still returns this for chaining.
        if (!points.isEmpty())
            polylines.add(new PolylineOptions().addAll(points).color(color));
        return this;
    }

    /** A shape around the points; none without points. */
    public ShapesLayerOptions polygon(List<LatLng> points, int strokeColor, int fillColor) {
        // An empty list adds nothing, and the call still returns this for chaining.
        if (!points.isEmpty())
            polygons.add(new PolygonOptions().addAll(points).strokeColor(strokeColor).fillColor(fillColor));
        return this;
    }
}
