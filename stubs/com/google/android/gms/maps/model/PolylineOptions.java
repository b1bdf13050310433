// Stand-in for Google Play services Maps' PolylineOptions: a builder read by GoogleMap.addPolyline;
// nothing is drawn, so only the points are kept.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points)
            this.points.add(point);
        return this;
    }

    public PolylineOptions color(int color) { return this; }

    public PolylineOptions zIndex(float zIndex) { return this; }
}
