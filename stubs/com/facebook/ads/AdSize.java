// Stand-in for Facebook Audience Network's AdSize (audience-network-sdk).
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50
}
