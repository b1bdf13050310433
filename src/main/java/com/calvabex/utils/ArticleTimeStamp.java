/*
 * Turns article timestamps into display strings and colours, picking relative "N mins ago" text or
 * formatted clock and date text by comparing the timestamp's age with the current clock. A boolean
 * resource switches getTimeStamp and getTimeStampColor into a relative mode; when it is off,
 * getTimeStamp uses absolute formats and the colour stays grey. convertToLocalTime works on its
 * own, reinterpreting a timestamp's wall-clock text in a given zone offset. All formatting uses
 * Locale.US and the device's default time zone.
 */
package com.calvabex.utils;

import android.content.Context;

import com.calvabex.mflib_common.R;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArticleTimeStamp {

	private static String formatTimeStamp(Timestamp timeStamp, String formatStr) {
		// The Calendar round trip keeps the same instant; the output uses the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(formatStr, Locale.US);
		Calendar c = Calendar.getInstance();
		c.setTime(timeStamp);
		return sdf.format(c.getTime());
	}

	/**
	 * Takes the wall-clock fields of timeStamp as printed in the default zone and reparses them as
	 * if they were in the zone given by gmtString, an RFC 822 offset such as "-0500". On any
	 * failure it returns the input unchanged; a null timeStamp returns null.
	 */
	public static Timestamp convertToLocalTime(Timestamp timeStamp, String gmtString) {
		try {
			String gmtTimeStamp = timeStamp.toString();
			// Timestamp.toString always ends in fractional seconds such as ".0", which the parse
			// pattern has no field for, so they are removed.
			String patternStr = "\\.\\d+$";

			Pattern pattern = Pattern.compile(patternStr);
			Matcher matcher = pattern.matcher(gmtTimeStamp);

			String expDateStr = (matcher.find()) ? matcher.replaceFirst("") : gmtTimeStamp;
			expDateStr += " " + gmtString;

			SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZ", Locale.US);
			// The appended offset decides the zone; this default applies only to text that lacks
			// one.
			dt.setTimeZone(TimeZone.getDefault());
			Date date = dt.parse(expDateStr);
			return new Timestamp(date.getTime());
		} catch (Exception e) {
			return timeStamp;
		}
	}

	public static String getTimeStamp(Context context, Timestamp timeStamp, boolean showDate) {
		if (timeStamp == null)
			return "";

		String timeStampStr = "";

		boolean dontIncludeHours = context.getResources().getBoolean(R.bool.scrippsDateFormat);
		Timestamp currentTime = new Timestamp(Calendar.getInstance().getTime().getTime());
		// Integer division truncates: 150 s gives 2 min. A future timestamp gives a negative
		// difference and falls into the "1 min ago" case in relative mode.
		long diffInSecs = (currentTime.getTime() - timeStamp.getTime()) / 1000;
		long diffInMins = diffInSecs / 60;
		long diffInHours = diffInSecs / 3600;

		if (dontIncludeHours) {
			boolean timePrefix = false;
			if (diffInMins < 60) {
				// Only the minute-level relative text is uppercased, and only when showDate is
				// set: 300 s becomes "5 MINS AGO".
				timePrefix = showDate;
				if (diffInSecs < 120)
					timeStampStr = "1 min ago";
				else
					timeStampStr = String.valueOf(diffInMins) + " mins ago";
			} else if (diffInHours < 12) {
				String formatStr = "h:mm a zzz";
				timeStampStr = formatTimeStamp(timeStamp, formatStr);
			} else {
				String formatStr = "EEE, MMM dd";
				timeStampStr = formatTimeStamp(timeStamp, formatStr);
			}
			if (timePrefix) {
				timeStampStr = timeStampStr.toUpperCase(Locale.US);
			}
		} else {
			String formatStr = "h:mm a zzz";
			if (diffInHours >= 12) {
				// A 13-hour-old item gets the full date and time with showDate, and the short day
				// and date without it.
				formatStr = (showDate) ? "EEE MMM dd, yyyy h:mm a zzz" : "EEE, MMM dd";
			}
			timeStampStr = formatTimeStamp(timeStamp, formatStr);
		}

		return timeStampStr;
	}

	public static String getTimeStampColor(Context context, Timestamp timeStamp) {
		boolean dontIncludeHours = context.getResources().getBoolean(R.bool.scrippsDateFormat);

		String timeStampColor = "#808080";
		if (dontIncludeHours && timeStamp != null) {
			Timestamp currentTime = new Timestamp(Calendar.getInstance().getTime().getTime());
			// 60000 ms per minute; ages of 30 minutes or less, including future times, turn red.
			long diffInMins = (currentTime.getTime() - timeStamp.getTime()) / 60000L;
			if (diffInMins <= 30)
				timeStampColor = "#ff0000";
		}
		return timeStampColor;
	}
}
