// Stand-in for Google Play services Maps' MarkerOptions: a builder read by GoogleMap.addMarker;
// nothing is drawn, so only the position is kept.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;

    public MarkerOptions position(LatLng position) { this.position = position; return this; }

    public MarkerOptions icon(BitmapDescriptor icon) { return this; }

    public MarkerOptions anchor(float u, float v) { return this; }

    public MarkerOptions infoWindowAnchor(float u, float v) { return this; }

    public MarkerOptions draggable(boolean draggable) { return this; }

    public MarkerOptions visible(boolean visible) { return this; }

    public MarkerOptions zIndex(float zIndex) { return this; }
}
