/*
 * Parses a reconnaissance flight feature into a HurricaneHunter keyed by aircraft_id; without that
 * id the method returns null. The points array becomes a list of flight-track Points, each built
 * with the aircraft id and its coordinate. The vortex_reports array becomes VortexReports that
 * carry position, time and eye temperatures. Array entries that are not objects or have no
 * coordinates are skipped. A time or nested field that cannot be read is left unset, and the rest
 * of the feature is still parsed.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Products.Tropical.HurricaneHunter;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HurricaneHunterParser implements Parser {

    @Override
    public Object parse(JSONObject jsonObject) {
        return parseHurricaneHunter(jsonObject);
    }

    public HurricaneHunter parseHurricaneHunter(JSONObject feature) {

        String aircraftId = feature.optString("aircraft_id", null);

        // The aircraft id is needed by the builder and by every Point, so an absent id drops the
        // whole feature.
        if (aircraftId != null) {

            HurricaneHunter.Builder hurricaneHunter = HurricaneHunter.builder(aircraftId);

            hurricaneHunter.basin(feature.optString("basin", null));
            hurricaneHunter.missionName(feature.optString("mission_name", null));
            hurricaneHunter.missionNumber(feature.optString("mission_number", null));
            hurricaneHunter.source(feature.optString("source", null));

            JSONArray points = feature.optJSONArray("points");

            if (points != null) {

                List<HurricaneHunter.Point> pointList = new ArrayList<>();

                // Loops over array indexes but appends only kept entries, so skipped entries leave
                // no gaps in pointList.
                for (int i = 0; i < points.length(); i++) {

                    JSONObject point = points.optJSONObject(i);

                    if (point != null) {

                        JSONArray coordinates = point.optJSONArray("coordinates");

                        if (coordinates != null) {

                            // The first argument is 1 for the first kept point and 0 for every
                            // later one, based on whether pointList already has entries. For
                            // example, if entry 0 lacks coordinates, entry 1 becomes the one
                            // marked 1. Coordinates are in [longitude, latitude] order.
                            HurricaneHunter.Point.Builder hurricaneHunterPoint = HurricaneHunter.Point.builder(
                                    (pointList.size() > 0) ? 0 : 1,
                                    aircraftId,
                                    new LatLng(coordinates.optDouble(1), coordinates.optDouble(0))
                            );

                            // An absent time becomes an empty string, and the parse failure is
                            // ignored, so the point's time stays unset.
                            try {
                                hurricaneHunterPoint.time(DATE_FORMAT.get().parse(point.optString("time")));
                            } catch (ParseException e) {
                                // Do Nothing
                            }

                            JSONObject altitude = point.optJSONObject("altitude");

                            if (altitude != null) {
                                hurricaneHunterPoint.altitude(DataValue.build(altitude.optDouble("value"), altitude.optString("units", null)));
                            }

                            JSONObject wind = point.optJSONObject("wind");

                            if (wind != null) {

                                // Speed and direction are each nested objects with their own
                                // units, unlike the flat wind layout in the observation parsers.
                                JSONObject speed = wind.optJSONObject("speed");

                                if (speed != null) {
                                    hurricaneHunterPoint.windSpeed(DataValue.build(speed.optDouble("value"), speed.optString("units", null)));
                                }

                                JSONObject direction = wind.optJSONObject("direction");

                                if (direction != null) {
                                    hurricaneHunterPoint.windDirection(DataValue.build(direction.optDouble("value"), direction.optString("units", null)));
                                }

                                hurricaneHunterPoint.windReport(wind.optString("report", null));
                            }

                            final JSONObject temperature = point.optJSONObject("temperature");

                            if (temperature != null) {
                                hurricaneHunterPoint.temperature(DataValue.build(temperature.optDouble("value"), temperature.optString("units", null)));
                            }

                            JSONObject turbulence = point.optJSONObject("turbulence");

                            if (turbulence != null) {
                                // Turbulence fields are copied as plain strings, and a missing key
                                // gives null.
                                hurricaneHunterPoint.turbulenceFrequency(turbulence.optString("frequency", null));
                                hurricaneHunterPoint.turbulenceLocation(turbulence.optString("location", null));
                                hurricaneHunterPoint.turbulenceType(turbulence.optString("type", null));
                            }

                            pointList.add(hurricaneHunterPoint.build());
                        }
                    }
                }

                // Set whenever the array exists, even if every entry was skipped.
                hurricaneHunter.hunterPoints(pointList);
            }

            JSONArray vortexReports = feature.optJSONArray("vortex_reports");

            if (vortexReports != null) {

                List<HurricaneHunter.VortexReport> vortexReportsList = new ArrayList<>();

                // Follows the same pattern as the points loop: only entries that are objects with
                // coordinates are kept, and the list has no gaps.
                for (int j = 0; j < vortexReports.length(); j++) {

                    JSONObject report = vortexReports.optJSONObject(j);

                    if (report != null) {

                        JSONArray coordinates = report.optJSONArray("coordinates");

                        if (coordinates != null) {

                            HurricaneHunter.VortexReport.Builder vortexReport = HurricaneHunter.VortexReport.builder(
                                    new LatLng(coordinates.optDouble(1), coordinates.optDouble(0))
                            );

                            try {
                                vortexReport.time(DATE_FORMAT.get().parse(report.optString("time")));
                            } catch (ParseException e) {
                                // Do Nothing
                            }

                            // getJSONObject throws if eye or its temperature object is missing.
                            // The catch then leaves both temperature fields unset but still keeps
                            // the report.
                            try {

                                JSONObject temperature = report.getJSONObject("eye").getJSONObject("temperature");

                                JSONObject max = temperature.optJSONObject("max");

                                if (max != null) {
                                    vortexReport.temperatureMax(DataValue.build(max.optDouble("value"), max.optString("units", null)));
                                }

                                // The key here is the camel-case dewPoint.
                                JSONObject dewPoint = temperature.optJSONObject("dewPoint");

                                if (dewPoint != null) {
                                    vortexReport.dewPoint(DataValue.build(dewPoint.optDouble("value"), dewPoint.optString("units", null)));
                                }

                            } catch (JSONException e) {
                                // Do Nothing
                            }

                            vortexReportsList.add(vortexReport.build());
                        }
                    }
                }

                // Set whenever the array exists, even if it ends up empty.
                hurricaneHunter.vortexReports(vortexReportsList);
            }

            return hurricaneHunter.build();
        }

        return null;
    }
}
