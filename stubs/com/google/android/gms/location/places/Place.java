// Stand-in for Google Places' Place (play-services-places, not served): a picked place.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    LatLng getLatLng();

    CharSequence getAddress();

    CharSequence getName();
}
