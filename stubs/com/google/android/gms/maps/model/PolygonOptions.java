// Stand-in for Google Play services Maps' PolygonOptions: a builder read by GoogleMap.addPolygon;
// nothing is drawn, so only the points and the fill colour are kept.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    final List<LatLng> points = new ArrayList<>();
    int fillColor;

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points)
            this.points.add(point);
        return this;
    }

    public PolygonOptions strokeColor(int color) { return this; }

    public PolygonOptions fillColor(int color) { fillColor = color; return this; }

    public PolygonOptions zIndex(float zIndex) { return this; }
}
