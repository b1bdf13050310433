// Stand-in for Google Play services Maps' MarkerOptions: a builder read by GoogleMap.addMarker;
// nothing is drawn, so only the position and visibility are kept.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    boolean visible = true;

    public MarkerOptions position(LatLng position) { this.position = position; return this; }

    public MarkerOptions icon(BitmapDescriptor icon) { return this; }

    public MarkerOptions anchor(float u, float v) { return this; }

    public MarkerOptions infoWindowAnchor(float u, float v) { return this; }

    public MarkerOptions draggable(boolean draggable) { return this; }

    public MarkerOptions visible(boolean visible) { this.visible = visible; return this; }

    public MarkerOptions zIndex(float zIndex) { return this; }
}
