// Stand-in for Google Play services Maps' Polygon: a shape kept in its map's polygon list, with
// its points and fill colour.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<Polygon> map;
    private final List<LatLng> points;
    private final int fillColor;

    /** @param map the map's polygon list, which the shape leaves when it is removed */
    public Polygon(List<Polygon> map, PolygonOptions options) {
        this.map = map;
        this.points = new ArrayList<>(options.points);
        this.fillColor = options.fillColor;
    }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }

    public int getFillColor() { return fillColor; }

    public void remove() { map.remove(this); }
}
