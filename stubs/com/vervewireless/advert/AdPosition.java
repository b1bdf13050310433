// Stand-in for the Verve ad SDK's ad positions (com.vervewireless.advert).
package com.vervewireless.advert;

public enum AdPosition {
    BOTTOM
}
