/*
 * Turns one aircraft or pilot report JSON object into an AircraftReport through its builder.
 * Scalar fields are copied directly, and value blocks become DataValues through value. Each
 * condition array is walked with objects and filtered by code, which maps a text code to its index
 * in one of the name tables.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Products.Aviation.AircraftReport;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads an AIREP/PIREP: id, coordinates [lon, lat], report_type, flight_level, raw_text,
 * weather{encoded, decoded}, elevation/temperature/visibility {value, units},
 * wind{speed, speed_units, dir, dir_units, vertical_gust},
 * sky_conditions[{cover, base, top}], turbulence_conditions[{type, frequency, intensity, base, top}]
 * and icing_conditions[{type, intensity, base, top}].
 * Coded values are the names of the product's constants (e.g. "PIREP", "BKN", "MOD_SEV"), in any
 * case and with '-' for '_'. A report without coordinates is dropped (null), as is a condition
 * whose cover or type is unknown; other unknown codes become NO_DATA.
 */
class AircraftReportParser implements Parser {

    /**
     * The order of each table gives the constants' values, since code returns the position;
     * reordering or inserting a name changes what reports decode to. For example, "BKN" is 7 in
     * SKY_COVERS.
     */
    private static final String[] REPORT_TYPES = {"AIREP", "PIREP", "URGENTPIREP"};
    private static final String[] SKY_COVERS = {"VMC", "VFR", "SKC", "CLR", "CAVOC", "FEW", "SCT", "BKN", "OVC", "OVX", "IFR", "IMC"};
    private static final String[] TURBULENCE_FREQUENCIES = {"ISOLATED", "OCCASIONAL", "CONTINUOUS"};
    private static final String[] TURBULENCE_INTENSITIES = {"NEG", "SMTH_LGT", "LGT", "LGT_MOD", "MOD", "MOD_SEV", "SEV", "SEV_EXTM", "EXTM"};
    private static final String[] TURBULENCE_TYPES = {"CAT", "CHOP", "LLWS", "MWAVE"};
    private static final String[] ICING_INTENSITIES = {"NEG", "NEGCLR", "TRC", "TRC_LIGHT", "LGT", "LGT_MOD", "MOD", "MOD_SEV", "HVY", "SEV"};
    private static final String[] ICING_TYPES = {"RIME", "CLEAR", "MIXED"};

    @Override
    public Object parse(JSONObject object) {
        return parseAircraftReport(object);
    }

    public AircraftReport parseAircraftReport(JSONObject obj) {
        JSONArray coordinates = obj.optJSONArray("coordinates");
        if (coordinates == null) {
            return null;
        }
        // Coordinates arrive as [lon, lat], so index 1 comes first; a missing entry gives NaN, and
        // a missing id gives null.
        AircraftReport.Builder build = AircraftReport.builder(
                new LatLng(coordinates.optDouble(1), coordinates.optDouble(0)), obj.optString("id", null));

        // A missing or unknown report_type becomes NO_DATA through code rather than failing the
        // report.
        build.reportType(code(REPORT_TYPES, obj.optString("report_type")));
        // An absent or non-numeric flight level reads as 0.
        build.flightLevel(obj.optInt("flight_level"));
        build.rawText(obj.optString("raw_text", null));
        JSONObject weather = obj.optJSONObject("weather");
        if (weather != null) {
            build.weatherEncoded(weather.optString("encoded", null));
            build.weatherDecoded(weather.optString("decoded", null));
        }
        build.elevation(value(obj.optJSONObject("elevation")));
        build.temperature(value(obj.optJSONObject("temperature")));
        build.visibility(value(obj.optJSONObject("visibility")));
        JSONObject wind = obj.optJSONObject("wind");
        if (wind != null) {
            // Each wind value is null when its number is absent; without a wind block all three
            // stay unset.
            build.windSpeed(DataValue.build(wind.optDouble("speed"), wind.optString("speed_units", null)));
            build.windDirection(DataValue.build(wind.optDouble("dir"), wind.optString("dir_units", null)));
            // The gust has no units key of its own, so it uses the speed units.
            build.windVerticalGust(DataValue.build(wind.optDouble("vertical_gust"), wind.optString("speed_units", null)));
        }

        List<AircraftReport.SkyCondition> skyConditions = new ArrayList<>();
        for (JSONObject item : objects(obj.optJSONArray("sky_conditions"))) {
            int cover = code(SKY_COVERS, item.optString("cover"));
            // base and top each come out null when their block or number is missing.
            if (cover != AircraftReport.NO_DATA) {
                skyConditions.add(AircraftReport.SkyCondition.builder(cover)
                        .base(value(item.optJSONObject("base"))).top(value(item.optJSONObject("top"))).build());
            }
        }
        // Set to a list even when the JSON has no such array, in which case the list is empty.
        build.skyConditions(skyConditions);

        List<AircraftReport.TurbulenceCondition> turbulenceConditions = new ArrayList<>();
        for (JSONObject item : objects(obj.optJSONArray("turbulence_conditions"))) {
            int type = code(TURBULENCE_TYPES, item.optString("type"));
            if (type != AircraftReport.NO_DATA) {
                turbulenceConditions.add(AircraftReport.TurbulenceCondition.builder(type)
                        .frequency(code(TURBULENCE_FREQUENCIES, item.optString("frequency")))
                        .intensity(code(TURBULENCE_INTENSITIES, item.optString("intensity")))
                        .base(value(item.optJSONObject("base"))).top(value(item.optJSONObject("top"))).build());
            }
        }
        build.turbulenceConditions(turbulenceConditions);

        List<AircraftReport.IcingCondition> icingConditions = new ArrayList<>();
        for (JSONObject item : objects(obj.optJSONArray("icing_conditions"))) {
            int type = code(ICING_TYPES, item.optString("type"));
            if (type != AircraftReport.NO_DATA) {
                icingConditions.add(AircraftReport.IcingCondition.builder(type)
                        .intensity(code(ICING_INTENSITIES, item.optString("intensity")))
                        .base(value(item.optJSONObject("base"))).top(value(item.optJSONObject("top"))).build());
            }
        }
        build.icingConditions(icingConditions);

        return build.build();
    }

    /**
     * @return the index of the name in names (which is the constant's value), NO_DATA if absent
     */
    private static int code(String[] names, String name) {
        // Upper-casing in Locale.US keeps the letter i from becoming a dotted capital under
        // locales such as Turkish; "mod-sev" becomes "MOD_SEV", found at index 5 of
        // TURBULENCE_INTENSITIES.
        String key = name.toUpperCase(java.util.Locale.US).replace('-', '_');
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(key)) {
                return i;
            }
        }
        return AircraftReport.NO_DATA;
    }

    private static DataValue value(JSONObject obj) {
        // Null when the block is absent or its value is missing or not a number, since
        // DataValue.build returns null for NaN.
        return obj != null ? DataValue.build(obj.optDouble("value"), obj.optString("units", null)) : null;
    }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        // A null array yields an empty list, so callers loop zero times; entries that are not
        // objects are skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) != null) {
                list.add(array.optJSONObject(i));
            }
        }
        return list;
    }
}
