/*
 * Holds an immutable marine forecast for one zone: header and identifying strings, the full text,
 * the issue time as a string, and an ordered list of per-period ZoneForecast entries.
 * MarineForecast and ZoneForecast are created only through their builders, whose private
 * constructors copy the builder fields once. When no forecasts list is given it is replaced by an
 * empty list; otherwise it is exposed through a read-only view. Both classes define field-by-field
 * equals with a matching hashCode, so whole forecasts, including their periods, compare as values.
 */
package com.bradanor.velocityweather.Core.Products.MarineZone;

import java.util.Collections;
import java.util.List;

/**
 * Forecast for a zone.
 */
public final class MarineForecast {
    public final String category;
    public final String fileHeader;
    public final String zoneId;
    public final String nwsOffice;
    public final String blockHeader;
    public final String text;
    public final List<ZoneForecast> forecasts;
    /**
     * Kept as a String and not parsed, so equality is an exact text comparison.
     */
    public final String issueTime;

    private MarineForecast(Builder b) {
        category = b.category;
        fileHeader = b.fileHeader;
        zoneId = b.zoneId;
        nwsOffice = b.nwsOffice;
        blockHeader = b.blockHeader;
        text = b.text;
        issueTime = b.issueTime;
        // A null list becomes the empty list, and a non-null one is wrapped by unmodifiableList,
        // so add or remove on forecasts throws UnsupportedOperationException. The wrapper is a
        // view, so later changes to the list passed to the builder still show through. A builder
        // given null and one given an empty list build equal objects.
        forecasts = (b.forecasts != null) ? Collections.unmodifiableList(b.forecasts) : Collections.<ZoneForecast>emptyList();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String category;
        private String fileHeader;
        private String zoneId;
        private String nwsOffice;
        private String blockHeader;
        private String text;
        private List<ZoneForecast> forecasts;
        private String issueTime;

        /**
         * This public no-argument constructor means new MarineForecast.Builder() works as well as
         * builder().
         */
        public Builder() {
        }

        public Builder category(String val) {
            category = val;
            return this;
        }

        public Builder fileHeader(String val) {
            fileHeader = val;
            return this;
        }

        public Builder zoneId(String val) {
            zoneId = val;
            return this;
        }

        public Builder nwsOffice(String val) {
            nwsOffice = val;
            return this;
        }

        public Builder blockHeader(String val) {
            blockHeader = val;
            return this;
        }

        public Builder text(String val) {
            text = val;
            return this;
        }

        /**
         * Keeps the caller's list itself, not a copy, until the constructor wraps it.
         */
        public Builder forecasts(List<ZoneForecast> val) {
            forecasts = val;
            return this;
        }

        public Builder issueTime(String val) {
            issueTime = val;
            return this;
        }

        /**
         * Each call returns a new MarineForecast built from the builder's current values.
         */
        public MarineForecast build() {
            return new MarineForecast(this);
        }
    }

    /**
     * One period of the zone forecast, as text plus a period label. Its position in the forecasts
     * list matters, because List.equals compares elements in order.
     */
    public static final class ZoneForecast {
        public final String text;
        public final String period;

        private ZoneForecast(Builder b) {
            text = b.text;
            period = b.period;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private String text;
            private String period;

            public Builder() {
            }

            public Builder text(String val) {
                text = val;
                return this;
            }

            public Builder period(String val) {
                period = val;
                return this;
            }

            public ZoneForecast build() {
                return new ZoneForecast(this);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ZoneForecast that = (ZoneForecast) o;

            // Both fields count as equal when both sides are null or when String.equals holds.
            if (text != null ? !text.equals(that.text) : that.text != null) return false;
            return period != null ? period.equals(that.period) : that.period == null;

        }

        @Override
        public int hashCode() {
            // Starts from the text hash, then multiplies by 31 and adds the period hash. For
            // example, text "a" and a null period give 97, then 31 * 97 + 0 = 3007.
            int result = text != null ? text.hashCode() : 0;
            result = 31 * result + (period != null ? period.hashCode() : 0);
            return result;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MarineForecast that = (MarineForecast) o;

        // Compares the eight fields in declaration order and stops at the first mismatch.
        // forecasts uses List.equals, which checks the size and then each ZoneForecast pair in
        // order through ZoneForecast.equals.
        if (category != null ? !category.equals(that.category) : that.category != null)
            return false;
        if (fileHeader != null ? !fileHeader.equals(that.fileHeader) : that.fileHeader != null)
            return false;
        if (zoneId != null ? !zoneId.equals(that.zoneId) : that.zoneId != null) return false;
        if (nwsOffice != null ? !nwsOffice.equals(that.nwsOffice) : that.nwsOffice != null)
            return false;
        if (blockHeader != null ? !blockHeader.equals(that.blockHeader) : that.blockHeader != null)
            return false;
        if (text != null ? !text.equals(that.text) : that.text != null) return false;
        if (forecasts != null ? !forecasts.equals(that.forecasts) : that.forecasts != null)
            return false;
        return issueTime != null ? issueTime.equals(that.issueTime) : that.issueTime == null;

    }

    @Override
    public int hashCode() {
        // Chains the eight field hashes with the multiplier 31, in the same order as equals.
        // forecasts contributes List.hashCode, which is built from each ZoneForecast.hashCode, so
        // reordering periods changes the result.
        int result = category != null ? category.hashCode() : 0;
        result = 31 * result + (fileHeader != null ? fileHeader.hashCode() : 0);
        result = 31 * result + (zoneId != null ? zoneId.hashCode() : 0);
        result = 31 * result + (nwsOffice != null ? nwsOffice.hashCode() : 0);
        result = 31 * result + (blockHeader != null ? blockHeader.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (forecasts != null ? forecasts.hashCode() : 0);
        result = 31 * result + (issueTime != null ? issueTime.hashCode() : 0);
        return result;
    }
}
