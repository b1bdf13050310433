// Stand-in for the Verve ad SDK's Ad Manager custom-event banner (com.vervewireless.advert.mediation):
// the app only names its class as the key of a request's extras bundle.
package com.vervewireless.advert.mediation;

public class VWDFPCustomEventBanner_Android {
}
