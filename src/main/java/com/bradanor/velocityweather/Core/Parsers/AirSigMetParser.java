/*
 * Turns one AIRMET, SIGMET or outlook JSON properties object into an AirSigMet model through its
 * builder. The product type string picks the builder's integer type, and an unrecognized type
 * rejects the record with null. Every other section (region, ICAO, altitude, hazard, movement,
 * geometry) is optional and is set only when its nested object exists. Hazard type, hazard
 * severity and geometry type strings become integer codes, and GeoJSON coordinate pairs become
 * LatLng points. ProductParser reaches it through the Parser interface.
 */
package com.bradanor.velocityweather.Core.Parsers;

import android.annotation.SuppressLint;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Products.Aviation.AirSigMet;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
class AirSigMetParser implements Parser {
  @Override
  public Object parse(JSONObject object) {
    return parseAirSigMet(object);
  }

  @SuppressLint("SwitchIntDef")
  public AirSigMet parseAirSigMet(JSONObject properties) {
    // optString without a fallback gives an empty string for a missing key, which falls to the
    // default branch and yields -1.
    final String type = properties.optString("type");
    int type1;
    switch (type) {
      case "AIRMET":
        type1 = 0;
        break;
      case "SIGMET":
        type1 = 1;
        break;
      case "OUTLOOK":
        type1 = 2;
        break;
      default:
        type1 = -1;
    }
    // Unknown types are rejected here, before a builder is created; ProductParser's list form
    // drops these nulls.
    if (type1 == -1) {
      return null;
    }
    final AirSigMet.Builder builder = AirSigMet.builder(type1);
    // The null fallbacks leave these fields null, not empty strings, when keys are absent.
    builder.rawText(properties.optString("raw_text", null));
    builder.validBegin(properties.optString("valid_begin", null));
    builder.validEnd(properties.optString("valid_end", null));
    final JSONObject region = properties.optJSONObject("region");
    if (region != null) {
      builder.regionId(region.optString("id", null));
      builder.regionName(region.optString("name", null));
    }
    final JSONObject icao = properties.optJSONObject("icao");
    if (icao != null) {
      builder.icaoId(icao.optString("id", null));
    }
    final JSONObject altitude = properties.optJSONObject("altitude");
    if (altitude != null) {
      final JSONObject min = altitude.optJSONObject("min");
      if (min != null) {
        // optDouble returns NaN when value is missing or not numeric, so a min object without a
        // value still builds a DataValue holding NaN.
        builder.altitudeMin(DataValue.build(min.optDouble("value"), min.optString("units", null)));
      }
      final JSONObject max = altitude.optJSONObject("max");
      if (max != null) {
        builder.altitudeMax(DataValue.build(max.optDouble("value"), max.optString("units", null)));
      }
    }
    final JSONObject hazard = properties.optJSONObject("hazard");
    if (hazard != null) {
      builder.hazardQualifier(hazard.optString("qualifier", null));
      // Any unlisted or missing type string yields -1; both ASH and VA map to code 5, so the two
      // cannot be told apart after parsing.
      switch (hazard.optString("type")) {
        case "MTN OBSCN":
          builder.hazardType(0);
          break;
        case "IFR":
          builder.hazardType(1);
          break;
        case "TURB":
          builder.hazardType(2);
          break;
        case "ICE":
          builder.hazardType(3);
          break;
        case "CONVECTIVE":
          builder.hazardType(4);
          break;
        case "ASH":
          builder.hazardType(5);
          break;
        case "DS":
          builder.hazardType(6);
          break;
        case "MTW":
          builder.hazardType(7);
          break;
        case "RDOACT CLD":
          builder.hazardType(8);
          break;
        case "SS":
          builder.hazardType(9);
          break;
        case "TC":
          builder.hazardType(10);
          break;
        case "TS":
          builder.hazardType(11);
          break;
        case "TSGR":
          builder.hazardType(12);
          break;
        case "VA":
          builder.hazardType(5);
          break;
        case "UNKNOWN":
          builder.hazardType(13);
          break;
        default:
          builder.hazardType(-1);
          break;
      }
      // Severity codes rise from 0 for NONE to 4 for SEV, so MOD-SEV gives 3; a missing or unknown
      // severity gives -1.
      switch (hazard.optString("severity")) {
        case "NONE":
          builder.hazardSeverity(0);
          break;
        case "LT-MOD":
          builder.hazardSeverity(1);
          break;
        case "MOD":
          builder.hazardSeverity(2);
          break;
        case "MOD-SEV":
          builder.hazardSeverity(3);
          break;
        case "SEV":
          builder.hazardSeverity(4);
          break;
        default:
          builder.hazardSeverity(-1);
          break;
      }
    }
    final JSONObject movement = properties.optJSONObject("movement");
    if (movement != null) {
      final JSONObject direction = movement.optJSONObject("direction");
      if (direction != null) {
        builder.movementDirection(DataValue.build(direction.optDouble("value"), direction.optString("units", null)));
      }
      final JSONObject speed = movement.optJSONObject("speed");
      if (speed != null) {
        builder.movementSpeed(DataValue.build(speed.optDouble("value"), speed.optString("units", null)));
      }
    }
    final JSONObject geometry = properties.optJSONObject("geometry");
    if (geometry != null) {
      // Anything other than Point or LineString, including a missing type, is given the Polygon
      // code 2.
      switch (geometry.optString("type")) {
        case "Point":
          builder.geometryType(0);
          break;
        case "LineString":
          builder.geometryType(1);
          break;
        case "Polygon":
          builder.geometryType(2);
          break;
        default:
          builder.geometryType(2);
          break;
      }
      final JSONArray coordinatesJsonArray = geometry.optJSONArray("coordinates");
      if (coordinatesJsonArray != null) {
        final List<LatLng> coordinates = new ArrayList<>();
        // Each entry must itself be an array in GeoJSON [longitude, latitude] order, so index 1
        // becomes latitude and index 0 longitude; for example [-97.5, 35.2] gives LatLng(35.2,
        // -97.5). Non-array entries are skipped, and a position that is not a number reads as NaN.
        for (int i = 0; i < coordinatesJsonArray.length(); i++) {
          final JSONArray item = coordinatesJsonArray.optJSONArray(i);
          if (item != null) {
            coordinates.add(new LatLng(item.optDouble(1), item.optDouble(0)));
          }
        }
        // An empty array still sets an empty list, while a missing coordinates array leaves
        // coordinates unset.
        builder.coordinates(coordinates);
      }
    }

    return builder.build();
  }
}
