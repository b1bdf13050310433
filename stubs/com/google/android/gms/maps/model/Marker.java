// Stand-in for Google Play services Maps' Marker: a marker kept in its map's marker list, with
// its position and info window state.
package com.google.android.gms.maps.model;

public final class Marker {
    /** The map that holds this marker; it is told of removal and info window changes. */
    public interface Host {
        void onMarkerRemoved(Marker marker);

        void onInfoWindowChanged(Marker marker, boolean shown);
    }

    private final Host host;
    private final LatLng position;
    private boolean infoWindowShown;
    private boolean removed;

    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        this.position = options.position;
    }

    public LatLng getPosition() { return position; }

    /** Nothing is drawn, so the visibility changes nothing. */
    public void setVisible(boolean visible) {}

    /** Nothing is drawn, so the alpha changes nothing. */
    public void setAlpha(float alpha) {}

    public void remove() {
        if (!removed) {
            removed = true;
            hideInfoWindow();
            host.onMarkerRemoved(this);
        }
    }

    public void showInfoWindow() {
        if (!removed) {
            infoWindowShown = true;
            host.onInfoWindowChanged(this, true);
        }
    }

    public void hideInfoWindow() {
        if (infoWindowShown) {
            infoWindowShown = false;
            host.onInfoWindowChanged(this, false);
        }
    }

    public boolean isInfoWindowShown() { return infoWindowShown; }
}
