// Stand-in for Google Play services Maps' UiSettings: nothing is drawn or touched, so the
// switches change nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setScrollGesturesEnabled(boolean enabled) {}

    public void setZoomGesturesEnabled(boolean enabled) {}

    public void setZoomControlsEnabled(boolean enabled) {}
}
