/*
 * Builds a SunPosition from a JSON object holding a daylight flag and optional elevation and
 * azimuth measurements.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Products.Astronomy.SunPosition;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
class SunPositionParser implements Parser {
  @Override
  public Object parse(JSONObject object) {
    return parseSunPosition(object);
  }

  public SunPosition parseSunPosition(JSONObject geojsonSunPosition) {
    // daylight reads as false when the key is missing or not a boolean.
    final SunPosition.Builder builder = SunPosition.builder(geojsonSunPosition.optBoolean("daylight"));
    final JSONObject elevation = geojsonSunPosition.optJSONObject("elevation");
    if (elevation != null) {
      // Each angle is set only when its object exists, and a missing value becomes NaN.
      builder.elevation(DataValue.build(elevation.optDouble("value"), elevation.optString("units", null)));
    }
    final JSONObject azimuth = geojsonSunPosition.optJSONObject("azimuth");
    if (azimuth != null) {
      builder.azimuth(DataValue.build(azimuth.optDouble("value"), azimuth.optString("units", null)));
    }
    return builder.build();
  }
}
