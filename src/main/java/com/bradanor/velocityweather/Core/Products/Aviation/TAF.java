/*
 * Holds one decoded aviation forecast for a station as immutable value objects: the station's
 * coordinate, identifier and elevation, its raw and remark text, a set of time strings, and a list
 * of forecast periods. Each period (Forecast) carries wind, visibility, temperature and altimeter
 * values plus lists of sky, icing and turbulence conditions. Every type is filled through its own
 * mutable Builder, whose build() hands the builder to a private constructor that copies each field
 * and wraps each list as read-only. All types define value equality over every field, with
 * hashCode kept consistent, so whole forecasts can be compared or used as keys.
 */
package com.bradanor.velocityweather.Core.Products.Aviation;

import com.bradanor.velocityweather.Core.DataValue;
import com.google.android.gms.maps.model.LatLng;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.List;

/**
 * TAF aviation product.
 */
public final class TAF {
    /**
     * Fixed when the builder is created through builder(coordinate, identifier); no setter exists
     * for it afterwards.
     */
    public final LatLng coordinate;

    /**
     * Taken as given from the factory call; nothing here checks its format or rejects null.
     */
    public final String identifier;
    public final DataValue elevation;

    public final String remarks;
    public final String rawText;

    /**
     * The time fields stay as the strings supplied to the builder, with no parsing or validation,
     * so equality between two instances is a plain text match.
     */
    public final String bulletinTime;
    public final String issueTime;
    public final String validBegin;
    public final String validEnd;

    /**
     * Never null after construction: a builder without forecasts yields an empty list, and a
     * supplied list is wrapped so callers cannot add or remove entries through this field.
     */
    public final List<Forecast> forecasts;

    /**
     * Reads every field straight from the builder, so one builder can produce several instances
     * that share the same value and list references.
     */
    private TAF(Builder builder) {
        this.identifier = builder.identifier;
        this.coordinate = builder.coordinate;
        this.elevation = builder.elevation;

        this.remarks = builder.remarks;
        this.rawText = builder.rawText;

        this.bulletinTime = builder.bulletinTime;
        this.issueTime = builder.issueTime;
        this.validBegin = builder.validBegin;
        this.validEnd = builder.validEnd;

        // Collections.unmodifiableList returns a read-only view over the builder's list, not a
        // copy, so later changes made through the original list reference still show up here.
        this.forecasts = builder.forecasts != null ? Collections.unmodifiableList(builder.forecasts) :
                Collections.emptyList();
    }

    /**
     * The only way to start a TAF, because the Builder constructor is private; the coordinate and
     * identifier chosen here cannot be changed later.
     */
    public static Builder builder(LatLng coordinate, String identifier) {
        return new Builder(coordinate, identifier);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TAF taf = (TAF) o;

        if (this.identifier != null ? !this.identifier.equals(taf.identifier) : taf.identifier != null)
            return false;
        if (this.coordinate != null ? !this.coordinate.equals(taf.coordinate) : taf.coordinate != null)
            return false;
        if (this.elevation != null ? !this.elevation.equals(taf.elevation) : taf.elevation != null)
            return false;
        if (this.remarks != null ? !this.remarks.equals(taf.remarks) : taf.remarks != null)
            return false;
        if (this.rawText != null ? !this.rawText.equals(taf.rawText) : taf.rawText != null)
            return false;
        if (this.bulletinTime != null ? !this.bulletinTime.equals(taf.bulletinTime) : taf.bulletinTime != null)
            return false;
        if (this.issueTime != null ? !this.issueTime.equals(taf.issueTime) : taf.issueTime != null)
            return false;
        if (this.validBegin != null ? !this.validBegin.equals(taf.validBegin) : taf.validBegin != null)
            return false;
        if (this.validEnd != null ? !this.validEnd.equals(taf.validEnd) : taf.validEnd != null)
            return false;
        // List.equals compares element by element in order, so this result depends on
        // Forecast.equals and on both lists holding their periods in the same sequence.
        return this.forecasts != null ? this.forecasts.equals(taf.forecasts) : taf.forecasts == null;

    }

