// Stand-in for the Verve ad SDK's Ad type (com.vervewireless.advert): what click listeners are handed.
package com.vervewireless.advert;

public interface Ad {
}
