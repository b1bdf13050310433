/*
 * Holds one lightning strike as an immutable coordinate, integer intensity and date, built through
 * the nested Builder, which takes the coordinate up front. There are two equals methods: the
 * Object overload, which collections call, compares all three fields, while the LightningStrike
 * overload compares only latitude and longitude.
 */
package com.bradanor.velocityweather.Core.Products.Observation;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

@SuppressWarnings("unused")
public final class LightningStrike {

    public final LatLng coordinate;
    /**
     * 0 when the builder's intensity setter is never called.
     */
    public final int intensity;
    public final Date date;

    private LightningStrike(final Builder builder) {
        coordinate = builder.coordinate;
        intensity = builder.intensity;
        date = builder.date;
    }

    /**
     * This overload is chosen at compile time when the argument's static type is LightningStrike.
     * It matches strikes by exact double equality of latitude and longitude, ignores intensity and
     * date, and dereferences both coordinates.
     */
    public boolean equals(final LightningStrike lightningStrike) {
        return this.coordinate.latitude == lightningStrike.coordinate.latitude &&
                this.coordinate.longitude == lightningStrike.coordinate.longitude;
    }

    public static Builder builder(final LatLng coordinate) {
        return new Builder(coordinate);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LightningStrike that = (LightningStrike) o;

        if (intensity != that.intensity) return false;
        if (coordinate != null ? !coordinate.equals(that.coordinate) : that.coordinate != null)
            return false;
        return date != null ? date.equals(that.date) : that.date == null;

    }

    @Override
    public int hashCode() {
        // A null coordinate or date adds 0, while intensity is added directly as an int. For
        // example, a null coordinate, intensity 5 and null date give (0*31+5)*31+0 = 155.
        int result = coordinate != null ? coordinate.hashCode() : 0;
        result = 31 * result + intensity;
        result = 31 * result + (date != null ? date.hashCode() : 0);
        return result;
    }

    /**
     * coordinate is fixed in the constructor; the intensity and date setters overwrite their field
     * and return this for chaining.
     */
    public static final class Builder {

        private final LatLng coordinate;
        private int intensity;
        private Date date;

        public Builder(final LatLng coordinate) {
            this.coordinate = coordinate;
        }

        public Builder intensity(final int intensity) {
            this.intensity = intensity;
            return this;
        }

        public Builder date(final Date date) {
            this.date = date;
            return this;
        }

        public LightningStrike build() {
            return new LightningStrike(this);
        }
    }
}
