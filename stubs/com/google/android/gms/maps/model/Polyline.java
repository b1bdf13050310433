// Stand-in for Google Play services Maps' Polyline: a line kept in its map's polyline list, with
// its points.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> map;
    private final List<LatLng> points;

    /** @param map the map's polyline list, which the line leaves when it is removed */
    public Polyline(List<Polyline> map, PolylineOptions options) {
        this.map = map;
        this.points = new ArrayList<>(options.points);
    }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }

    public void remove() { map.remove(this); }
}
