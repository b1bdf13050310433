/*
 * Turns a JSON TFR (temporary flight restriction) record into a TFR object. Unlike the TAF parser
 * it never returns null: every section is optional, and absent parts simply leave builder fields
 * unset. The method reads header strings, display style (outline and fill), the altitude band with
 * its reference points, and polygon outlines from the first entry of geometry.coordinates. Those
 * sections run in a fixed order on one TFR.Builder, which is built at the end.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Products.Aviation.TFR;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//--------------------------------------------------------------------------------------------------
//  TfrParser
//--------------------------------------------------------------------------------------------------
class TfrParser implements Parser
{
    //----------------------------------------------------------------------------------------------
    //  Parser Methods
    //----------------------------------------------------------------------------------------------
    //  parse
    //----------------------------------------------------------------------------------------------
    @Override
    public Object parse(JSONObject json)
    {
        // Always returns a TFR, even for an empty JSON object.
        return parseTfr(json);
    }
    //----------------------------------------------------------------------------------------------
    //  Parsing Methods
    //----------------------------------------------------------------------------------------------
    //  parseTfr
    //----------------------------------------------------------------------------------------------
    public TFR parseTfr(JSONObject json)
    {
        //Create builder
        TFR.Builder b = TFR.builder();

        //Process special mappings
        b.issueTime(json.optString("issuetime", null)).modified(json.optString("modified", null))
        .notamId(json.optString("notam_id", null)).identifier(json.optInt("id"))
        .type(json.optString("type", null)).shape(json.optString("shape", null))
        .comment(json.optString("comment", null)).text(json.optString("text", null))
        .name(json.optString("name", null));

        //Style
        JSONObject s = json.optJSONObject("appearance");
        if (s != null)
        {
            //Outline
            JSONObject o = s.optJSONObject("outline");
            if (o != null)
            {
                // A missing width reads as 0 through optInt, and a missing color as null.
                b.outlineColor(o.optString("color", null)).outlineWidth(o.optInt("width"));
            }

            //Fill
            JSONObject f = s.optJSONObject("fill");
            if (f != null)
            {
                // fillType is 0 only when "type" is exactly "partial". Any other value, including
                // a missing one, gives 1.
                b.fillColor(f.optString("color", null)).fillPattern(f.optString("pattern", null))
                .fillType(!"partial".equals(f.optString("type")) ? 1 : 0);
            }
        }

        //Altitude
        JSONObject a = json.optJSONObject("altitude");
        if (a != null)
        {
            //Altitude minimum
            JSONObject min = a.optJSONObject("min");
            if (min != null)
            {
                // Here units have no null default, so missing units arrive as an empty string. The
                // reference point is 0 for "AGL" and 1 for anything else, including absence.
                b.altitudeMin(DataValue.build(min.optDouble("value"), min.optString("units")))
                .altitudeMinReferencePoint(!"AGL".equals(min.optString("reference_point")) ? 1 : 0);
            }

            //Altitude maximum
            JSONObject max = a.optJSONObject("max");
            if (max != null)
            {
                // The maximum follows the same rules as the minimum, with its own reference point.
                b.altitudeMax(DataValue.build(max.optDouble("value"), max.optString("units")))
                .altitudeMaxReferencePoint(!"AGL".equals(max.optString("reference_point")) ? 1 : 0);
            }
        }

        //Geometry
        JSONObject g = json.optJSONObject("geometry");
        if (g != null)
        {
            //Coordinates
            JSONArray c = g.optJSONArray("coordinates");
            if (c != null)
            {
                //Polygons
                JSONArray p = c.optJSONArray(0);
                // Only coordinates[0] is read, and each of its entries is treated as one ring of
                // [lon, lat] pairs. For example, [[[[1,2],[3,4]]]] yields a single ring with one
                // point at lat 2, lng 1 and one at lat 4, lng 3.
                if (p != null)
                {
                    //Polygon points
                    List<List<LatLng>> points = new ArrayList<>();

                    //Extract points
                    for (int i = 0; i < p.length(); i++)
                    {
                        //Points
                        JSONArray pts = p.optJSONArray(i);
                        if (pts != null)
                        {
                            //Process points
                            List<LatLng> pp = new ArrayList<>();
                            for (int j = 0; j < pts.length(); j++)
                            {
                                //Polygon point
                                JSONArray pt = pts.optJSONArray(j);
                                if (pt != null)
                                {
                                    // JSON stores longitude first, so index 1 becomes the latitude
                                    // and index 0 the longitude of LatLng.
                                    pp.add(new LatLng(pt.optDouble(1), pt.optDouble(0)));
                                }
                            }
                            // A ring is added even if none of its entries were usable, so the
                            // result can contain empty rings.
                            points.add(pp);
                        }
                    }

                    //Add points to builder
                    b.polygons(points);
                }
            }
        }

        // All fields that were never set keep whatever defaults TFR.Builder has.
        return b.build();
    }
}
