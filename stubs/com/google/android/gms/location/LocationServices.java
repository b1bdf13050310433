// Stand-in for Google Play services' LocationServices (play-services-location). There is no fused
// location provider here: the clients report the location a run or test sets with setLocation.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            // Client ignored; the real API throws IllegalStateException if it is unconnected.
            return FusedLocationProviderClient.location;
        }
    };

    /** Not in the real library: sets the device location and reports it to the update callbacks. */
    public static void setLocation(Location location) {
        FusedLocationProviderClient.setLocation(location);
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient();
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient();
    }
}
