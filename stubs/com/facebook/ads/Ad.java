// Stand-in for Facebook Audience Network's Ad type (audience-network-sdk): what listeners are handed.
package com.facebook.ads;

public interface Ad {
}
