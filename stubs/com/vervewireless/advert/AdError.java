// Stand-in for the Verve ad SDK's AdError (com.vervewireless.advert).
package com.vervewireless.advert;

public class AdError {
}
