/*
 * Holds one geocoded place: its coordinate, its administrative names and codes, a rank, a
 * population, and a display name derived from them. Values come in through a fluent Builder, a
 * JSONObject or a Parcel, and each path assigns every field before `buildFullName` runs or the
 * stored name is read back. The state is kept as a `Geocoder.State` but travels in JSON and
 * parcels as its short name. `toJSON` and `writeToParcel` write the same fields, except that only
 * the parcel carries `fullName`.
 */
package com.bradanor.velocityweather.Core.Products.Miscellaneous;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bradanor.velocityweather.Utilities.Geocoder;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Placemark implements Parcelable
{
    public final LatLng  coordinate;
    /**
     * Resolved state object; the serialized forms store only its short name and rebuild it through
     * `Geocoder.getState`.
     */
    public final Geocoder.State state;
    public final String  city;
    public final String  country;
    public final String  countryCode;
    public final String  region;
    public final String  regionCode;
    public final String  county;
    public final String  countyCode;
    public final int     rank;
    public final int     population;
    /**
     * Display label derived in each constructor except the parcel one, which reads it back as
     * written; null only when there is no country and no coordinate.
     */
    public final String  fullName;

    /**
     * Calculated from the country, city and state properties.
     * <ul>
     * <li>"London, United Kingdom"</li>
     * <li>"Kuala Lumpur, Malaysia"</li>
     * </ul>
     * Falls back to the coordinate when no country is known.
     */
    private String buildFullName()
    {
        // Starts null so the coordinate fallback below can tell that no name was produced.
        String fullName = null;
        if (this.country != null)
        {
            // Only a country of "United States" or "US" brings the state into the name; for every
            // other country the state is ignored and the label is "city, country" or just the
            // country.
            if (TextUtils.equals(this.country, "United States") || TextUtils.equals(this.country, "US"))
            {

                if (this.city != null && this.state != null)
                {
                    // For example, city "Austin" with a state gives "Austin, " followed by that
                    // state's short name.
                    fullName = String.format("%s, %s", this.city, this.state.getShortName());
                }
                else if (this.city != null)
                {
                    fullName = this.city;
                }
                else if (this.state != null)
                {
                    fullName = this.state.getFullName();
                }
                else
                {
                    fullName = this.country;
                }
            }
            else if (this.city != null)
            {
                // For example, city "Paris" and country "France" give "Paris, France".
                fullName = String.format("%s, %s", this.city, this.country);
            }
            else
            {
                fullName = this.country;
            }
        }

        if (fullName == null && this.coordinate != null)
        {
            // Locale.US forces a dot as the decimal separator so the comma stays the only
            // separator; (51.5074, -0.1278) gives "51.51,-0.13".
            fullName = String.format(Locale.US, "%.2f,%.2f", this.coordinate.latitude, this.coordinate.longitude);
        }
        return fullName;
    }

    /**
     * The coordinate is fixed when the builder is made; every other field defaults to null or 0
     * unless set.
     */
    public static Builder builder(LatLng coordinate)
    {
        return new Builder(coordinate);
    }

    public static final class Builder
    {
        private final LatLng         coordinate;
        private       String         city;
        private       String         country;
        private       String         countryCode;
        private       Geocoder.State state;
        private       String         region;
        private       String         regionCode;
        private       String         county;
        private       String         countyCode;
        private       int            rank;
        private       int            population;

        public Builder(LatLng coordinate)
        {
            this.coordinate = coordinate;
        }

        public Builder city(String city)
        {
            this.city = city;
            return this;
        }

        public Builder country(String country)
        {
            this.country = country;
            return this;
        }

        public Builder countryCode(String countryCode)
        {
            this.countryCode = countryCode;
            return this;
        }

        public Builder state(Geocoder.State state)
        {
            this.state = state;
            return this;
        }

        public Builder state(String state)
        {
            // Converts the string through `Geocoder.getState`, so a string and a `State` end up
            // stored the same way.
            this.state = Geocoder.getState(state);
            return this;
        }

        public Builder region(String region)
        {
            this.region = region;
            return this;
        }

        public Builder regionCode(String regionCode)
        {
            this.regionCode = regionCode;
            return this;
        }

        public Builder county(String county)
        {
            this.county = county;
            return this;
        }

        public Builder countyCode(String countyCode)
        {
            this.countyCode = countyCode;
            return this;
        }

        public Builder rank(int rank)
        {
            this.rank = rank;
            return this;
        }

        public Builder population(int population)
        {
            this.population = population;
            return this;
        }

        public Placemark build()
        {
            return new Placemark(this);
        }
    }

    private Placemark(Builder builder)
    {
        this.city = builder.city;
        this.country = builder.country;
        this.countryCode = builder.countryCode;
        this.state = builder.state;
        this.region = builder.region;
        this.regionCode = builder.regionCode;
        this.county = builder.county;
        this.countyCode = builder.countyCode;
        this.coordinate = builder.coordinate;
        this.rank = builder.rank;
        this.population = builder.population;
        // Must run after every other field is assigned, because `buildFullName` reads country,
        // city, state and coordinate from this instance.
        this.fullName = buildFullName();
    }

    /**
     * Missing string keys become null through the null fallback, missing latitude or longitude
     * become NaN through `optDouble`, and missing rank or population become 0.
     */
    public Placemark(JSONObject json)
    {
        this.city = json.optString("city", null);
        this.country = json.optString("country", null);
        this.countryCode = json.optString("countryCode", null);
        this.state = Geocoder.getState(json.optString("state", null));
        this.region = json.optString("region", null);
        this.regionCode = json.optString("regionCode", null);
        this.county = json.optString("county", null);
        this.countyCode = json.optString("countyCode", null);
        this.coordinate = new LatLng(json.optDouble("latitude"), json.optDouble("longitude"));
        this.rank = json.optInt("rank");
        this.population = json.optInt("population");
        this.fullName = buildFullName();
    }

    /**
     * JSONObject.put with a null value removes the key, so null fields are simply absent and read
     * back as null by the JSON constructor; `fullName` is not written because that constructor
     * recomputes it. The coordinate must be non-null here.
     */
    public JSONObject toJSON() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("city", this.city);
        json.put("country", this.country);
        json.put("countryCode", this.countryCode);
        json.put("state", this.state != null ? this.state.getShortName() : null);
        json.put("region", this.region);
        json.put("regionCode", this.regionCode);
        json.put("county", this.county);
        json.put("countyCode", this.countyCode);
        json.put("latitude", this.coordinate.latitude);
        json.put("longitude", this.coordinate.longitude);
        json.put("rank", this.rank);
        json.put("population", this.population);

        return json;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // Write order must match the reads in `Placemark(Parcel)` exactly, since parcel values are
        // read back by position, not by name.
        parcel.writeString(this.city);
        parcel.writeString(this.country);
        parcel.writeString(this.countryCode);
        parcel.writeString(this.state != null ? this.state.getShortName() : null);
        parcel.writeString(this.region);
        parcel.writeString(this.regionCode);
        parcel.writeString(this.county);
        parcel.writeString(this.countyCode);
        parcel.writeDouble(this.coordinate.latitude);
        parcel.writeDouble(this.coordinate.longitude);
        parcel.writeInt(this.rank);
        parcel.writeInt(this.population);
        // Unlike JSON, the parcel carries the computed name, and the parcel constructor restores
        // it instead of calling `buildFullName`.
        parcel.writeString(this.fullName);
    }

    private Placemark(Parcel parcel)
    {
        this.city = parcel.readString();
        this.country = parcel.readString();
        this.countryCode = parcel.readString();
        this.state = Geocoder.getState(parcel.readString());
        this.region = parcel.readString();
        this.regionCode = parcel.readString();
        this.county = parcel.readString();
        this.countyCode = parcel.readString();
        // Java evaluates arguments left to right, so latitude is read before longitude, matching
        // the write order.
        this.coordinate = new LatLng(parcel.readDouble(), parcel.readDouble());
        this.rank = parcel.readInt();
        this.population = parcel.readInt();
        this.fullName = parcel.readString();
    }

    /**
     * Parcelable requires this static CREATOR so that Android can rebuild instances and arrays
     * from a Parcel.
     */
    public static final Creator<Placemark> CREATOR = new Creator<Placemark>()
    {
        @Override
        public Placemark createFromParcel(Parcel parcel)
        {
            return new Placemark(parcel);
        }

        @Override
        public Placemark[] newArray(int i)
        {
            return new Placemark[i];
        }
    };
}
