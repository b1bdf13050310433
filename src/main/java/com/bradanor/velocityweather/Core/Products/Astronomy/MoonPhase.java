/*
 * Immutable description of the moon's phase: a phase name, when the last new moon occurred, and
 * how much of the disc is illuminated. Instances come only from the nested Builder. builder(type)
 * fixes the phase name, the optional setters fill the date and the illumination, and build()
 * copies all three into final fields. Equality and hashing cover all three fields, and values
 * never set stay null and still compare consistently.
 */
package com.bradanor.velocityweather.Core.Products.Astronomy;

import android.support.annotation.StringDef;

import com.bradanor.velocityweather.Core.DataValue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

public final class MoonPhase {

    public static final String FIRST_QUARTER = "First quarter";
    public static final String FULL = "Full";
    public static final String LAST_QUARTER = "Last quarter";
    public static final String NEW = "New";
    public static final String NO_DATA = "No data";
    public static final String WANING_CRESCENT = "Waning crescent";
    public static final String WANING_GIBBOUS = "Waning gibbous";
    public static final String WAXING_CRESCENT = "Waxing crescent";
    public static final String WAXING_GIBBOUS = "Waxing gibbous";

    /**
     * Lint-only constraint listing the phase names; SOURCE retention means builder(type) still
     * accepts any String at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            FIRST_QUARTER,
            FULL,
            LAST_QUARTER,
            NEW,
            NO_DATA,
            WANING_CRESCENT,
            WANING_GIBBOUS,
            WAXING_CRESCENT,
            WAXING_GIBBOUS
    })
    public @interface Type {
    }

    public final String type;
    public final Date lastNewMoon;
    public final DataValue illuminated;

    /**
     * Reads the builder's fields once, so later builder calls do not change a phase that is
     * already built, though the same Date and DataValue references are held by both.
     */
    private MoonPhase(Builder builder) {
        this.type = builder.type;
        this.lastNewMoon = builder.lastNewMoon;
        this.illuminated = builder.illuminated;
    }


    public static Builder builder(String type) {
        return new Builder(type);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final MoonPhase moonPhase = (MoonPhase) o;

        if (type != null ? !type.equals(moonPhase.type) : moonPhase.type != null) return false;
        if (lastNewMoon != null ? !lastNewMoon.equals(moonPhase.lastNewMoon) : moonPhase.lastNewMoon != null)
            return false;
        return illuminated != null ? illuminated.equals(moonPhase.illuminated) : moonPhase.illuminated == null;
    }

    @Override
    public int hashCode() {
        // Combines the fields in declaration order with the 31 multiplier; with every field null
        // the result is 0.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (lastNewMoon != null ? lastNewMoon.hashCode() : 0);
        result = 31 * result + (illuminated != null ? illuminated.hashCode() : 0);
        return result;
    }

    public static final class Builder {

        private final String type;
        private Date lastNewMoon;
        private DataValue illuminated;

        private Builder(String type) {
            this.type = type;
        }

        /**
         * Setters return the builder itself so calls can be chained; calling one twice keeps the
         * last value.
         */
        public Builder lastNewMoon(Date lastNewMoon) {
            this.lastNewMoon = lastNewMoon;
            return this;
        }

        public Builder illuminated(DataValue illuminated) {
            this.illuminated = illuminated;
            return this;
        }

        public MoonPhase build() {
            return new MoonPhase(this);
        }
    }
}
