/*
 * Converts one JSON TAF (terminal aerodrome forecast) record into a TAF object, or returns null
 * when the record lacks a station object with both coordinates and an id. parse delegates to
 * parseTaf, which fills a TAF.Builder with station data and header fields, then builds one
 * TAF.Forecast per object in "forecasts". Each forecast is filled through its own builder,
 * including nested sky, icing and turbulence condition lists, and is then added to the TAF.
 * Several text codes become small integers, and a flight category is computed per forecast through
 * FlightCategoryHelper. Header strings such as raw_text and remarks become null when absent, while
 * valid_begin, valid_end, bulletin_time and issue_time become empty strings, because only the
 * first two pass a null default to optString.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Products.Aviation.TAF;
import com.bradanor.velocityweather.Utilities.FlightCategoryHelper;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//--------------------------------------------------------------------------------------------------
//  TafParser
//--------------------------------------------------------------------------------------------------
class TafParser implements Parser
{
    //----------------------------------------------------------------------------------------------
    //  Parser Methods
    //----------------------------------------------------------------------------------------------
    //  parse
    //----------------------------------------------------------------------------------------------
    @Override
    public Object parse(JSONObject json)
    {
        // Callers of the generic Parser interface get either a TAF or null, so they must check the
        // result before casting and using it.
        return parseTaf(json);
    }
    //----------------------------------------------------------------------------------------------
    //  Parsing Methods
    //----------------------------------------------------------------------------------------------
    //  parseTaf
    //----------------------------------------------------------------------------------------------
    public TAF parseTaf(JSONObject json)
    {
        //Make sure we have station information
        JSONObject s = json.optJSONObject("station");
        // Without a station object nothing else in the record is read, and control falls through
        // to the null return at the end.
        if (s != null)
        {
            JSONArray c = s.optJSONArray("coordinates");
            // The null default makes a missing id give null rather than an empty string, so the
            // check below can reject records that have no id.
            String id = s.optString("id", null);

            //Make sure we have coordinate and station id
            if (c != null && id != null)
            {
                //Create builder
                TAF.Builder b = TAF.builder(new LatLng(c.optDouble(1), c.optDouble(0)), id);

                //Elevation
                JSONObject e = s.optJSONObject("elev");
                if (e != null)
                {
                    // A missing "value" comes back from optDouble as NaN and a missing "units" as
                    // null, and both are passed into the DataValue unchanged; the other
                    // DataValue.build calls in this file follow the same pattern.
                    b.elevation(DataValue.build(e.optDouble("value"), e.optString("units", null)));
                }

                //Process special mappings
                b.rawText(json.optString("raw_text", null)).remarks(json.optString("remarks", null))
                .validBegin(json.optString("valid_begin")).validEnd(json.optString("valid_end"))
                .bulletinTime(json.optString("bulletin_time")).issueTime(json.optString("issue_time"));

                //Forecasts
                JSONArray fsts = json.optJSONArray("forecasts");
                // When "forecasts" is absent, forecasts() is never called on the builder. An empty
                // array still sets an empty list.
                if (fsts != null)
                {
                    //Forecast list
                    List<TAF.Forecast> forecasts = new ArrayList<>();

                    //Process forecasts
                    for (int i = 0; i < fsts.length(); i++)
                    {
                        //Get forecast
                        JSONObject f = fsts.optJSONObject(i);
                        // Entries that are not JSON objects are skipped, so the forecast list can
                        // be shorter than the JSON array.
                        if (f != null)
                        {
                            //Forecast builder
                            TAF.Forecast.Builder fb = TAF.Forecast.builder();

                            //Process special mappings
                            fb.undecodedRawText(f.optString("undecoded_raw_text", null));

                            //Change indicator
                            JSONObject ci = f.optJSONObject("change_indicator");
                            // The indicator code, its time and its probability are only set when a
                            // change_indicator object is present.
                            if (ci != null)
                            {
                                //Change indicator value
                                switch (ci.optString("value"))
                                {
                                    // Codes map as TEMPO 0, BECMG 1, FM 2 and PROB 3. A missing
                                    // "value" reads as an empty string, so it falls to the default
                                    // case instead of making the switch throw.
                                    case "PROB":
                                        fb.changeIndicatorValue(3);
                                        break;
                                    case "BECMG":
                                        fb.changeIndicatorValue(1);
                                        break;
                                    case "TEMPO":
                                        fb.changeIndicatorValue(0);
                                        break;
                                    case "FM":
                                        fb.changeIndicatorValue(2);
                                        break;
                                    default:
                                        // Any unrecognised code, including an empty one, is stored
                                        // as -1.
                                        fb.changeIndicatorValue(-1);
                                }

                                //Process special mappings
                                fb.changeIndicatorTime(ci.optString("time_becoming"));

                                //Change indicator probability
                                JSONObject p = ci.optJSONObject("probability");
                                // The probability is stored as a DataValue with its own units and
                                // is only set when the probability object exists.
                                if (p != null)
                                {
                                    fb.changeIndicatorProbability(DataValue.build(p.optDouble("value"), p.optString("units", null)));
                                }
                            }

                            //Wind
                            JSONObject w = f.optJSONObject("wind");
                            // Speed, direction and the three shear fields each pair a number with
                            // its own units key. Gust is passed as a bare float, and the 0 default
                            // also stands in for a missing gust.
                            if (w != null)
                            {
                                fb.windSpeed(DataValue.build(w.optDouble("speed"), w.optString("speed_units", null)))
                                .windDirection(DataValue.build(w.optDouble("dir"), w.optString("dir_units", null)))
                                .windGust((float)w.optDouble("gust", 0)) //N.B. 0 is returned if gust doesn't exist
                                .windShear(DataValue.build(w.optDouble("shear"), w.optString("shear_units", null)))
                                .windShearHeight(DataValue.build(w.optDouble("shear_height"), w.optString("shear_height_units", null)))
                                .windShearDirection(DataValue.build(w.optDouble("shear_dir"), w.optString("shear_dir_units", null)));
                            }

                            //Visibility
                            JSONObject v = f.optJSONObject("visibility");
                            // A forecast without a visibility object leaves visibility unset on
                            // the builder, but the category computation below still runs with a
                            // visibility of 0.
                            if (v != null)
                            {
                                fb.visibility(DataValue.build(v.optDouble("value"), v.optString("units", null)));
                            }

                            //Flight category - compute
                            String rt = f.optString("undecoded_raw_text", null);
                            // Only the numeric value is used here, and its units field is ignored.
                            // The value is scaled by 0.0006213, so 8000 gives about 4.97. A
                            // missing value or a missing visibility object gives 0.
                            double vb = (v != null) ? v.optDouble("value", 0) * 0.0006213d : 0;
                            // The category is worked out from the forecast's own raw text with
                            // its own visibility.
                            fb.flightCategory(FlightCategoryHelper.getFlightCategory(rt, vb));

                            //Altimeter
                            JSONObject a = f.optJSONObject("altimeter");
                            // The altimeter setting is only stored when the altimeter object is
                            // present.
                            if (a != null)
                            {
                                fb.altimeter(DataValue.build(a.optDouble("value"), a.optString("units", null)));
                            }

                            //Process special mappings
                            fb.validBegin(f.optString("valid_begin"));
                            // Without a fallback, optString returns an empty string for a missing
                            // key, so both validity bounds are non-null even when absent.
                            fb.validEnd(f.optString("valid_end"));

                            //Temperature
                            JSONObject t = f.optJSONObject("temperature");
                            // All three temperature values share the single "units" field of the
                            // temperature object.
                            if (t != null)
                            {
                                //Process special mappings
                                fb.temperatureTime(t.optString("valid_time"));
                                // Each of surface, max and min becomes NaN independently when its
                                // key is missing.
                                fb.temperatureSurface(DataValue.build(t.optDouble("surface"), t.optString("units", null)));
                                fb.temperatureMax(DataValue.build(t.optDouble("max"), t.optString("units", null)));
                                fb.temperatureMin(DataValue.build(t.optDouble("min"), t.optString("units", null)));
                            }

                            //Sky conditions
                            JSONArray sky = f.optJSONArray("sky_condition");
                            // The sky condition list is built only when the array exists. Entries
                            // that are not objects are dropped, and an empty array still sets an
                            // empty list.
                            if (sky != null)
                            {
                                //Sky condition list
                                List<TAF.Forecast.SkyCondition> conditions = new ArrayList<>();

                                //Process sky conditions
                                for (int j = 0; j < sky.length(); j++)
                                {
                                    //Get sky condition
                                    JSONObject sc = sky.optJSONObject(j);
                                    if (sc != null)
                                    {
                                        //Sky condition builder
                                        TAF.Forecast.SkyCondition.Builder scb = TAF.Forecast.SkyCondition.builder();

                                        //Sky cover
                                        switch (sc.optString("sky_cover"))
                                        {
                                            // Cover codes are numbered in the order listed here,
                                            // from NSC 0 up to OVX 7. A missing or unknown
                                            // sky_cover reads as an empty string or another value
                                            // and becomes -1.
                                            case "NSC":
                                                scb.skyCover(0);
                                                break;
                                            case "SKC":
                                                scb.skyCover(1);
                                                break;
                                            case "CLR":
                                                scb.skyCover(2);
                                                break;
                                            case "FEW":
                                                scb.skyCover(3);
                                                break;
                                            case "SCT":
                                                scb.skyCover(4);
                                                break;
                                            case "BKN":
                                                scb.skyCover(5);
                                                break;
                                            case "OVC":
                                                scb.skyCover(6);
                                                break;
                                            case "OVX":
                                                scb.skyCover(7);
                                                break;
                                            default:
                                                scb.skyCover(-1);
                                                break;
                                        }

                                        //Cloud type
                                        switch (sc.optString("cloud_type"))
                                        {
                                            // CB becomes 0, CU 1 and TCU 2. A missing or any other
                                            // cloud_type becomes -1.
                                            case "CB":
                                                scb.cloudType(0);
                                                break;
                                            case "CU":
                                                scb.cloudType(1);
                                                break;
                                            case "TCU":
                                                scb.cloudType(2);
                                                break;
                                            default:
                                                scb.cloudType(-1);
                                                break;
                                        }

                                        //Cloud base
                                        JSONObject cb = sc.optJSONObject("cloud_base");
                                        // The base is only set when the cloud_base object exists,
                                        // so a condition can carry a cover code with no base.
                                        if (cb != null)
                                        {
                                            scb.base(DataValue.build(cb.optDouble("value"), cb.optString("units", null)));
                                        }

                                        //Add sky condition to the list
                                        conditions.add(scb.build());
                                    }
                                }

                                //Add sky condition data to forecast
                                fb.skyConditions(conditions);
                            }

                            //Weather
                            JSONObject wx = f.optJSONObject("weather");
                            // Both strings default to null individually, so a weather object can
                            // yield one decoded text with no encoded text, or the reverse.
                            if (wx != null)
                            {
                                //Process special mappings
                                fb.weatherDecoded(wx.optString("decoded", null));
                                fb.weatherEncoded(wx.optString("encoded", null));
                            }

                            //Icing conditions
                            JSONArray ic = f.optJSONArray("icing_condition");
                            // Icing conditions are collected in array order, skipping entries that
                            // are not objects.
                            if (ic != null)
                            {
                                //Icing condition list
                                List<TAF.Forecast.IcingCondition> conditions = new ArrayList<>();

                                //Process icing conditions
                                for (int j = 0; j < ic.length(); j++)
                                {
                                    //Get icing condition
                                    JSONObject icing = ic.optJSONObject(j);
                                    // The intensity below is read with optInt, so a missing or
                                    // non-numeric intensity becomes 0.
                                    if (icing != null)
                                    {
                                        //Icing condition builder
                                        TAF.Forecast.IcingCondition.Builder icb = TAF.Forecast.IcingCondition.builder();

                                        //Process intensity
                                        icb.intensity(icing.optInt("intensity"));

                                        //Altitude
                                        JSONObject alt = icing.optJSONObject("altitude");
                                        if (alt != null)
                                        {
                                            // Min and max are optional independently, so a
                                            // condition may have only one altitude bound set.
                                            JSONObject n = alt.optJSONObject("min");
                                            if (n != null)
                                            {
                                                icb.altitudeMin(DataValue.build(n.optDouble("value"), n.optString("units", null)));
                                            }

                                            // When "max" is absent, the upper bound stays unset on
                                            // the icing builder.
                                            JSONObject x = alt.optJSONObject("max");
                                            if (x != null)
                                            {
                                                icb.altitudeMax(DataValue.build(x.optDouble("value"), x.optString("units", null)));
                                            }
                                        }

                                        //Add icing condition to the list
                                        conditions.add(icb.build());
                                    }
                                }

                                //Add icing condition data to forecast
                                fb.icingConditions(conditions);
                            }

                            //Turbulence conditions
                            JSONArray tu = f.optJSONArray("turbulence_condition");
                            // Turbulence conditions are built the same way as icing conditions,
                            // but intensity is a decoded/encoded text pair instead of an integer.
                            if (tu != null)
                            {
                                //Turbulence condition list
                                List<TAF.Forecast.TurbulenceCondition> conditions = new ArrayList<>();

                                //Process turbulence conditions
                                for (int j = 0; j < tu.length(); j++)
                                {
                                    //Get turbulence condition
                                    JSONObject tc = tu.optJSONObject(j);
                                    if (tc != null)
                                    {
                                        //Turbulence condition builder
                                        TAF.Forecast.TurbulenceCondition.Builder tcb = TAF.Forecast.TurbulenceCondition.builder();

                                        //Intensity
                                        JSONObject n = tc.optJSONObject("intensity");
                                        // When the intensity object is missing, neither text is
                                        // set.
                                        if (n != null)
                                        {
                                            //Process special mappings
                                            tcb.intensityDecoded(n.optString("decoded", null));
                                            tcb.intensityEncoded(n.optString("encoded", null));
                                        }

                                        //Altitude
                                        JSONObject alt = tc.optJSONObject("altitude");
                                        if (alt != null)
                                        {
                                            // The lower and upper bounds are each set only when
                                            // their own object exists.
                                            JSONObject a1 = alt.optJSONObject("min");
                                            if (a1 != null)
                                            {
                                                tcb.altitudeMin(DataValue.build(a1.optDouble("value"), a1.optString("units", null)));
                                            }

                                            // The upper bound is likewise set only when its "max"
                                            // object is present.
                                            JSONObject a2 = alt.optJSONObject("max");
                                            if (a2 != null)
                                            {
                                                tcb.altitudeMax(DataValue.build(a2.optDouble("value"), a2.optString("units", null)));
                                            }
                                        }

                                        //Add turbulence condition to the list
                                        conditions.add(tcb.build());
                                    }
                                }

                                //Add turbulence condition data to forecast
                                fb.turbulenceConditions(conditions);
                            }

                            //Add forecast to the list
                            forecasts.add(fb.build());
                        }
                    }

                    //Add forecast data to taf
                    b.forecasts(forecasts);
                }

                // Reached only when the station checks passed, so any TAF returned always has a
                // position and a station id.
                return b.build();
            }
        }

        // A missing station, coordinates array or id all end here.
        return null;
    }
}
