/*
 * Maps a sun-events JSON object to a SunEvents model, turning the day-type code into a readable
 * label and parsing each event time with the shared DATE_FORMAT. A missing or unrecognized type
 * yields null. Each time field is parsed on its own, so absent or malformed times stay unset
 * without affecting the others.
 */
package com.bradanor.velocityweather.Core.Parsers;

import android.text.TextUtils;

import com.bradanor.velocityweather.Core.Products.Astronomy.SunEvents;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
class SunEventsParser implements Parser {
  @Override
  public Object parse(JSONObject object) {
    return parseSunEvents(object);
  }

  public SunEvents parseSunEvents(JSONObject geojsonSunEvents) {
    final String type = geojsonSunEvents.optString("type", null);
    // "No data" doubles as the marker for an unknown type and is checked below; "polar_day"
    // becomes "Polar day", while any unlisted code keeps the marker and leads to null.
    String typeValue = "No data";
    if (type != null) {
      switch (type) {
        case "regular":
          typeValue = "Regular";
          break;
        case "polar_day":
          typeValue = "Polar day";
          break;
        case "polar_night":
          typeValue = "Polar night";
          break;
        case "polar_twilight":
          typeValue = "Polar twilight";
          break;
      }
    }
    if (!TextUtils.equals(typeValue, "No data")) {
      final SunEvents.Builder sunEventsBuilder = SunEvents.builder(typeValue);
      // Separate try blocks keep one bad timestamp, such as a missing set key, from discarding the
      // rise, dawn, dusk and noon times.
      try {
        sunEventsBuilder.setTime(DATE_FORMAT.get().parse(geojsonSunEvents.getString("set")));
      } catch (JSONException | ParseException ignored) {
      }
      try {
        sunEventsBuilder.riseTime(DATE_FORMAT.get().parse(geojsonSunEvents.getString("rise")));
      } catch (JSONException | ParseException ignored) {
      }
      try {
        sunEventsBuilder.dawnTime(DATE_FORMAT.get().parse(geojsonSunEvents.getString("dawn")));
      } catch (JSONException | ParseException ignored) {
      }
      try {
        sunEventsBuilder.duskTime(DATE_FORMAT.get().parse(geojsonSunEvents.getString("dusk")));
      } catch (JSONException | ParseException ignored) {
      }
      try {
        sunEventsBuilder.noonTime(DATE_FORMAT.get().parse(geojsonSunEvents.getString("noon")));
      } catch (JSONException | ParseException ignored) {
      }
      return sunEventsBuilder.build();
    }

    return null;
  }
}