    @Override
    public int hashCode() {
        int result = this.identifier != null ? this.identifier.hashCode() : 0;
        result = 31 * result + (this.coordinate != null ? this.coordinate.hashCode() : 0);
        result = 31 * result + (this.elevation != null ? this.elevation.hashCode() : 0);
        result = 31 * result + (this.remarks != null ? this.remarks.hashCode() : 0);
        result = 31 * result + (this.rawText != null ? this.rawText.hashCode() : 0);
        result = 31 * result + (this.bulletinTime != null ? this.bulletinTime.hashCode() : 0);
        result = 31 * result + (this.issueTime != null ? this.issueTime.hashCode() : 0);
        result = 31 * result + (this.validBegin != null ? this.validBegin.hashCode() : 0);
        result = 31 * result + (this.validEnd != null ? this.validEnd.hashCode() : 0);
        result = 31 * result + (this.forecasts != null ? this.forecasts.hashCode() : 0);
        return result;
    }

    /**
     * Mutable and unsynchronized; each setter overwrites the last value and returns the same
     * builder for chaining, and every build() call reads the current state into a new TAF.
     */
    public static final class Builder {
        /**
         * Final because they are set once by the factory; every other field may be left unset and
         * then reaches the TAF as null.
         */
        private final String identifier;
        private final LatLng coordinate;
        private DataValue elevation;

        private String remarks;
        private String rawText;

        private String bulletinTime;
        private String issueTime;
        private String validBegin;
        private String validEnd;

        /**
         * Held by reference until build(), which wraps this same list object rather than copying
         * it.
         */
        private List<Forecast> forecasts;

        private Builder(LatLng coordinate, String identifier) {
            this.identifier = identifier;
            this.coordinate = coordinate;
        }

        public Builder elevation(DataValue elevation) {
            this.elevation = elevation;
            return this;
        }

        public Builder remarks(String remarks) {
            this.remarks = remarks;
            return this;
        }

        public Builder rawText(String rawText) {
            this.rawText = rawText;
            return this;
        }

        public Builder bulletinTime(String bulletinTime) {
            this.bulletinTime = bulletinTime;
            return this;
        }

        public Builder issueTime(String issueTime) {
            this.issueTime = issueTime;
            return this;
        }

        public Builder validBegin(String validBegin) {
            this.validBegin = validBegin;
            return this;
        }

        public Builder validEnd(String validEnd) {
            this.validEnd = validEnd;
            return this;
        }

        /**
         * Passing null here, or never calling it, makes the built TAF hold an empty list instead
         * of null.
         */
        public Builder forecasts(List<Forecast> forecasts) {
            this.forecasts = forecasts;
            return this;
        }

        public TAF build() {
            return new TAF(this);
        }
    }

    /**
     * Holds all data associated with the individual forecasts.
     */
    @SuppressWarnings("WeakerAccess")
    public static final class Forecast {
        /**
         * These three lists are never null once built: a missing list becomes an empty one and a
         * given list is wrapped as a read-only view.
         */
        public final List<SkyCondition> skyConditions;
        public final List<IcingCondition> icingConditions;
        public final List<TurbulenceCondition> turbulenceConditions;

        public final String undecodedRawText;
        public final String weatherEncoded;
        public final String weatherDecoded;

        /**
         * Source-retained marker that the compiler discards; it only tags changeIndicatorValue and
         * its setter as ints meant to be one of the constants below.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ChangeIndicator {}

        /**
         * NO_DATA marks a period without a change indicator; the builder does not apply it by
         * default.
         */
        public static final int NO_DATA = -1;
        public static final int TEMPORARY = 0;
        public static final int BECOMING = 1;
        public static final int FROM = 2;
        public static final int PROBABILITY = 3;

        /**
         * Plain int read against the constants above; since the builder's field starts at Java's
         * default 0, a value never set arrives here as 0, the same number as TEMPORARY.
         */
        @ChangeIndicator
        public final int changeIndicatorValue;
        public final String changeIndicatorTime;
        /**
         * Used together with the indicator value; nothing here ties it to PROBABILITY, so it may
         * be set or null with any indicator.
         */
        public final DataValue changeIndicatorProbability;

        public final DataValue windSpeed;
        public final DataValue windDirection;
        /**
         * A primitive, unlike the other wind values, so it cannot be null; an unset gust reaches
         * here as 0.0f and cannot be told apart from a supplied zero.
         */
        public final float windGust;

