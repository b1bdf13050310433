/*
 * Parses a set of model track lines into a SpaghettiPlot: each entry in "models" becomes a named,
 * coloured model holding its timed track points. Errors are contained at three levels: a bad point
 * drops only that point, a bad model drops that model, and a missing "models" array makes the
 * whole result null.
 */
package com.bradanor.velocityweather.Core.Parsers;

import android.graphics.Color;

import com.bradanor.velocityweather.Core.Products.Tropical.SpaghettiPlot;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SpaghettiPlotParser implements Parser {
    @Override
    public Object parse(JSONObject object) {
        return parseSpaghettiPlot(object);
    }

    public SpaghettiPlot parseSpaghettiPlot(JSONObject obj) {
        SpaghettiPlot sp = null;
        try {
            JSONArray jmodels = obj.getJSONArray("models");
            List<SpaghettiPlot.Model> models = new ArrayList<>();
            for (int x = 0; x < jmodels.length(); x++) {
                try {
                    JSONObject jmodel = jmodels.getJSONObject(x);
                    // Name and color are required; an unparsable color string throws
                    // IllegalArgumentException, which skips the model.
                    SpaghettiPlot.Model.Builder m = SpaghettiPlot.Model.builder(jmodel.getString("name"),
                            Color.parseColor(jmodel.getString("color")));
                    List<SpaghettiPlot.Model.Point> points = new ArrayList<>();
                    JSONArray jpoints = jmodel.getJSONArray("points");
                    for (int y = 0; y < jpoints.length(); y++) {
                        try {
                            JSONObject jpoint = jpoints.getJSONObject(y);
                            JSONArray jcoords = jpoint.getJSONArray("coordinates");
                            // Coordinates are [lon, lat], so index 1 is latitude; getDouble throws
                            // on a missing or non-numeric entry, which skips the point.
                            LatLng coordinates = new LatLng(jcoords.getDouble(1), jcoords.getDouble(0));
                            // Time is required, so a missing or unparsable value skips the point.
                            Date time = DATE_FORMAT.get().parse(jpoint.getString("time"));
                            points.add(new SpaghettiPlot.Model.Point(coordinates, time));
                        } catch (JSONException | ParseException e) {
                            // malformed points are skipped
                        }
                    }

                    // A model is kept even if every point was skipped, but a missing "points"
                    // array throws above and skips the model.
                    models.add(m.points(points).build());
                } catch (JSONException | IllegalArgumentException e) {
                    // malformed models are skipped
                }
            }

            // An empty "models" array gives a plot with no models, not null.
            sp = new SpaghettiPlot(models);
        } catch (JSONException e) {
            // no "models" array: nothing to return
        }

        return sp;
    }
}
