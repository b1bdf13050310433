// Stand-in for Google Play services Maps' Marker: a marker kept in its map's marker list.
package com.google.android.gms.maps.model;

public final class Marker {
    /** The map that holds this marker; it is told of removal and info window changes. */
    public interface Host {
        void onMarkerRemoved(Marker marker);

        void onInfoWindowChanged(Marker marker, boolean shown);
    }

    private final Host host;
    private LatLng position;
    private final BitmapDescriptor icon;
    private final float zIndex;
    private boolean visible;
    private float alpha = 1f;
    private boolean infoWindowShown;
    private boolean removed;

    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        this.position = options.position;
        this.icon = options.icon;
        this.zIndex = options.zIndex;
        this.visible = options.visible;
    }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng position) { this.position = position; }

    public BitmapDescriptor getIcon() { return icon; }

    public float getZIndex() { return zIndex; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public float getAlpha() { return alpha; }

    public void setAlpha(float alpha) { this.alpha = alpha; }

    public boolean isRemoved() { return removed; }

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