        public final DataValue windShear;
        public final DataValue windShearHeight;
        public final DataValue windShearDirection;

        public final DataValue visibility;

        public final String temperatureTime;
        public final DataValue temperatureSurface;
        public final DataValue temperatureMin;
        public final DataValue temperatureMax;

        public final DataValue altimeter;

        public final String validBegin;
        public final String validEnd;

        /**
         * Plain int with no constants in this class; an unset category is 0.
         */
        public final int flightCategory;

        /**
         * Copies every field from the builder by reference, so mutable DataValue objects are
         * shared between builder and forecast.
         */
        private Forecast(Builder builder) {
            this.undecodedRawText = builder.undecodedRawText;
            this.weatherEncoded = builder.weatherEncoded;
            this.weatherDecoded = builder.weatherDecoded;

            this.changeIndicatorValue = builder.changeIndicatorValue;
            this.changeIndicatorTime = builder.changeIndicatorTime;
            this.changeIndicatorProbability = builder.changeIndicatorProbability;

            this.windSpeed = builder.windSpeed;
            this.windDirection = builder.windDirection;
            this.windGust = builder.windGust;

            this.windShear = builder.windShear;
            this.windShearHeight = builder.windShearHeight;
            this.windShearDirection = builder.windShearDirection;

            this.visibility = builder.visibility;

            this.temperatureTime = builder.temperatureTime;
            this.temperatureSurface = builder.temperatureSurface;
            this.temperatureMin = builder.temperatureMin;
            this.temperatureMax = builder.temperatureMax;

            this.altimeter = builder.altimeter;

            this.validBegin = builder.validBegin;
            this.validEnd = builder.validEnd;

            this.flightCategory = builder.flightCategory;

            // Each list gets the same null-to-empty and read-only-view treatment as TAF.forecasts,
            // so the null branches in equals and hashCode are never taken for a built Forecast.
            this.skyConditions = builder.skyConditions != null ? Collections.unmodifiableList(builder.skyConditions) :
                    Collections.emptyList();
            this.icingConditions = builder.icingConditions != null ? Collections.unmodifiableList(builder.icingConditions) :
                    Collections.emptyList();
            this.turbulenceConditions = builder.turbulenceConditions != null ?
                    Collections.unmodifiableList(builder.turbulenceConditions) : Collections.emptyList();
        }

        /**
         * Unlike TAF.builder, no field is required here; build() works on an empty builder.
         */
        public static Builder builder() {
            return new Builder();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Forecast forecast = (Forecast) o;

            if (this.changeIndicatorValue != forecast.changeIndicatorValue) return false;
            // Float.compare rather than != makes NaN equal to NaN and keeps 0.0f and -0.0f apart,
            // which keeps equals reflexive even for a NaN gust.
            if (Float.compare(forecast.windGust, this.windGust) != 0) return false;
            if (this.flightCategory != forecast.flightCategory) return false;
            if (this.skyConditions != null ? !this.skyConditions.equals(forecast.skyConditions) : forecast.skyConditions != null)
                return false;
            if (this.icingConditions != null ? !this.icingConditions.equals(forecast.icingConditions) :
                    forecast.icingConditions != null)
                return false;
            if (this.turbulenceConditions != null ? !this.turbulenceConditions.equals(forecast.turbulenceConditions) :
                    forecast.turbulenceConditions != null)
                return false;
            if (this.undecodedRawText != null ? !this.undecodedRawText.equals(forecast.undecodedRawText) :
                    forecast.undecodedRawText != null)
                return false;
            if (this.weatherEncoded != null ? !this.weatherEncoded.equals(forecast.weatherEncoded) :
                    forecast.weatherEncoded != null)
                return false;
            if (this.weatherDecoded != null ? !this.weatherDecoded.equals(forecast.weatherDecoded) :
                    forecast.weatherDecoded != null)
                return false;
            if (this.changeIndicatorTime != null ? !this.changeIndicatorTime.equals(forecast.changeIndicatorTime) :
                    forecast.changeIndicatorTime != null)
                return false;
            if (this.changeIndicatorProbability != null ? !this.changeIndicatorProbability.equals(forecast.changeIndicatorProbability) :
                    forecast.changeIndicatorProbability != null)
                return false;
            if (this.windSpeed != null ? !this.windSpeed.equals(forecast.windSpeed) : forecast.windSpeed != null)
                return false;
            if (this.windDirection != null ? !this.windDirection.equals(forecast.windDirection) :
                    forecast.windDirection != null)
                return false;
            if (this.windShear != null ? !this.windShear.equals(forecast.windShear) : forecast.windShear != null)
                return false;
            if (this.windShearHeight != null ? !this.windShearHeight.equals(forecast.windShearHeight) :
                    forecast.windShearHeight != null)
                return false;
            if (this.windShearDirection != null ? !this.windShearDirection.equals(forecast.windShearDirection) :
                    forecast.windShearDirection != null)
                return false;
            if (this.visibility != null ? !this.visibility.equals(forecast.visibility) : forecast.visibility != null)
                return false;
            if (this.temperatureTime != null ? !this.temperatureTime.equals(forecast.temperatureTime) :
                    forecast.temperatureTime != null)
                return false;
            if (this.temperatureSurface != null ? !this.temperatureSurface.equals(forecast.temperatureSurface) :
                    forecast.temperatureSurface != null)
                return false;
            if (this.temperatureMin != null ? !this.temperatureMin.equals(forecast.temperatureMin) :
                    forecast.temperatureMin != null)
                return false;
            if (this.temperatureMax != null ? !this.temperatureMax.equals(forecast.temperatureMax) :
                    forecast.temperatureMax != null)
                return false;
            if (this.altimeter != null ? !this.altimeter.equals(forecast.altimeter) : forecast.altimeter != null)
                return false;
            if (this.validBegin != null ? !this.validBegin.equals(forecast.validBegin) : forecast.validBegin != null)
                return false;
            // The last field decides the result directly, so equal forecasts pass every check
            // above and end here with validEnd matching.
            return this.validEnd != null ? this.validEnd.equals(forecast.validEnd) : forecast.validEnd == null;

        }

