/*
 * Builds a TropicalCyclone.Cone from a JSON forecast cone. The record carries storm movement,
 * pressure, a list of forecast track points and an outline polygon. Each object in "points" that
 * has coordinates becomes a TropicalCyclone.Point, filled with its time, cone radius and
 * endpoints, and wind with classification. The point type depends on how many points were already
 * accepted. The cone name also labels every point, and the optional sections are each applied only
 * when their JSON object or array exists.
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
//  TropicalConeParser
//--------------------------------------------------------------------------------------------------
class TropicalConeParser implements Parser
{
    //----------------------------------------------------------------------------------------------
    //  Parser Methods
    //----------------------------------------------------------------------------------------------
    //  parse
    //----------------------------------------------------------------------------------------------
    @Override
    public Object parse(JSONObject json)
    {
        // Unlike the TAF parser this never returns null, because the cone builder only needs a
        // name, which is an empty string when missing.
        return parseTropicalCone(json);
    }
    //----------------------------------------------------------------------------------------------
    //  Parsing Methods
    //----------------------------------------------------------------------------------------------
    //  parseTropicalCone
    //----------------------------------------------------------------------------------------------
    public TropicalCyclone.Cone parseTropicalCone(JSONObject json)
    {
        //Create builder
        TropicalCyclone.Cone.Builder b = TropicalCyclone.Cone.builder(json.optString("name"))
                                         .source(json.optString("source", null))
                                         .type(json.optString("type", null));

        //Movement
        JSONObject m = json.optJSONObject("movement");
        // Direction and speed are optional separately inside "movement".
        if (m != null)
        {
            //Direction
            JSONObject d = m.optJSONObject("direction");
            if (d != null)
            {
                b.direction(DataValue.build(d.optDouble("value"), d.optString("units", null)));
            }

            //Speed
            JSONObject s = m.optJSONObject("speed");
            if (s != null)
            {
                b.speed(DataValue.build(s.optDouble("value"), s.optString("units", null)));
            }
        }

        //Pressure
        JSONObject p = json.optJSONObject("pressure");
        // The central pressure is only set when the pressure object is present.
        if (p != null)
        {
            b.pressure(DataValue.build(p.optDouble("value"), p.optString("units", null)));
        }

        //Points
        JSONArray pts = json.optJSONArray("points");
        // Points are kept in JSON order, which the type rule below relies on.
        if (pts != null)
        {
            //Point list
            List<TropicalCyclone.Point> points = new ArrayList<>();

            //Process points
            for (int i = 0; i < pts.length(); i++)
            {
                //Point
                JSONObject p2 = pts.optJSONObject(i);
                if (p2 != null)
                {
                    //Coordinates
                    JSONArray c = p2.optJSONArray("coordinates");
                    // The type test counts only points already accepted. An entry skipped for
                    // lacking coordinates does not count, so with entries A (no coordinates), B, C
                    // and D, B and C get type 1 and D gets type 2. Every point is named after the
                    // cone, not after its own entry.
                    if (c != null)
                    {
                        //Point builder; the first two points get type 1, the rest type 2
                        TropicalCyclone.Point.Builder pb = TropicalCyclone.Point.builder((points.size() > 1) ? 2 : 1,
                                                           new LatLng(c.optDouble(1), c.optDouble(0)))
                                                           .name(json.optString("name"));


                        //Time
                        try
                        {
                            // The point time uses the shared Parser DATE_FORMAT; an
                            // unparsable time leaves it unset rather than failing the cone.
                            pb.time(DATE_FORMAT.get().parse(p2.optString("time")));
                        }
                        catch (ParseException pe)
                        {
                            //Ignore
                        }

                        //Cone radius
                        JSONObject r = p2.optJSONObject("cone_radius");
                        // The radius and its endpoint list are set together, so a point with a
                        // cone_radius object always gets an endpoint list. The list is empty when
                        // "endpoints" is absent.
                        if (r != null)
                        {
                            pb.coneRadius(DataValue.build(r.optDouble("value"), r.optString("units", null)));

                            //Cone endpoints
                            List<LatLng> endpoints = new ArrayList<>();
                            JSONArray ep = r.optJSONArray("endpoints");
                            if (ep != null)
                            {
                                //Process cone endpoints
                                for (int j = 0; j < ep.length(); j++)
                                {
                                    //Cone endpoint
                                    JSONArray ep2 = ep.optJSONArray(j);
                                    if (ep2 != null)
                                    {
                                        // Endpoints are [lon, lat] pairs, so they are swapped into
                                        // LatLng order, the same as the track coordinates.
                                        endpoints.add(new LatLng(ep2.optDouble(1), ep2.optDouble(0)));
                                    }
                                }
                            }

                            //Add endpoints to builder
                            pb.endPoints(endpoints);
                        }

                        //Wind
                        JSONObject w = p2.optJSONObject("wind");
                        // Max sustained wind and gust share one "units" field. Each value is NaN
                        // when its key is missing.
                        if (w != null)
                        {
                            //Max sustained
                            pb.windMaxSustained(DataValue.build(w.optDouble("max_sustained"), w.optString("units", null)))
                            .windGust(DataValue.build(w.optDouble("gust"), w.optString("units", null)));

                            //Classification
                            JSONObject c2 = w.optJSONObject("classification");
                            // Text and value default to null independently, so either can be
                            // present without the other.
                            if (c2 != null)
                            {
                                //Process special mappings
                                pb.classificationText(c2.optString("text", null))
                                .classificationValue(c2.optString("value", null));
                            }
                        }

                        //Add point to list
                        points.add(pb.build());
                    }
                }
            }

            //Add points to builder
            b.tropicalPoints(points);
        }

        //Cone polygon
        JSONArray pol = json.optJSONArray("cone_polygon");
        // Entries of "cone_polygon" that are not arrays are skipped. An empty array still sets an
        // empty point list.
        if (pol != null)
        {
            //Polygon points
            List<LatLng> points = new ArrayList<>();

            //Process polygon points
            for (int i = 0; i < pol.length(); i++)
            {
                //Point
                JSONArray pt = pol.optJSONArray(i);
                if (pt != null)
                {
                    points.add(new LatLng(pt.optDouble(1), pt.optDouble(0)));
                }
            }

            //Add points to builder
            b.polygonPoints(points);
        }

        // Fields without matching JSON stay at the builder's defaults.
        return b.build();
    }
}
