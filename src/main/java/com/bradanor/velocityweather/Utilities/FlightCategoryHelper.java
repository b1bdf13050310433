package com.bradanor.velocityweather.Utilities;

import com.bradanor.velocityweather.Core.Products.Observation.Condition;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Works out the aviation flight category (Condition.VFR, MVFR, IFR or LIFR) from visibility and
 * ceiling, taking the worse of the two:
 * LIFR below 1 mile or 500 feet, IFR below 3 miles or 1000 feet, MVFR up to 5 miles or 3000 feet.
 */
public final class FlightCategoryHelper {

    /**
     * A broken, overcast or obscured (vertical visibility) layer, e.g. "BKN015" (hundreds of feet)
     */
    private static final Pattern CEILING_LAYER = Pattern.compile("\\b(?:BKN|OVC|VV)(\\d{3})");

    private FlightCategoryHelper() {
    }

    /**
     * @param visibilityMiles visibility in statute miles
     * @param ceilingFeet     height of the ceiling in feet; 0 or less means there is no ceiling
     */
    public static int getFlightCategory(double visibilityMiles, double ceilingFeet) {
        // No ceiling counts as unlimited, so visibility alone decides.
        double ceiling = ceilingFeet > 0 ? ceilingFeet : Double.MAX_VALUE;
        // The bounds are strict: exactly 1 mile or 500 feet is IFR, not LIFR.
        if (visibilityMiles < 1 || ceiling < 500) {
            return Condition.LIFR;
        } else if (visibilityMiles < 3 || ceiling < 1000) {
            return Condition.IFR;
        } else if (visibilityMiles <= 5 || ceiling <= 3000) {
            return Condition.MVFR;
        }
        return Condition.VFR;
    }

    /**
     * @param rawText         report text whose lowest broken/overcast/obscured layer is the ceiling
     * @param visibilityMiles visibility in statute miles
     */
    public static int getFlightCategory(String rawText, double visibilityMiles) {
        // 0 means no ceiling layer was found.
        double ceilingFeet = 0;
        // Null text means no ceiling, so visibility alone decides.
        if (rawText != null) {
            Matcher matcher = CEILING_LAYER.matcher(rawText);
            while (matcher.find()) {
                // The three digits are hundreds of feet, e.g. "OVC008" is 800 ft.
                double height = Integer.parseInt(matcher.group(1)) * 100;
                // The lowest layer wins: "BKN015 OVC008" gives 800.
                ceilingFeet = ceilingFeet > 0 ? Math.min(ceilingFeet, height) : height;
            }
        }
        return getFlightCategory(visibilityMiles, ceilingFeet);
    }
}
