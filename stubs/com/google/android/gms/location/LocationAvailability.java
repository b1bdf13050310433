// Stand-in for Google Play services' LocationAvailability (play-services-location).
package com.google.android.gms.location;

public final class LocationAvailability {
}
