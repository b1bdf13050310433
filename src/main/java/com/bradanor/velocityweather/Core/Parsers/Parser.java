package com.bradanor.velocityweather.Core.Parsers;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Turns one JSON object of an API response into a product; null means the object can't be used.
 */
interface Parser {

  /**
   * The API's date form, e.g. "2016-05-04T12:00:00Z", read in GMT; one formatter per thread since
   * SimpleDateFormat isn't thread safe.
   */
  ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
    @Override
    protected SimpleDateFormat initialValue() {
      // 'Z' is a literal, so only times ending in "Z" parse. Offsets such as "+01:00" throw
      // ParseException.
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
      // GMT makes the literal 'Z' read as UTC rather than the device zone.
      format.setTimeZone(TimeZone.getTimeZone("GMT"));
      return format;
    }
  };

  Object parse(JSONObject object);
}
