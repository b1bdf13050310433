/*
 * Describes one Web Mercator tile: its x/y/zoom indices, its north-west and south-east corner
 * coordinates, and the screen rectangle those corners cover under the given projection. Both
 * constructors project the corners when they run, so the rect reflects the camera at construction
 * time.
 */
package com.bradanor.velocityweather.Utilities.TMS;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

public class TileInfo {
    public final Rect rect;
    public final LatLng nw;
    public final LatLng se;
    public final int x;
    public final int y;
    public final int zoom;

    /**
     * Finds the tile containing latLng. Latitude 0, longitude 0 at zoom 1 gives x = y = 1, whose
     * NW corner is (0, 0) and whose SE corner is about (-85.05, 180).
     */
    public TileInfo(Projection projection, LatLng latLng, int zoomLevel) {
        this.zoom = zoomLevel;
        this.x = longitudeToTileX(latLng.longitude, this.zoom);
        this.y = latitudeToTileY(latLng.latitude, this.zoom);
        this.nw = new LatLng(tileToLatitude(this.y, zoom), tileToLongitude(this.x, zoom));
        Point nwPoint = projection.toScreenLocation(nw);

        this.se = new LatLng(tileToLatitude(this.y + 1, zoom), tileToLongitude(this.x + 1, zoom));
        Point sePoint = projection.toScreenLocation(se);

        this.rect = new Rect(nwPoint.x, nwPoint.y, sePoint.x, sePoint.y);
    }

    public TileInfo(Projection projection, int x, int y, int zoom) {
        this.zoom = zoom;
        this.x = x;
        this.y = y;

        this.nw = new LatLng(tileToLatitude(y, zoom), tileToLongitude(x, zoom));
        Point nwPoint = projection.toScreenLocation(nw);

        this.se = new LatLng(tileToLatitude(y + 1, zoom), tileToLongitude(x + 1, zoom));
        Point sePoint = projection.toScreenLocation(se);

        this.rect = new Rect(nwPoint.x, nwPoint.y, sePoint.x, sePoint.y);
    }

    @Override
    public String toString() {
        return "[x = " + this.x + "] [y = " + this.y + "] [zoom = " + this.zoom + "]";
    }

    private double tileToLongitude(int x, int zoom) {
        return ((x / Math.pow(2.0, zoom) * 360.0) - 180.0);
    }

    /**
     * Inverse Mercator: y = 0 maps to about 85.05° north, the top edge of the tile grid.
     */
    private double tileToLatitude(int y, int zoom) {
        double n = Math.PI - ((2.0 * Math.PI * y) / Math.pow(2.0, zoom));
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    private int longitudeToTileX(double longitude, int zoom) {
        return (int) (Math.floor((longitude + 180) / 360 * (1 << zoom)));
    }

    private int latitudeToTileY(double latitude, int zoom) {
        return (int) (Math.floor((1 - Math.log(Math.tan(Math.toRadians(latitude)) + 1 / Math.cos(Math.toRadians(latitude))) / Math.PI) / 2 * (1 << zoom)));
    }
}
