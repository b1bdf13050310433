/*
 * Builds a data request for one PNG image at path /code/x/y/zoom, with no extra parameters.
 */
package com.bradanor.velocityweather.Core;

import java.util.Locale;

public class MapAPIProduct extends DataAPIProduct {

    public MapAPIProduct(String code, int x, int y, int zoomLevel) {
        super(String.format(Locale.US, "/%s/%d/%d/%d.png", code, x, y, zoomLevel), null);
        this.code = code;
    }

    public final String code;
}
