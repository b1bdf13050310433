/*
 * Builds a LocalStormReport from a JSON object with separate location and report blocks. Both
 * blocks, the location coordinates and the report type are required, because coordinate and type
 * go to the builder; if any is missing the method returns null. Source, magnitude, office and text
 * come from report, while county, city and state come from location. Issue time is read from the
 * top level.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.Products.Observation.LocalStormReport;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONObject;

class LocalStormReportParser implements Parser {

    @Override
    public Object parse(JSONObject jsonObject) {
        return parseLocalStormReport(jsonObject);
    }

    public LocalStormReport parseLocalStormReport(JSONObject jsonObject) {

        JSONObject location = jsonObject.optJSONObject("location");
        JSONObject report   = jsonObject.optJSONObject("report");

        if (location != null && report != null) {

            JSONArray coordinates = location.optJSONArray("coordinates");
            String reportType     = report.optString("type", null);

            if (coordinates != null && reportType != null) {

                // Coordinates are in [longitude, latitude] order, and a missing element reads as
                // NaN.
                double latitude = coordinates.optDouble(1);
                double longitude = coordinates.optDouble(0);

                LatLng coordinate = new LatLng(latitude, longitude);

                LocalStormReport.Builder localStormReport = LocalStormReport.builder(coordinate, reportType);;

                localStormReport.source(report.optString("source", null));
                // Magnitude is kept as a string, not a DataValue.
                localStormReport.magnitude(report.optString("magnitude", null));
                localStormReport.nwsOffice(report.optString("nws_office", null));
                localStormReport.text(report.optString("text", null));

                localStormReport.county(location.optString("county", null));
                localStormReport.city(location.optString("city", null));
                localStormReport.state(location.optString("state", null));

                // An absent or unparseable issuetime is ignored, and issueTime stays unset.
                try {
                    localStormReport.issueTime(DATE_FORMAT.get().parse(jsonObject.optString("issuetime")));
                } catch (ParseException e) {
                    // Do Nothing
                }

                return localStormReport.build();
            }
        }

        return null;
    }
}
