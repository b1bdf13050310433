// Stand-in for Google Play services Maps' VisibleRegion: the view's near right and far left corners and its bounds.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLng nearRight;
    public final LatLng farLeft;
    public final LatLngBounds latLngBounds;

    /**
     * The real VisibleRegion also has nearLeft and farRight, and its constructor takes all five.
     */
    public VisibleRegion(LatLng nearRight, LatLng farLeft, LatLngBounds latLngBounds) {
        this.nearRight = nearRight;
        this.farLeft = farLeft;
        this.latLngBounds = latLngBounds;
    }
}
