/*
 * Immutable shear marker placed at a map coordinate. It holds a tilt number, a bti value, shear
 * and width data values and a source string, all set through a chained Builder with no required
 * fields. The nested Instance type separately wraps a timestamp string and parses it once, at
 * build time, into a Date with a per-thread GMT formatter. Both types define equality and hashing
 * over every field, so equal field values give equal hashes.
 */
package com.bradanor.velocityweather.Core.Products;

import com.bradanor.velocityweather.Core.DataValue;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class ShearMarker {

    public final int tilt;
    public final LatLng coordinate;
    public final double bti;
    public final DataValue shear;
    public final DataValue width;
    public final String source;

    private ShearMarker(Builder builder) {
        this.tilt = builder.tilt;
        this.coordinate = builder.coordinate;
        this.bti = builder.bti;
        this.shear = builder.shear;
        this.width = builder.width;
        this.source = builder.source;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ShearMarker that = (ShearMarker) o;

        if (tilt != that.tilt) return false;
        // Double.compare is used instead of == so that NaN bti values compare equal to each other
        // and 0.0 and -0.0 compare different, which matches the bit-based hash below.
        if (Double.compare(that.bti, bti) != 0) return false;
        if (coordinate != null ? !coordinate.equals(that.coordinate) : that.coordinate != null)
            return false;
        if (shear != null ? !shear.equals(that.shear) : that.shear != null) return false;
        if (width != null ? !width.equals(that.width) : that.width != null) return false;
        return source != null ? source.equals(that.source) : that.source == null;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = tilt;
        result = 31 * result + (coordinate != null ? coordinate.hashCode() : 0);
        // Hashes the double through its 64-bit pattern, folding the high 32 bits onto the low 32
        // with XOR; for bti 0.0 the bits are all zero, so this term adds 0.
        temp = Double.doubleToLongBits(bti);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (shear != null ? shear.hashCode() : 0);
        result = 31 * result + (width != null ? width.hashCode() : 0);
        result = 31 * result + (source != null ? source.hashCode() : 0);
        return result;
    }

    public static final class Builder {
        /**
         * Unset builder fields keep Java defaults: tilt 0, bti 0.0, and null for the object
         * fields, so build() does not fail on a partly filled builder.
         */
        private int tilt;
        private LatLng coordinate;
        private double bti;
        private DataValue shear;
        private DataValue width;
        private String source;

        private Builder() {
        }

        public Builder tilt(int tilt) {
            this.tilt = tilt;
            return this;
        }

        public Builder coordinate(LatLng coordinate) {
            this.coordinate = coordinate;
            return this;
        }

        public Builder bti(double bti) {
            this.bti = bti;
            return this;
        }

        public Builder shear(DataValue shear) {
            this.shear = shear;
            return this;
        }

        public Builder width(DataValue width) {
            this.width = width;
            return this;
        }

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public ShearMarker build() {
            return new ShearMarker(this);
        }
    }

    public static final class Instance {

        /**
         * SimpleDateFormat keeps mutable parse state, so each thread gets its own instance instead
         * of sharing one. The pattern expects literal T and Z characters and reads the clock
         * fields in GMT.
         */
        private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
            @Override
            protected SimpleDateFormat initialValue() {
                return createFormat();
            }

            protected SimpleDateFormat createFormat() {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                return format;
            }
        };

        public final String timestamp;
        public final Date timestampDate;

        /**
         * Parsing happens here, not in the builder, so the string and its Date are fixed together.
         * A string that does not match the pattern prints the stack trace and leaves timestampDate
         * null, while timestamp keeps the raw text.
         */
        private Instance(Builder builder) {
            this.timestamp = builder.timestamp;

            Date date = null;
            try {
                date = dateFormat.get().parse(timestamp);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            this.timestampDate = date;
        }

        public static Builder builder() {
            return new Builder();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Instance instance = (Instance) o;

            if (timestamp != null ? !timestamp.equals(instance.timestamp) : instance.timestamp != null)
                return false;
            // The parsed Date is compared as well as the string, so two instances whose dates are
            // both null are equal only when their strings also match.
            return timestampDate != null ? timestampDate.equals(instance.timestampDate) : instance.timestampDate == null;
        }

        @Override
        public int hashCode() {
            int result = timestamp != null ? timestamp.hashCode() : 0;
            result = 31 * result + (timestampDate != null ? timestampDate.hashCode() : 0);
            return result;
        }

        public static final class Builder {
            private String timestamp;

            private Builder() {
            }

            /**
             * Stores the raw string only; it is parsed when build() creates the Instance.
             */
            public Builder timestamp(String timestamp) {
                this.timestamp = timestamp;
                return this;
            }

            public Instance build() {
                return new Instance(this);
            }
        }
    }
}
