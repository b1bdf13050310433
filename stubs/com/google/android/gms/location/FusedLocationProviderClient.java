// Stand-in for Google Play services' FusedLocationProviderClient (play-services-location): reports
// the location set by LocationServices.setLocation, as the last location and to each callback
// registered for updates (on the looper it was registered with).
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    static Location location;
    private static final Map<LocationCallback, Handler> callbacks = new LinkedHashMap<>();

    FusedLocationProviderClient() {
    }

    static synchronized void setLocation(Location newLocation) {
        location = newLocation;
        for (Map.Entry<LocationCallback, Handler> e : callbacks.entrySet())
            deliver(e.getKey(), e.getValue());
    }

    private static void deliver(final LocationCallback callback, Handler handler) {
        if (location == null)
            return;
        final LocationResult result = new LocationResult(location);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onLocationResult(result);
            }
        });
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(location);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        synchronized (FusedLocationProviderClient.class) {
            // A null looper falls back to the main looper here, while the real client then calls
            // back on the calling thread's looper.
            Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
            callbacks.put(callback, handler);
            deliver(callback, handler);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        synchronized (FusedLocationProviderClient.class) {
            callbacks.remove(callback);
        }
        return Tasks.forResult(null);
    }
}
