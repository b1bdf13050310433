package com.bradanor.velocityweather.Utilities;

import com.bradanor.velocityweather.Core.Products.Miscellaneous.Placemark;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * US state names and reverse geocoding through the API's nearest-city look-up
 */
public final class Geocoder {

    /**
     * Receives the places nearest to a coordinate (nearest first), or the failure, on the main thread
     */
    public interface OnReverseGeocodeCallback {
        /**
         * Exactly one of placemarks and throwable is non-null.
         */
        void onReverseGeocode(List<Placemark> placemarks, Throwable throwable);
    }

    /**
     * A state; places outside the US have states with no short name.
     */
    public static final class State {
        /**
         * Null for a state outside the US.
         */
        private final String shortName;
        private final String fullName;

        /**
         * States are only made by getState.
         */
        private State(String shortName, String fullName) {
            this.shortName = shortName;
            this.fullName = fullName;
        }

        /**
         * @return the postal code, e.g. "TX"; null for a state outside the US
         */
        public String getShortName() {
            return shortName;
        }

        public String getFullName() {
            return fullName;
        }

        @Override
        public String toString() {
            return fullName;
        }
    }

    /**
     * Pairs of postal code and full name, searched in this order; DC and PR are included.
     */
    private static final String[][] US_STATES = {
            {"AL", "Alabama"}, {"AK", "Alaska"}, {"AZ", "Arizona"}, {"AR", "Arkansas"}, {"CA", "California"},
            {"CO", "Colorado"}, {"CT", "Connecticut"}, {"DE", "Delaware"}, {"DC", "District of Columbia"},
            {"FL", "Florida"}, {"GA", "Georgia"}, {"HI", "Hawaii"}, {"ID", "Idaho"}, {"IL", "Illinois"},
            {"IN", "Indiana"}, {"IA", "Iowa"}, {"KS", "Kansas"}, {"KY", "Kentucky"}, {"LA", "Louisiana"},
            {"ME", "Maine"}, {"MD", "Maryland"}, {"MA", "Massachusetts"}, {"MI", "Michigan"},
            {"MN", "Minnesota"}, {"MS", "Mississippi"}, {"MO", "Missouri"}, {"MT", "Montana"},
            {"NE", "Nebraska"}, {"NV", "Nevada"}, {"NH", "New Hampshire"}, {"NJ", "New Jersey"},
            {"NM", "New Mexico"}, {"NY", "New York"}, {"NC", "North Carolina"}, {"ND", "North Dakota"},
            {"OH", "Ohio"}, {"OK", "Oklahoma"}, {"OR", "Oregon"}, {"PA", "Pennsylvania"},
            {"PR", "Puerto Rico"}, {"RI", "Rhode Island"}, {"SC", "South Carolina"}, {"SD", "South Dakota"},
            {"TN", "Tennessee"}, {"TX", "Texas"}, {"UT", "Utah"}, {"VT", "Vermont"}, {"VA", "Virginia"},
            {"WA", "Washington"}, {"WV", "West Virginia"}, {"WI", "Wisconsin"}, {"WY", "Wyoming"}
    };

    private Geocoder() {
    }

    /**
     * @param name a US postal code or state name (any case), or another region's name
     * @return the US state so named, else a state with that full name and no short name; null for null
     */
    public static State getState(String name) {
        if (name == null) {
            return null;
        }
        for (String[] state : US_STATES) {
            // Matches the code or the full name, ignoring case, so "tx", "TX" and "texas" all give
            // Texas.
            if (state[0].equalsIgnoreCase(name) || state[1].equalsIgnoreCase(name)) {
                // A new State on each call. State does not override equals, so compare the names,
                // not the objects.
                return new State(state[0], state[1]);
            }
        }
        // The name is kept as given, case included; "Ontario" gives a state with a null short
        // name.
        return new State(null, name);
    }

    /**
     * Looks up the cities nearest to the coordinate.
     * @return the request thread, null if the coordinate is null (the callback then gets the error)
     */
    public static Thread reverseGeocodeCoordinate(LatLng coordinate, final OnReverseGeocodeCallback callback) {
        // The callback must be non-null; both outcomes call it without a check.
        return VelocityWeatherAPI.requestCities(coordinate, new VelocityWeatherAPI.UIThreadArrayCallback<Placemark>() {
            @Override
            public void onResponse(List<Placemark> placemarks) {
                callback.onReverseGeocode(placemarks, null);
            }

            @Override
            public void onError(Throwable throwable) {
                callback.onReverseGeocode(null, throwable);
            }
        });
    }
}