        @Override
        public int hashCode() {
            int result = this.skyConditions != null ? this.skyConditions.hashCode() : 0;
            result = 31 * result + (this.icingConditions != null ? this.icingConditions.hashCode() : 0);
            result = 31 * result + (this.turbulenceConditions != null ? this.turbulenceConditions.hashCode() : 0);
            result = 31 * result + (this.undecodedRawText != null ? this.undecodedRawText.hashCode() : 0);
            result = 31 * result + (this.weatherEncoded != null ? this.weatherEncoded.hashCode() : 0);
            result = 31 * result + (this.weatherDecoded != null ? this.weatherDecoded.hashCode() : 0);
            result = 31 * result + this.changeIndicatorValue;
            result = 31 * result + (this.changeIndicatorTime != null ? this.changeIndicatorTime.hashCode() : 0);
            result = 31 * result + (this.changeIndicatorProbability != null ? this.changeIndicatorProbability.hashCode() : 0);
            result = 31 * result + (this.windSpeed != null ? this.windSpeed.hashCode() : 0);
            result = 31 * result + (this.windDirection != null ? this.windDirection.hashCode() : 0);
            // Because -0.0f == +0.0f is true, both zeros hash to 0 here; equals treats them as
            // different, which stays valid since unequal objects may share a hash.
            result = 31 * result + (this.windGust != +0.0f ? Float.floatToIntBits(this.windGust) : 0);
            result = 31 * result + (this.windShear != null ? this.windShear.hashCode() : 0);
            result = 31 * result + (this.windShearHeight != null ? this.windShearHeight.hashCode() : 0);
            result = 31 * result + (this.windShearDirection != null ? this.windShearDirection.hashCode() : 0);
            result = 31 * result + (this.visibility != null ? this.visibility.hashCode() : 0);
            result = 31 * result + (this.temperatureTime != null ? this.temperatureTime.hashCode() : 0);
            result = 31 * result + (this.temperatureSurface != null ? this.temperatureSurface.hashCode() : 0);
            result = 31 * result + (this.temperatureMin != null ? this.temperatureMin.hashCode() : 0);
            result = 31 * result + (this.temperatureMax != null ? this.temperatureMax.hashCode() : 0);
            result = 31 * result + (this.altimeter != null ? this.altimeter.hashCode() : 0);
            result = 31 * result + (this.validBegin != null ? this.validBegin.hashCode() : 0);
            result = 31 * result + (this.validEnd != null ? this.validEnd.hashCode() : 0);
            result = 31 * result + this.flightCategory;
            return result;
        }

