/*
 * Immutable record of one day's sun events: a classification string plus five optional times for
 * dawn, rise, noon, set and dusk. The nested Builder fixes the classification when it is created
 * and collects the times through chained setters. build() hands the builder to the private
 * constructor, which copies each reference into a final field. Times that are not set remain null,
 * and equals() and hashCode() handle null explicitly, so two records are equal only when the type
 * and all five times match, nulls included.
 */
package com.bradanor.velocityweather.Core.Products.Astronomy;

import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

/**
 * The data that represents the Sun's movement throughout the day.
 */
public final class SunEvents {

    public static final String NO_DATA = "No data";
    public static final String POLAR_DAY = "Polar day";
    public static final String POLAR_NIGHT = "Polar night";
    public static final String POLAR_TWILIGHT = "Polar twilight";
    public static final String REGULAR = "Regular";

    /**
     * Used by lint to restrict the type field to the five constants above; SOURCE retention leaves
     * no runtime check, so builder(type) takes any String.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            NO_DATA,
            POLAR_DAY,
            POLAR_NIGHT,
            POLAR_TWILIGHT,
            REGULAR
    })
    public @interface SunType {
    }

    /**
     * The type of sun event encoded for this request.
     *
     * Valid values are: "No data", "Polar day", "Polar night", "Polar twilight", "Regular"
     */
    @SunType
    public final String type;
    /**
     * The time the sun sets.
     */
    public final Date setTime;
    /**
     * The time the sun rises.
     */
    public final Date riseTime;
    /**
     * The dawn time.
     */
    public final Date dawnTime;
    /**
     * The dusk time.
     */
    public final Date duskTime;
    /**
     * The time when the sun is at its highest point.
     */
    public final Date noonTime;

    /**
     * Field-by-field copy from the builder; the Date references are assigned directly rather than
     * cloned, so the record and whoever passed a Date to a setter hold the same object.
     */
    private SunEvents(Builder builder) {
        this.type = builder.type;
        this.setTime = builder.setTime;
        this.riseTime = builder.riseTime;
        this.dawnTime = builder.dawnTime;
        this.duskTime = builder.duskTime;
        this.noonTime = builder.noonTime;
    }

    public static Builder builder(String type) {
        return new Builder(type);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final SunEvents sunEvents = (SunEvents) o;

        if (type != null ? !type.equals(sunEvents.type) : sunEvents.type != null) return false;
        if (setTime != null ? !setTime.equals(sunEvents.setTime) : sunEvents.setTime != null)
            return false;
        if (riseTime != null ? !riseTime.equals(sunEvents.riseTime) : sunEvents.riseTime != null)
            return false;
        if (dawnTime != null ? !dawnTime.equals(sunEvents.dawnTime) : sunEvents.dawnTime != null)
            return false;
        if (duskTime != null ? !duskTime.equals(sunEvents.duskTime) : sunEvents.duskTime != null)
            return false;
        return noonTime != null ? noonTime.equals(sunEvents.noonTime) : sunEvents.noonTime == null;
    }

    @Override
    public int hashCode() {
        // Folds the six fields in declaration order as result = 31 * result + fieldHash, with null
        // counting as 0; for example, a record with only a type whose hash is h yields h * 31^5.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (setTime != null ? setTime.hashCode() : 0);
        result = 31 * result + (riseTime != null ? riseTime.hashCode() : 0);
        result = 31 * result + (dawnTime != null ? dawnTime.hashCode() : 0);
        result = 31 * result + (duskTime != null ? duskTime.hashCode() : 0);
        result = 31 * result + (noonTime != null ? noonTime.hashCode() : 0);
        return result;
    }


    public static final class Builder {


        private final String type;
        private Date setTime;
        private Date riseTime;
        private Date dawnTime;
        private Date duskTime;
        private Date noonTime;

        private Builder(String type) {
            this.type = type;
        }

        /**
         * setTime stores the sunset time and is not a generic setter; like the other setters, it
         * returns this for chaining.
         */
        public Builder setTime(Date setTime) {
            this.setTime = setTime;
            return this;
        }

        public Builder riseTime(Date riseTime) {
            this.riseTime = riseTime;
            return this;
        }

        public Builder dawnTime(Date dawnTime) {
            this.dawnTime = dawnTime;
            return this;
        }

        public Builder duskTime(Date duskTime) {
            this.duskTime = duskTime;
            return this;
        }

        public Builder noonTime(Date noonTime) {
            this.noonTime = noonTime;
            return this;
        }

        public SunEvents build() {
            return new SunEvents(this);
        }
    }
}
