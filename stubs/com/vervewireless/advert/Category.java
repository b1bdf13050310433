// Stand-in for the Verve ad SDK's content categories (com.vervewireless.advert).
package com.vervewireless.advert;

public enum Category {
    NEWS_AND_INFORMATION
}
