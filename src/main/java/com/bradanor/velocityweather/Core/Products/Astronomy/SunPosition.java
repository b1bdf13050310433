/*
 * Immutable snapshot of where the sun sits: a daylight flag with elevation and azimuth values. It
 * is made through a Builder whose constructor fixes the flag, while the two values are optional
 * and default to null.
 */
package com.bradanor.velocityweather.Core.Products.Astronomy;

import com.bradanor.velocityweather.Core.DataValue;

public final class SunPosition {

    public final boolean daylight;
    public final DataValue elevation;
    public final DataValue azimuth;

    private SunPosition(Builder builder) {
        this.daylight = builder.daylight;
        this.elevation = builder.elevation;
        this.azimuth = builder.azimuth;
    }

    public static Builder builder(boolean daylight) {
        return new Builder(daylight);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final SunPosition that = (SunPosition) o;

        if (daylight != that.daylight) return false;
        if (elevation != null ? !elevation.equals(that.elevation) : that.elevation != null)
            return false;
        return azimuth != null ? azimuth.equals(that.azimuth) : that.azimuth == null;
    }

    @Override
    public int hashCode() {
        // The boolean seeds the hash as 1 or 0; with both values null, a daylight position hashes
        // to 31 * (31 * 1 + 0) + 0 = 961 and a night one to 0.
        int result = (daylight ? 1 : 0);
        result = 31 * result + (elevation != null ? elevation.hashCode() : 0);
        result = 31 * result + (azimuth != null ? azimuth.hashCode() : 0);
        return result;
    }

    public static final class Builder {

        private final boolean daylight;
        private DataValue elevation;
        private DataValue azimuth;

        /**
         * The flag is required when the builder is created, so every built position has a definite
         * daylight value even when elevation and azimuth were never set.
         */
        private Builder(boolean daylight) {
            this.daylight = daylight;
        }

        public Builder elevation(DataValue elevation) {
            this.elevation = elevation;
            return this;
        }

        public Builder azimuth(DataValue azimuth) {
            this.azimuth = azimuth;
            return this;
        }

        public SunPosition build() {
            return new SunPosition(this);
        }
    }
}