        /**
         * One cloud layer: how much sky it covers, its base height, and an optional cloud type,
         * each compared by value.
         */
        public static final class SkyCondition {
            @Retention(RetentionPolicy.SOURCE)
            public @interface SkyCover {}

            /**
             * The cover and type codes are plain ints that share the same small range, and some
             * names carry the same number, so a stored value is read only through the field that
             * holds it.
             */
            public static final int CB = 0; //Cumulonimbus
            public static final int CU = 1; //Cumulus
            public static final int TCU = 2; //Towering Cumulus
            public static final int CLR = 2; //Clear Below 12000 Ft - METAR Only
            public static final int FEW = 3; //1-25% of sky
            public static final int SCT = 4; //26-50% of sky
            public static final int BKN = 5; //51-87% of sky
            public static final int OVC = 6; //88-100% of sky
            public static final int OVX = 7; //Vertical Visibility Undetermined

            public static final int NSC = 0; //No Significant Cloud - METAR Only
            public static final int SKC = 1; //Clear - METAR Only

            /**
             * Default for both skyCover and cloudType in the builder, so an unset field reads -1
             * rather than a real code.
             */
            public static final int NO_DATA = -1;

            /**
             * Holds whatever int the builder received; no range check is made against the
             * constants.
             */
            public final int skyCover;
            public final DataValue base;
            public final int cloudType;

            private SkyCondition(Builder builder) {
                this.skyCover = builder.skyCover;
                this.base = builder.base;
                this.cloudType = builder.cloudType;
            }

            public static Builder builder() {
                return new Builder();
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                SkyCondition that = (SkyCondition) o;

                if (this.skyCover != that.skyCover) return false;
                if (this.cloudType != that.cloudType) return false;
                return this.base != null ? this.base.equals(that.base) : that.base == null;

            }

            @Override
            public int hashCode() {
                int result = this.skyCover;
                result = 31 * result + (this.base != null ? this.base.hashCode() : 0);
                result = 31 * result + this.cloudType;
                return result;
            }

            /**
             * Starts both int codes at NO_DATA, unlike Forecast.Builder, whose ints start at 0.
             */
            public static final class Builder {
                private int skyCover = NO_DATA;
                private DataValue base;
                private int cloudType = NO_DATA;

                /**
                 * The annotation is source-only and lists no allowed values, so any int is
                 * accepted and stored unchanged.
                 */
                public Builder skyCover(@SkyCover int skyCover) {
                    this.skyCover = skyCover;
                    return this;
                }

                public Builder base(DataValue base) {
                    this.base = base;
                    return this;
                }

                public Builder cloudType(@CloudType int cloudType) {
                    this.cloudType = cloudType;
                    return this;
                }

                public SkyCondition build() {
                    return new SkyCondition(this);
                }
            }

            /**
             * Declared after its use in the builder, which Java permits for nested types; like the
             * other markers it is discarded at compile time.
             */
            @Retention(RetentionPolicy.SOURCE)
            public @interface CloudType {}
        }

        /**
         * One icing layer given by an intensity code and the bottom and top altitudes it spans.
         */
        public static final class IcingCondition {
            /**
             * An int with no named constants here; an unset intensity reaches this field as 0.
             */
            public final int intensity;
            public final DataValue altitudeMin;
            public final DataValue altitudeMax;

            /**
             * Copies the altitude values by reference; nothing here checks that altitudeMin lies
             * below altitudeMax.
             */
            private IcingCondition(Builder builder) {
                this.intensity = builder.intensity;
                this.altitudeMin = builder.altitudeMin;
                this.altitudeMax = builder.altitudeMax;
            }

            public static Builder builder() {
                return new Builder();
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                IcingCondition that = (IcingCondition) o;

                if (this.intensity != that.intensity) return false;
                if (this.altitudeMin != null ? !this.altitudeMin.equals(that.altitudeMin) : that.altitudeMin != null)
                    return false;
                return this.altitudeMax != null ? this.altitudeMax.equals(that.altitudeMax) : that.altitudeMax == null;

            }

