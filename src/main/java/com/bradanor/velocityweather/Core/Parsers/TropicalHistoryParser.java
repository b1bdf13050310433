/*
 * Builds a TropicalCyclone.History, the past track of a storm, from JSON. It reads the same kind
 * of point records as the cone parser, with coordinates, wind with classification, and time. The
 * points carry no cone radius, and every point gets type 0. Each point is labelled with the
 * history's own name, and points are kept in JSON order.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Products.Tropical.TropicalCyclone;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//--------------------------------------------------------------------------------------------------
//  TropicalHistoryParser
//--------------------------------------------------------------------------------------------------
class TropicalHistoryParser implements Parser
{
    //----------------------------------------------------------------------------------------------
    //  Parser Methods
    //----------------------------------------------------------------------------------------------
    //  parse
    //----------------------------------------------------------------------------------------------
    @Override
    public Object parse(JSONObject json)
    {
        // Always returns a History; a missing name yields an empty string.
        return parseTropicalHistory(json);
    }
    //----------------------------------------------------------------------------------------------
    //  Parsing Methods
    //----------------------------------------------------------------------------------------------
    //  parseTropicalHistory
    //----------------------------------------------------------------------------------------------
    public TropicalCyclone.History parseTropicalHistory(JSONObject json)
    {
        //Create builder
        TropicalCyclone.History.Builder b = TropicalCyclone.History.builder(json.optString("name"));

        //Points
        JSONArray p = json.optJSONArray("points");
        // Entries that are not objects or lack coordinates are skipped, so the track can hold
        // fewer points than the array.
        if (p != null)
        {
            //Point list
            List<TropicalCyclone.Point> points = new ArrayList<>();

            //Process points
            for (int i = 0; i < p.length(); i++)
            {
                //Point
                JSONObject p2 = p.optJSONObject(i);
                if (p2 != null)
                {
                    //Coordinates
                    JSONArray c = p2.optJSONArray("coordinates");
                    if (c != null)
                    {
                        //Point builder
                        TropicalCyclone.Point.Builder pb = TropicalCyclone.Point.builder(0,
                                                                                         new LatLng(c.optDouble(1), c.optDouble(0)))
                        .name(json.optString("name"));

                        //Wind
                        JSONObject w = p2.optJSONObject("wind");
                        // The wind object fills max sustained, gust and classification in the same
                        // way as in the cone parser.
                        if (w != null)
                        {
                            //Max sustained
                            pb.windMaxSustained(DataValue.build(w.optDouble("max_sustained"), w.optString("units", null)))
                            .windGust(DataValue.build(w.optDouble("gust"), w.optString("units", null)));

                            //Classification
                            JSONObject c2 = w.optJSONObject("classification");
                            if (c2 != null)
                            {
                                //Process special mappings
                                pb.classificationText(c2.optString("text", null))
                                .classificationValue(c2.optString("value", null));
                            }
                        }

                        //Time
                        try
                        {
                            // A missing "time" reads as an empty string, and parsing that fails
                            // with ParseException, so such a point is still added but without a
                            // time.
                            pb.time(DATE_FORMAT.get().parse(p2.optString("time")));
                        }
                        catch (ParseException pe)
                        {
                            //Ignore
                        }

                        //Add point to list
                        points.add(pb.build());
                    }
                }
            }

            //Add points to builder
            b.tropicalPoints(points);
        }

        // An empty or missing "points" array leaves the history with no tropical points.
        return b.build();
    }
}
