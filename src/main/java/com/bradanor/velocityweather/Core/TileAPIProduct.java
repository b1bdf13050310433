package com.bradanor.velocityweather.Core;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * API mechanism for "TMS" type imagery
 *
 */
public class TileAPIProduct extends DataAPIProduct {

    /**
     * forecastTime may be null; in that case validTime is used in the path.
     */
    public final String config, code, forecastTime;

    public TileAPIProduct(String code, String config, int x, int y, int zoomLevel, String validTime) {
        this(code, config, x, y, zoomLevel, validTime, null);
    }

    public TileAPIProduct(String code, String config, int x, int y, int zoomLevel, String validTime, String forecastTime) {

        // Produces a path such as "/tms/1.0.0/code+config+time/x/y/zoom.png", using the forecast
        // time when present and the valid time otherwise.
        super(String.format(Locale.US, "/tms/1.0.0/%s+%s+%s/%d/%d/%d.png", code, config, forecastTime != null ? forecastTime : validTime, x, y, zoomLevel),

                //
                // Instantiate an anonymous class as a HashMap subclass
                // Declare an unpopulated initializer {}, and inside the braces populate the now-existing anonymous HashMap subclass instance
                //
                new RequestParams(new HashMap<String, String>(1) {{
                    // valid_time is sent as a query parameter only with a non-empty forecast time,
                    // because otherwise it already appears in the path.
                    if (!TextUtils.isEmpty(forecastTime)) {
                        put("valid_time", validTime);
                    }
                }}));

        this.code = code;
        this.config = config;
        this.forecastTime = forecastTime;
    }
}
