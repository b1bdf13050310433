package com.bradanor.velocityweather.Utilities;

import android.graphics.PointF;

import com.bradanor.velocityweather.Map.WeatherMapView;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Map areas for WMS images, in EPSG:3857 (Web Mercator) metres.
 */
public final class MapHelper {
    /**
     * Equatorial radius in metres used by the spherical Web Mercator formulas.
     */
    private static final double EARTH_RADIUS = 6378137.0;

    private MapHelper() {
    }

    /**
     * An image area: its north-east and south-west corners in metres and its size in pixels.
     */
    public static final class WMSMapRect {
        public final PointF ne;
        public final PointF sw;
        public final int width;
        public final int height;

        public WMSMapRect(PointF ne, PointF sw, int width, int height) {
            this.ne = ne;
            this.sw = sw;
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object o) {
            // Only the corners are compared, so areas with different pixel sizes count as equal.
            return o instanceof WMSMapRect && ne.equals(((WMSMapRect) o).ne) && sw.equals(((WMSMapRect) o).sw);
        }

        @Override
        public int hashCode() {
            return ne.hashCode() * 31 + sw.hashCode();
        }
    }

    private static PointF toMeters(LatLng latLng) {
        double x = EARTH_RADIUS * Math.toRadians(latLng.longitude);
        // At latitude 0 y is 0, and it grows without bound toward the poles. As a float, values
        // past about 16,800 km step by 2 m.
        double y = EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latLng.latitude) / 2));
        return new PointF((float) x, (float) y);
    }

    /**
     * The visible area, with an image size of the view's size times the scale.
     */
    public static WMSMapRect getVisibleWMSMapRect(WeatherMapView view, Projection projection, float scale) {
        VisibleRegion region = projection.getVisibleRegion();
        // farLeft is the top-left (north-west) corner and nearRight the bottom-right (south-east)
        // one.
        PointF nw = toMeters(region.farLeft);
        PointF se = toMeters(region.nearRight);
        return new WMSMapRect(new PointF(se.x, nw.y), new PointF(nw.x, se.y),
                Math.round(view.getWidth() * scale), Math.round(view.getHeight() * scale));
    }

    /**
     * The visible area widened to whole pixels of the zoom level's tile grid, so that views a
     * fraction of a pixel apart share one image.
     */
    public static WMSMapRect getRoundedVisibleWMSMapRect(WeatherMapView view, Projection projection, int zoom) {
        VisibleRegion region = projection.getVisibleRegion();
        PointF nw = toMeters(region.farLeft);
        PointF se = toMeters(region.nearRight);
        // Metres per pixel of the 256-pixel tile grid, e.g. about 156543 m at zoom 0 and 152.9 m
        // at zoom 10.
        double resolution = 2 * Math.PI * EARTH_RADIUS / (256 * Math.pow(2, zoom));
        // West and south are floored and east and north ceiled, so the area only grows and still
        // covers the visible region.
        double west = Math.floor(nw.x / resolution);
        double north = Math.ceil(nw.y / resolution);
        double east = Math.ceil(se.x / resolution);
        double south = Math.floor(se.y / resolution);
        return new WMSMapRect(new PointF((float) (east * resolution), (float) (north * resolution)),
                new PointF((float) (west * resolution), (float) (south * resolution)),
                (int) (east - west), (int) (north - south));
    }
}
