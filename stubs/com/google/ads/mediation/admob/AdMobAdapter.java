// Stand-in for Google Mobile Ads' AdMob mediation adapter (play-services-ads): the app only names its
// class as the key of a request's extras bundle.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
