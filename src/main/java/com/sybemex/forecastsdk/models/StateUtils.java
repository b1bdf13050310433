/*
 * Maps a US state or territory name to its two-letter postal code through a static table built
 * once when the class loads. The name pairs are copied into a HashMap keyed by the upper-cased
 * name. getStateAbbr trims and upper-cases its input the same way, so the lookup ignores letter
 * case and surrounding spaces.
 */
package com.sybemex.forecastsdk.models;

import java.util.HashMap;
import java.util.Locale;

/**
 * US state names (as geocoders give them) to postal abbreviations.
 */
public class StateUtils {

    private static final String[][] STATES = {
            {"Alabama", "AL"}, {"Alaska", "AK"}, {"Arizona", "AZ"}, {"Arkansas", "AR"},
            {"California", "CA"}, {"Colorado", "CO"}, {"Connecticut", "CT"}, {"Delaware", "DE"},
            {"District of Columbia", "DC"}, {"Florida", "FL"}, {"Georgia", "GA"}, {"Hawaii", "HI"},
            {"Idaho", "ID"}, {"Illinois", "IL"}, {"Indiana", "IN"}, {"Iowa", "IA"},
            {"Kansas", "KS"}, {"Kentucky", "KY"}, {"Louisiana", "LA"}, {"Maine", "ME"},
            {"Maryland", "MD"}, {"Massachusetts", "MA"}, {"Michigan", "MI"}, {"Minnesota", "MN"},
            {"Mississippi", "MS"}, {"Missouri", "MO"}, {"Montana", "MT"}, {"Nebraska", "NE"},
            {"Nevada", "NV"}, {"New Hampshire", "NH"}, {"New Jersey", "NJ"}, {"New Mexico", "NM"},
            {"New York", "NY"}, {"North Carolina", "NC"}, {"North Dakota", "ND"}, {"Ohio", "OH"},
            {"Oklahoma", "OK"}, {"Oregon", "OR"}, {"Pennsylvania", "PA"}, {"Rhode Island", "RI"},
            {"South Carolina", "SC"}, {"South Dakota", "SD"}, {"Tennessee", "TN"}, {"Texas", "TX"},
            {"Utah", "UT"}, {"Vermont", "VT"}, {"Virginia", "VA"}, {"Washington", "WA"},
            {"West Virginia", "WV"}, {"Wisconsin", "WI"}, {"Wyoming", "WY"},
            {"American Samoa", "AS"}, {"Guam", "GU"}, {"Northern Mariana Islands", "MP"},
            {"Puerto Rico", "PR"}, {"U.S. Virgin Islands", "VI"}
    };

    private static final HashMap<String, String> abbreviations = new HashMap<>();
    static {
        for (String[] state : STATES) {
            // Locale.US keeps upper-casing independent of the device language, so keys and
            // looked-up names fold the same way; for example, "Illinois" always becomes
            // "ILLINOIS".
            abbreviations.put(state[0].toUpperCase(Locale.US), state[1]);
        }
    }

    public StateUtils() {}

    /**
     * @param stateName a state name in any letter case, e.g. "New York"
     * @return the postal abbreviation, e.g. "NY", or null for an unknown name
     */
    public String getStateAbbr(String stateName) {
        if (stateName == null) {
            return null;
        }
        // Example: " new york " trims to "new york", upper-cases to "NEW YORK" and returns "NY";
        // "Ontario" finds no key and returns null.
        return abbreviations.get(stateName.trim().toUpperCase(Locale.US));
    }
}