            @Override
            public int hashCode() {
                int result = this.intensity;
                result = 31 * result + (this.altitudeMin != null ? this.altitudeMin.hashCode() : 0);
                result = 31 * result + (this.altitudeMax != null ? this.altitudeMax.hashCode() : 0);
                return result;
            }

            public static final class Builder {
                private int intensity;
                private DataValue altitudeMin;
                private DataValue altitudeMax;

                public Builder intensity(int intensity) {
                    this.intensity = intensity;
                    return this;
                }

                public Builder altitudeMin(DataValue altitudeMin) {
                    this.altitudeMin = altitudeMin;
                    return this;
                }

                public Builder altitudeMax(DataValue altitudeMax) {
                    this.altitudeMax = altitudeMax;
                    return this;
                }

                public IcingCondition build() {
                    return new IcingCondition(this);
                }
            }
        }

        /**
         * One turbulence layer kept as an encoded and a decoded intensity string plus the altitude
         * band it covers; all four fields may be null.
         */
        public static final class TurbulenceCondition {
            public final String intensityEncoded;
            public final String intensityDecoded;

            public final DataValue altitudeMin;
            public final DataValue altitudeMax;

            private TurbulenceCondition(Builder builder) {
                this.intensityEncoded = builder.intensityEncoded;
                this.intensityDecoded = builder.intensityDecoded;

                this.altitudeMin = builder.altitudeMin;
                this.altitudeMax = builder.altitudeMax;
            }

            public static Builder builder() {
                return new Builder();
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                TurbulenceCondition that = (TurbulenceCondition) o;

                if (this.intensityEncoded != null ? !this.intensityEncoded.equals(that.intensityEncoded) :
                        that.intensityEncoded != null)
                    return false;
                if (this.intensityDecoded != null ? !this.intensityDecoded.equals(that.intensityDecoded) :
                        that.intensityDecoded != null)
                    return false;
                if (this.altitudeMin != null ? !this.altitudeMin.equals(that.altitudeMin) :
                        that.altitudeMin != null)
                    return false;
                return this.altitudeMax != null ? this.altitudeMax.equals(that.altitudeMax) :
                        that.altitudeMax == null;

            }

            @Override
            public int hashCode() {
                int result = this.intensityEncoded != null ? this.intensityEncoded.hashCode() : 0;
                result = 31 * result + (this.intensityDecoded != null ? this.intensityDecoded.hashCode() : 0);
                result = 31 * result + (this.altitudeMin != null ? this.altitudeMin.hashCode() : 0);
                result = 31 * result + (this.altitudeMax != null ? this.altitudeMax.hashCode() : 0);
                return result;
            }

            /**
             * Fields start null and stay null unless a setter is called; build() can run at any
             * time.
             */
            public static final class Builder {
                private String intensityEncoded;
                private String intensityDecoded;
                private DataValue altitudeMin;
                private DataValue altitudeMax;

                public Builder intensityEncoded(String intensityEncoded) {
                    this.intensityEncoded = intensityEncoded;
                    return this;
                }

                public Builder intensityDecoded(String intensityDecoded) {
                    this.intensityDecoded = intensityDecoded;
                    return this;
                }

                public Builder altitudeMin(DataValue altitudeMin) {
                    this.altitudeMin = altitudeMin;
                    return this;
                }

                public Builder altitudeMax(DataValue altitudeMax) {
                    this.altitudeMax = altitudeMax;
                    return this;
                }

                public TurbulenceCondition build() {
                    return new TurbulenceCondition(this);
                }
            }
        }

        /**
         * Mutable collector for one forecast period; no field is required, each setter replaces
         * the previous value, and build() can be called repeatedly to make separate forecasts from
         * the current state.
         */
        public static final class Builder {
            /**
             * Kept by reference until build(), which wraps these same list objects, so changes
             * made to them later are seen through the built forecast.
             */
            private List<SkyCondition> skyConditions;
            private List<IcingCondition> icingConditions;
            private List<TurbulenceCondition> turbulenceConditions;

            private String undecodedRawText;
            private String weatherEncoded;
            private String weatherDecoded;

            /**
             * Starts at Java's default 0, which equals TEMPORARY, not NO_DATA; callers set it
             * explicitly to mark a period without an indicator.
             */
            private @Forecast.ChangeIndicator int changeIndicatorValue;
            private String changeIndicatorTime;
            private DataValue changeIndicatorProbability;

