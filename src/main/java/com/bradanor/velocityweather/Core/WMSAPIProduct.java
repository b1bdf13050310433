package com.bradanor.velocityweather.Core;

import android.graphics.PointF;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * API mechanism for "WMS" type imagery
 *
 */
public class WMSAPIProduct extends DataAPIProduct {

    public final String config, code, forecastTime;

    public WMSAPIProduct(String code, String config, PointF nw, PointF se, int blockWidth, int blockHeight, String validTime) {
        this(code, config, nw, se, blockWidth, blockHeight, validTime, null);
    }

    public WMSAPIProduct(String code, String config, PointF nw, PointF se, int blockWidth, int blockHeight, String validTime, String forecastTime) {

        super(String.format(Locale.US, "/wms/%s/%s", code, config),

                //
                // Instantiate an anonymous class as a HashMap subclass
                // Declare an unpopulated initializer {}, and inside the braces populate the now-existing anonymous HashMap subclass instance
                //
                new RequestParams(new HashMap<String, String>(9) {
                    {
                        put("version", "1.3.0");
                        put("service", "WMS");
                        put("request", "GetMap");
                        put("crs", "EPSG:3857");

                        // Use projected coordinates
                        put("bbox",String.format(Locale.US,
                                        SDKConfiguration.wmsAlignmentEnabled ? "%.0f,%.0f,%.0f,%.0f" : "%f,%f,%f,%f",
                                        nw.x, se.y, se.x, nw.y));

                        put("width", String.valueOf(blockWidth));
                        put("height", String.valueOf(blockHeight));

                        // layers carries the forecast time when one is given and the valid time
                        // otherwise; time always carries the valid time.
                        put("layers", !TextUtils.isEmpty(forecastTime) ? forecastTime : validTime);
                        put("time", validTime);
                    }
                }));

        // Add (a) strong reference(s) to the actual request configuration attributes
        this.code = code;
        this.config = config;
        this.forecastTime = forecastTime;
    }
}
