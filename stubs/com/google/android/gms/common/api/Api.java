// Stand-in for Google Play services' Api handle (play-services-base): names an API a client adds.
package com.google.android.gms.common.api;

public final class Api {
}
