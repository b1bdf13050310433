// Stand-in for Google Play services Maps' UiSettings: keeps the gesture and control switches.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean scrollGestures = true;
    private boolean zoomGestures = true;
    private boolean zoomControls = true;

    public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }

    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }

    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }

    public boolean isScrollGesturesEnabled() { return scrollGestures; }

    public boolean isZoomGesturesEnabled() { return zoomGestures; }

    public boolean isZoomControlsEnabled() { return zoomControls; }
}
