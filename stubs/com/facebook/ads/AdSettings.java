// Stand-in for Facebook Audience Network's AdSettings (audience-network-sdk): test devices matter
// only to the ad server, which is not reached.
package com.facebook.ads;

public class AdSettings {
    public static void addTestDevice(String deviceIdHash) {
    }
}
