/*
 * Maps a JSON time-zone record into a UTCOffset object in one builder chain. Missing strings
 * become empty strings and a missing is_dst becomes false. The zoneinfo name is also resolved to a
 * java.util.TimeZone; Java returns GMT for an unrecognised or empty id.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.Products.Miscellaneous.UTCOffset;

import java.util.TimeZone;

import org.json.JSONObject;

//--------------------------------------------------------------------------------------------------
//  UtcOffsetParser
//--------------------------------------------------------------------------------------------------
class UtcOffsetParser implements Parser
{
    //----------------------------------------------------------------------------------------------
    //  Parser Methods
    //----------------------------------------------------------------------------------------------
    //  parse
    //----------------------------------------------------------------------------------------------
    @Override
    public Object parse(JSONObject json)
    {
        // Always returns a UTCOffset; no field is required.
        return parseUtcOffset(json);
    }
    //----------------------------------------------------------------------------------------------
    //  Parsing Methods
    //----------------------------------------------------------------------------------------------
    //  parseUtcOffset
    //----------------------------------------------------------------------------------------------
    public UTCOffset parseUtcOffset(JSONObject json)
    {
        // "zoneinfo_name" is read twice: once stored as text and once passed to
        // TimeZone.getTimeZone. So the text and the zone can disagree when the name is unknown,
        // for example "Nowhere/Place" would still be stored as text but resolve to GMT.
        return UTCOffset.builder().timeZoneAbbreviation(json.optString("timezone"))
        .utcOffset(json.optString("utc_offset")).zoneinfoName(json.optString("zoneinfo_name"))
        .isDst(json.optBoolean("is_dst"))
        .timeZone(TimeZone.getTimeZone(json.optString("zoneinfo_name"))).build();
    }
}
