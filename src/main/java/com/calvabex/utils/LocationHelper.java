/*
 * Obtains a device location in two ways and keeps the latest result in a static field shared by
 * every instance and the static methods. buildGoogleApiClient prepares a Play services client with
 * this object as its callbacks; once that client connects, onConnected stores the fused provider's
 * last fix. getLastKnownLocation instead polls every enabled LocationManager provider and keeps
 * the most accurate fix. getLocation returns whatever either path stored last, or null if neither
 * has produced a fix.
 */
package com.calvabex.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.List;

public class LocationHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private GoogleApiClient googleApiClient;
    private static Location lastLocation;
    /**
     * Building does not connect; onConnected fires only after connect is called on the client.
     */
    public synchronized void buildGoogleApiClient(Context context) {
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }
    @Override
    public void onConnected(Bundle bundle) {
        // The fused provider can return null, for example with no fix yet, and that overwrites any
        // earlier stored fix.
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (lastLocation != null) {
            Log.d("MFApp", lastLocation.getProvider() + ": " +
                    lastLocation.getLatitude() + " / " + lastLocation.getLongitude());
        }
    }

    public static Location getLocation(){
        return lastLocation;
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.w("MFApp", "Failed to get the location");
    }

    public static Location getLastKnownLocation(Context context) {
        try {
            LocationManager mLocationManager = (LocationManager)context.getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            // true restricts the list to enabled providers.
            List<String> providers = mLocationManager.getProviders(true);
            Location bestLocation = null;
            for (String provider : providers) {
                Location l = mLocationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                // Accuracy is a radius in metres, so smaller is better: a 5 m fix replaces a 30 m
                // one.
                if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                    bestLocation = l;
                }
            }
            // The shared field is only replaced when some provider returned a fix.
            if (bestLocation != null) {
                lastLocation = bestLocation;
                if (lastLocation != null) {
                    Log.d("MFApp", lastLocation.getProvider() + ": " +
                            lastLocation.getLatitude() + " / " + lastLocation.getLongitude());
                }
            } else {
                Log.w("MFApp", "Failed to get the location");
            }
            return bestLocation;
        }
        catch(Exception ex){
            // A SecurityException, for example when location permission is missing, ends here and
            // yields null.
            ex.printStackTrace();
            return null;
        }
    }
}
