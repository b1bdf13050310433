/*
 * Builds a StormVector from one storm-cell JSON feature, in which position, speed and heading are
 * required and everything else is optional. Required values are read with throwing getters inside
 * one try block, so any missing or mistyped required field makes the whole result null. Optional
 * measurements are added only when their nested objects exist. A display type label comes from an
 * explicit type string or, when that is absent, from boolean flags.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Products.StormVectors.StormVector;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
class StormVectorParser implements Parser {
    @Override
    public Object parse(JSONObject object) {
        return parseStormVector(object);
    }

    public StormVector parseStormVector(JSONObject geojsonFeature) {
        try {
            // coordinates is a flat GeoJSON point, [longitude, latitude], so index 1 is passed as
            // latitude; for example [-97.5, 35.2] gives LatLng(35.2, -97.5).
            final JSONArray coordinate = geojsonFeature.getJSONArray("coordinates");
            final JSONObject movement = geojsonFeature.getJSONObject("movement");
            // Speed and heading values are narrowed to float, while the optional measurements
            // below keep double; each needs both a value and a units key.
            DataValue heading = DataValue.build((float) movement.getJSONObject("heading").getDouble("value"), movement.getJSONObject("heading").getString("units"));
            StormVector.Builder builder = StormVector.builder(new LatLng(coordinate.getDouble(1), coordinate.getDouble(0)),
                    DataValue.build((float) movement.getJSONObject("speed").getDouble("value"), movement.getJSONObject("speed").getString("units")),
                    heading);
            // From here on only opt getters are used, so none of these steps can cause the null
            // return.
            builder.identifier(geojsonFeature.optString("id", null));
            final JSONObject height = geojsonFeature.optJSONObject("height");
            if (height != null) {
                // A missing value gives NaN and missing units give null inside the DataValue.
                builder.height(DataValue.build(height.optDouble("value"), height.optString("units", null)));
            }
            final JSONObject top = geojsonFeature.optJSONObject("top");
            if (top != null) {
                builder.top(DataValue.build(top.optDouble("value"), top.optString("units", null)));
            }
            final JSONObject vil = geojsonFeature.optJSONObject("vil");
            if (vil != null) {
                builder.vil(DataValue.build(vil.optDouble("value"), vil.optString("units", null)));
            }
            final JSONObject maxReflectivity = geojsonFeature.optJSONObject("max_reflectivity");
            if (maxReflectivity != null) {
                builder.maxReflectivity(DataValue.build(maxReflectivity.optDouble("value"), maxReflectivity.optString("units", null)));
            }
            // The hail object holds up to three sub-measurements, each set independently.
            final JSONObject hail = geojsonFeature.optJSONObject("hail");
            if (hail != null) {
                final JSONObject chance = hail.optJSONObject("chance");
                if (chance != null) {
                    builder.hail(DataValue.build(chance.optDouble("value"), chance.optString("units", null)));
                }
                final JSONObject severe = hail.optJSONObject("chance_of_severe");
                if (severe != null) {
                    builder.severeHail(DataValue.build(severe.optDouble("value"), severe.optString("units", null)));
                }
                final JSONObject size = hail.optJSONObject("size");
                if (size != null) {
                    builder.hailSize(DataValue.build(size.optDouble("value"), size.optString("units", null)));
                }
            }
            final JSONObject shear = geojsonFeature.optJSONObject("shear");
            if (shear != null) {
                builder.shearRate(DataValue.build(shear.optDouble("value"), shear.optString("units", null)));
            }
            // bti is always set on the builder and is NaN when absent or not numeric.
            final double bti = geojsonFeature.optDouble("bti");
            builder.bti(bti);

            // A type string, when present, takes priority over the flags. Known labels are
            // renamed, so "Tornado - High Probability" becomes "Tornado High", and any other
            // string becomes "Storm".
            final String type = geojsonFeature.optString("type", null);
            if (type != null) {
                switch (type) {
                    case "Hail":
                        builder.type("Hail");
                        break;
                    case "Extreme Hail":
                        builder.type("Extreme Hail");
                        break;
                    case "Tornado - Low Probability":
                        builder.type("Tornado Low");
                        break;
                    case "Tornado - High Probability":
                        builder.type("Tornado High");
                        break;
                    case "High Winds":
                        builder.type("High winds");
                        break;
                    default:
                        builder.type("Storm");
                        break;
                }
            } else {
                // With neither a type string nor a flags object, no type is set on the builder.
                final JSONObject flags = geojsonFeature.optJSONObject("flags");
                if (flags != null) {
                    final boolean tvs = flags.optBoolean("tvs");
                    final boolean meso = flags.optBoolean("meso");
                    final boolean severeHail = flags.optBoolean("severe_hail");
                    final boolean hailFlag = flags.optBoolean("hail");
                    // Flags are checked in a fixed priority, so a feature with both tvs and hail
                    // true is labelled TVS; missing flags read as false.
                    if (tvs) {
                        builder.type("TVS");
                    } else if (meso) {
                        builder.type("MESO");
                    } else if (severeHail) {
                        builder.type("Severe Hail");
                    } else if (hailFlag) {
                        builder.type("Hail");
                    } else {
                        builder.type("Storm");
                    }
                }
            }

            return builder.build();
        } catch (final JSONException ignored) {
            return null;
        }
    }
}