            private DataValue windSpeed;
            private DataValue windDirection;
            /**
             * Starts at 0.0f, so a gust that was never supplied equals one supplied as zero.
             */
            private float windGust;

            private DataValue windShear;
            private DataValue windShearHeight;
            private DataValue windShearDirection;

            private DataValue visibility;

            private String temperatureTime;
            private DataValue temperatureSurface;
            private DataValue temperatureMin;
            private DataValue temperatureMax;

            private DataValue altimeter;

            private String validBegin;
            private String validEnd;

            /**
             * Starts at 0 when not set; there is no NO_DATA default for it.
             */
            private int flightCategory;

            /**
             * A null argument is stored as is and becomes an empty list at build time.
             */
            public Builder skyConditions(List<SkyCondition> skyConditions) {
                this.skyConditions = skyConditions;
                return this;
            }

            public Builder icingConditions(List<IcingCondition> icingConditions) {
                this.icingConditions = icingConditions;
                return this;
            }

            public Builder turbulenceConditions(List<TurbulenceCondition> turbulenceConditions) {
                this.turbulenceConditions = turbulenceConditions;
                return this;
            }

            public Builder undecodedRawText(String undecodedRawText) {
                this.undecodedRawText = undecodedRawText;
                return this;
            }

            public Builder weatherEncoded(String weatherEncoded) {
                this.weatherEncoded = weatherEncoded;
                return this;
            }

            public Builder weatherDecoded(String weatherDecoded) {
                this.weatherDecoded = weatherDecoded;
                return this;
            }

            /**
             * The annotation does not restrict the argument, so any int is stored unchanged.
             */
            public Builder changeIndicatorValue(@Forecast.ChangeIndicator int changeIndicatorValue) {
                this.changeIndicatorValue = changeIndicatorValue;
                return this;
            }

            public Builder changeIndicatorTime(String changeIndicatorTime) {
                this.changeIndicatorTime = changeIndicatorTime;
                return this;
            }

            public Builder changeIndicatorProbability(DataValue changeIndicatorProbability) {
                this.changeIndicatorProbability = changeIndicatorProbability;
                return this;
            }

            public Builder windSpeed(DataValue windSpeed) {
                this.windSpeed = windSpeed;
                return this;
            }

            public Builder windDirection(DataValue windDirection) {
                this.windDirection = windDirection;
                return this;
            }

            /**
             * Takes a raw float; passing NaN is stored as is and still compares equal to another
             * NaN gust.
             */
            public Builder windGust(float windGust) {
                this.windGust = windGust;
                return this;
            }

            public Builder windShear(DataValue windShear) {
                this.windShear = windShear;
                return this;
            }

            public Builder windShearHeight(DataValue windShearHeight) {
                this.windShearHeight = windShearHeight;
                return this;
            }

            public Builder windShearDirection(DataValue windShearDirection) {
                this.windShearDirection = windShearDirection;
                return this;
            }

            public Builder visibility(DataValue visibility) {
                this.visibility = visibility;
                return this;
            }

            public Builder temperatureTime(String temperatureTime) {
                this.temperatureTime = temperatureTime;
                return this;
            }

            public Builder temperatureSurface(DataValue temperatureSurface) {
                this.temperatureSurface = temperatureSurface;
                return this;
            }

            public Builder temperatureMin(DataValue temperatureMin) {
                this.temperatureMin = temperatureMin;
                return this;
            }

            public Builder temperatureMax(DataValue temperatureMax) {
                this.temperatureMax = temperatureMax;
                return this;
            }

            public Builder altimeter(DataValue altimeter) {
                this.altimeter = altimeter;
                return this;
            }

            public Builder validBegin(String validBegin) {
                this.validBegin = validBegin;
                return this;
            }

            public Builder validEnd(String validEnd) {
                this.validEnd = validEnd;
                return this;
            }

            /**
             * Stores the int unchanged; nothing here checks it against a known set of categories.
             */
            public Builder flightCategory(int flightCategory) {
                this.flightCategory = flightCategory;
                return this;
            }

            /**
             * Passes this builder to the private Forecast constructor, which reads every field
             * once; later setter calls do not affect forecasts already built, apart from lists
             * shared by reference.
             */
            public Forecast build() {
                return new Forecast(this);
            }
        }
    }
}
