package com.bradanor.velocityweather.Core.Products.Tropical;

import com.bradanor.velocityweather.Core.DataValue;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A Hurricane Hunter track.
 */
public final class HurricaneHunter {
    /**
     * The track's aircraft id.
     */
    public final String aircraftId;

    /**
     * The track's mission number
     */
    public final String missionNumber;

    /**
     * The source of the track.
     */
    public final String source;

    /**
     * The track's mission name.
     */
    public final String missionName;

    /**
     * The basin the track is in.
     */
    public final String basin;

    /**
     * The track's points.
     */
    public final List<Point> points;

    /**
     * The points containing the vortex measurements.
     */
    public final List<VortexReport> vortexReports;

    /**
     * The track's bounding box.
     */
    public final LatLngBounds bounds;

    /**
     * The rotation angle of the airplane marker.
     */
    public final double airplaneRotationAngle;

    /**
     * Constructs a {@link HurricaneHunter} with the given builder.
     *
     * @param builder the builder used for constructing {@link HurricaneHunter}.
     */
    private HurricaneHunter(Builder builder) {
        this.aircraftId = builder.aircraftId;
        this.missionNumber = builder.missionNumber;
        this.source = builder.source;
        this.missionName = builder.missionName;
        this.basin = builder.basin;
        // The list is wrapped, not copied, so later changes to the caller's list show through
        // here. Bounds and rotation angle below keep the values computed at construction. A null
        // list becomes an empty, immutable list, so the computations below never see null.
        this.points = builder.points != null ? Collections.unmodifiableList(builder.points) : Collections.<Point>emptyList();
        this.vortexReports = builder.vortexReports != null ? Collections.unmodifiableList(builder.vortexReports) : Collections.<VortexReport>emptyList();
        // This must run after points is assigned, because computeBounds reads the final points
        // field.
        this.bounds = computeBounds();
        // This also depends on points being assigned first. With fewer than two points the angle
        // is 0.
        this.airplaneRotationAngle = computeAirplaneRotationAngle();
    }

    /**
     * Computes the bounds of the track.
     *
     * @return the bounds of the track.
     */
    private LatLngBounds computeBounds() {
        // Longitude starts with min at 179.99 and max at -180, so the first point sets both. With
        // no points there is no area to bound, so null is returned.
        if (points.isEmpty()) return null;
        double minLat = 90;
        double minLon = 179.99;
        double maxLat = -90;
        double maxLon = -180;

        // Every point's coordinate must be non-null, or this loop throws a NullPointerException.
        for (Point p : points) {
            minLat = Math.min(minLat, p.coordinate.latitude);
            minLon = Math.min(minLon, p.coordinate.longitude);
            maxLat = Math.max(maxLat, p.coordinate.latitude);
            maxLon = Math.max(maxLon, p.coordinate.longitude);
        }

        return new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
    }

    /**
     * Computes the angle at which the airplane marker for this track should be rotated.
     *
     * @return the rotation angle of the airplane marker in degrees.
     */
    private double computeAirplaneRotationAngle() {
        // A heading needs two positions. With zero or one point the marker is left unrotated.
        if (points.size() < 2) return 0;

        // The heading runs from points[1] to points[0], so the first list entry is treated as the
        // latest position. Reordering the list flips the marker.
        double latDif = points.get(0).coordinate.latitude - points.get(1).coordinate.latitude;
        double lonDif = points.get(0).coordinate.longitude - points.get(1).coordinate.longitude;
        double degreeAdjustment = 0;
        // When latitude doesn't change, atan would divide by zero, so due east or west is handled
        // here. If lonDif > 0 the result is -90 + 180 = 90; otherwise it is -90.
        if (latDif == 0) {
            if (lonDif > 0) degreeAdjustment = 180;
        } else if (latDif < 0) {
            degreeAdjustment = -180;
        }

        // Example: points[0] at (10,21) and points[1] at (9,20) give latDif 1 and lonDif 1, so
        // atan(1) is 45 degrees with no adjustment.
        double base = (latDif == 0) ? -90 : 180 * Math.atan(lonDif / latDif) / Math.PI;
        return base + degreeAdjustment;
    }

    /**
     * Create a new HurricaneHunter Builder.
     *
     * @param aircraftId the id of the aircraft.
     * @return a new HurricaneHunter Builder.
     */
    public static Builder builder(String aircraftId) {
        return new Builder(aircraftId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HurricaneHunter hurricaneHunter = (HurricaneHunter) o;

        // Bounds and angle are derived from points, so comparing them adds no new condition, but
        // they stay consistent with hashCode.
        if (Double.compare(hurricaneHunter.airplaneRotationAngle, airplaneRotationAngle) != 0)
            return false;
        if (bounds != null ? !bounds.equals(hurricaneHunter.bounds) : hurricaneHunter.bounds != null)
            return false;
        if (aircraftId != null ? !aircraftId.equals(hurricaneHunter.aircraftId) : hurricaneHunter.aircraftId != null)
            return false;
        if (missionNumber != null ? !missionNumber.equals(hurricaneHunter.missionNumber) : hurricaneHunter.missionNumber != null)
            return false;
        if (source != null ? !source.equals(hurricaneHunter.source) : hurricaneHunter.source != null)
            return false;
        if (missionName != null ? !missionName.equals(hurricaneHunter.missionName) : hurricaneHunter.missionName != null)
            return false;
        if (basin != null ? !basin.equals(hurricaneHunter.basin) : hurricaneHunter.basin != null)
            return false;
        if (points != null ? !points.equals(hurricaneHunter.points) : hurricaneHunter.points != null)
            return false;
        return vortexReports != null ? vortexReports.equals(hurricaneHunter.vortexReports) : hurricaneHunter.vortexReports == null;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // This uses the same fields as equals, so equal tracks always hash alike.
        result = bounds != null ? bounds.hashCode() : 0;
        temp = Double.doubleToLongBits(airplaneRotationAngle);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (aircraftId != null ? aircraftId.hashCode() : 0);
        result = 31 * result + (missionNumber != null ? missionNumber.hashCode() : 0);
        result = 31 * result + (source != null ? source.hashCode() : 0);
        result = 31 * result + (missionName != null ? missionName.hashCode() : 0);
        result = 31 * result + (basin != null ? basin.hashCode() : 0);
        result = 31 * result + (points != null ? points.hashCode() : 0);
        result = 31 * result + (vortexReports != null ? vortexReports.hashCode() : 0);
        return result;
    }

    /**
     * A point along a Hurricane Hunter track. The point can represent either an airplane position or the base.
     */
    public static final class Point {
        /**
         * If the given point represents a point on the Hurricane Hunter track.
         */
        public static final int BASE = 0;

        /**
         * If the given point represents the aircraft. This would be shown on a map as a plane icon, rotated
         * along the path based on the change in X and Y between the latest airplane position and the point
         * preceding it.
         */
        public static final int AIRPLANE = 1;

        /**
         * The type of hurricane hunter point.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface Type {
        }

        /**
         * The aircraft id corresponding to the point.
         */
        public final String aircraftId;

        /**
         * The time corresponding to the point.
         */
        public final Date time;

        /**
         * The point's weather type.
         */
        public final String weatherType;

        /**
         * The point's comments.
         */
        public final String comments;

        /**
         * The point's temperature.
         */
        public final DataValue temperature;

        /**
         * The point's altitude.
         */
        public final DataValue altitude;

        /**
         * The point's turbulence frequency.
         */
        public final String turbulenceFrequency;

        /**
         * The point's turbulence type.
         */
        public final String turbulenceType;

        /**
         * The point's turbulence location.
         */
        public final String turbulenceLocation;

        /**
         * The point's latest wind report.
         */
        public final String windReport;

        /**
         * The point's wind direction in degrees.
         */
        public final DataValue windDirection;

        /**
         * The point's wind speed.
         */
        public final DataValue windSpeed;

        /**
         * The coordinate of the point.
         */
        public final LatLng coordinate;

        /**
         * The type of point.
         */
        @Type
        public final int type;

        /**
         * Constructs a {@link Point} with the given builder.
         *
         * @param builder the builder used for constructing {@link Point}.
         */
        private Point(Builder builder) {
            this.type = builder.type;
            this.aircraftId = builder.aircraftId;
            this.coordinate = builder.coordinate;
            this.time = builder.time;
            this.weatherType = builder.weatherType;
            this.comments = builder.comments;
            this.temperature = builder.temperature;
            this.altitude = builder.altitude;
            this.turbulenceFrequency = builder.turbulenceFrequency;
            this.turbulenceType = builder.turbulenceType;
            this.turbulenceLocation = builder.turbulenceLocation;
            this.windReport = builder.windReport;
            this.windDirection = builder.windDirection;
            this.windSpeed = builder.windSpeed;
        }

        /**
         * Gets the surface wind direction in cardinal coordinates.
         *
         * @return the surface wind direction. Possible values: N,NNE,NE,ENE,E,ESE,SE,SSE,S,SSW,SW,WSW,W,WNW,NW,NNW.
         */
        public String getWindDirectionDescription() {
            // A null direction counts as 0 and reads "N". The cast truncates, so 33.9 becomes 33,
            // which is "NNE".
            int value = windDirection != null ? (int) windDirection.getSourceValue() : 0;
            // Java's % keeps the sign, so a negative input stays negative and falls into the first
            // "N" check. 370 becomes 10, which is "N"; 200 is "SSW".
            value = value % 360;
            // Sixteen sectors of 22.5 degrees, each centred on its compass point. Values at or
            // above the last bound wrap back to "N".
            if (value < 11.25) return "N";
            if (value < 33.75) return "NNE";
            if (value < 56.25) return "NE";
            if (value < 78.75) return "ENE";
            if (value < 101.25) return "E";
            if (value < 123.75) return "ESE";
            if (value < 146.25) return "SE";
            if (value < 166.75) return "SSE";
            if (value < 191.25) return "S";
            if (value < 213.75) return "SSW";
            if (value < 236.25) return "SW";
            if (value < 258.75) return "WSW";
            if (value < 281.25) return "W";
            if (value < 303.75) return "WNW";
            if (value < 326.25) return "NW";
            if (value < 348.74) return "NNW";
            return "N";
        }

        /**
         * Create a new Point Builder.
         *
         * @param type the type of point we wish to build.
         * @param aircraftId the aircraft id corresponding to the point.
         * @param coordinate the coordinates of the point.
         * @return a new Point Builder.
         */
        public static Builder builder(@Type int type, String aircraftId, LatLng coordinate) {
            return new Builder(type, aircraftId, coordinate);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Point point = (Point) o;

            if (type != point.type) return false;
            if (aircraftId != null ? !aircraftId.equals(point.aircraftId) : point.aircraftId != null)
                return false;
            if (weatherType != null ? !weatherType.equals(point.weatherType) : point.weatherType != null)
                return false;
            if (comments != null ? !comments.equals(point.comments) : point.comments != null)
                return false;
            if (temperature != null ? !temperature.equals(point.temperature) : point.temperature != null)
                return false;
            if (altitude != null ? !altitude.equals(point.altitude) : point.altitude != null)
                return false;
            if (turbulenceFrequency != null ? !turbulenceFrequency.equals(point.turbulenceFrequency) : point.turbulenceFrequency != null)
                return false;
            if (turbulenceType != null ? !turbulenceType.equals(point.turbulenceType) : point.turbulenceType != null)
                return false;
            if (turbulenceLocation != null ? !turbulenceLocation.equals(point.turbulenceLocation) : point.turbulenceLocation != null)
                return false;
            if (windReport != null ? !windReport.equals(point.windReport) : point.windReport != null)
                return false;
            if (windDirection != null ? !windDirection.equals(point.windDirection) : point.windDirection != null)
                return false;
            if (windSpeed != null ? !windSpeed.equals(point.windSpeed) : point.windSpeed != null)
                return false;
            if (time != null ? !time.equals(point.time) : point.time != null) return false;
            return coordinate != null ? coordinate.equals(point.coordinate) : point.coordinate == null;

        }

        @Override
        public int hashCode() {
            // Starts from type so that points differing only in kind hash apart. This covers
            // exactly the fields compared in equals.
            int result = type;
            result = 31 * result + (aircraftId != null ? aircraftId.hashCode() : 0);
            result = 31 * result + (weatherType != null ? weatherType.hashCode() : 0);
            result = 31 * result + (comments != null ? comments.hashCode() : 0);
            result = 31 * result + (temperature != null ? temperature.hashCode() : 0);
            result = 31 * result + (altitude != null ? altitude.hashCode() : 0);
            result = 31 * result + (turbulenceFrequency != null ? turbulenceFrequency.hashCode() : 0);
            result = 31 * result + (turbulenceType != null ? turbulenceType.hashCode() : 0);
            result = 31 * result + (turbulenceLocation != null ? turbulenceLocation.hashCode() : 0);
            result = 31 * result + (windReport != null ? windReport.hashCode() : 0);
            result = 31 * result + (windDirection != null ? windDirection.hashCode() : 0);
            result = 31 * result + (windSpeed != null ? windSpeed.hashCode() : 0);
            result = 31 * result + (time != null ? time.hashCode() : 0);
            result = 31 * result + (coordinate != null ? coordinate.hashCode() : 0);
            return result;
        }

        /**
         * A hurricane hunter Point builder.
         */
        public static final class Builder {
            /**
             * The type of point we are building.
             */
            @Type
            private final int type;

            /**
             * The aircraft id corresponding to the point.
             */
            private final String aircraftId;

            /**
             * The weather type corresponding to the point.
             */
            private String weatherType;

            /**
             * The comments corresponding to the point.
             */
            private String comments;

            /**
             * The temperature corresponding to the point.
             */
            private DataValue temperature;

            /**
             * The altitude corresponding to the point.
             */
            private DataValue altitude;

            /**
             * The turbulence frequency corresponding to the point.
             */
            private String turbulenceFrequency;

            /**
             * The turbulence type corresponding to the point.
             */
            private String turbulenceType;

            /**
             * The turbulence location corresponding to the point.
             */
            private String turbulenceLocation;

            /**
             * The wind report corresponding to the point.
             */
            private String windReport;

            /**
             * The wind direction corresponding to the point.
             */
            private DataValue windDirection;

            /**
             * The wind speed corresponding to the point.
             */
            private DataValue windSpeed;

            /**
             * The time corresponding to the point.
             */
            private Date time;

            /**
             * The coordinate corresponding to the point.
             */
            private final LatLng coordinate;

            /**
             * Create a new {@link Point} Builder.
             *
             * @param type the type of point we are building. Valid types defined in {@link Point}.
             * @param aircraftId the aircraft id corresponding to the point.
             * @param coordinate the coordinates corresponding to the point.
             */
            public Builder(@Type int type, String aircraftId, LatLng coordinate) {
                this.type = type;
                this.aircraftId = aircraftId;
                this.coordinate = coordinate;
            }

            /**
             * Sets the time corresponding to the {@link Point}.
             *
             * @param time the time corresponding to the {@link Point}.
             * @return the builder.
             */
            public Builder time(Date time) {
                this.time = time;
                return this;
            }


            /**
             * Sets the weather type corresponding to the {@link Point}.
             *
             * @param weatherType the weather type corresponding to the {@link Point}.
             * @return the builder.
             */
            public Builder weatherType(String weatherType) {
                this.weatherType = weatherType;
                return this;
            }

            /**
             * Sets the comments corresponding to the {@link Point}.
             *
             * @param comments the comments corresponding to the {@link Point}.
             * @return the builder.
             */
            public Builder comments(String comments) {
                this.comments = comments;
                return this;
            }

            /**
             * Sets the temperature corresponding to the {@link Point}.
             *
             * @param temperature the temperature corresponding to the {@link Point}.
             * @return the builder.
             */
            public Builder temperature(DataValue temperature) {
                this.temperature = temperature;
                return this;
            }

            /**
             * Sets the altitude corresponding to the {@link Point}.
             *
             * @param altitude the altitude corresponding to the {@link Point}.
             * @return the builder.
             */
            public Builder altitude(DataValue altitude) {
                this.altitude = altitude;
                return this;
            }
            
            
            /**
             * Sets the turbulenceFrequency corresponding to the {@link Point}.
             *
             * @param turbulenceFrequency the turbulence frequency corresponding to the {@link Point}.
             * @return the builder.
             */
            public Builder turbulenceFrequency(String turbulenceFrequency) {
                this.turbulenceFrequency = turbulenceFrequency;
                return this;
            }

            /**
             * Sets the turbulenceType corresponding to the {@link Point}.
             *
             * @param turbulenceType the turbulence type corresponding to the {@link Point}.
             * @return the builder.
             */
            public Builder turbulenceType(String turbulenceType) {
                this.turbulenceType = turbulenceType;
                return this;
            }

            /**
             * Sets the turbulence location corresponding to the {@link Point}.
             *
             * @param turbulenceLocation the turbulence location corresponding to the {@link Point}.
             * @return the builder.
             */
            public Builder turbulenceLocation(String turbulenceLocation) {
                this.turbulenceLocation = turbulenceLocation;
                return this;
            }

            /**
             * Sets the wind report corresponding to the {@link Point}.
             *
             * @param windReport the wind report type corresponding to the {@link Point}.
             * @return the builder.
             */
            public Builder windReport(String windReport) {
                this.windReport = windReport;
                return this;
            }


            /**
             * Sets the wind direction corresponding to the {@link Point}.
             *
             * @param windDirection the wind direction corresponding to the {@link Point}.
             * @return the builder.
             */
            public Builder windDirection(DataValue windDirection) {
                this.windDirection = windDirection;
                return this;
            }

            /**
             * Sets the wind speed corresponding to the {@link Point}.
             *
             * @param windSpeed the wind speed corresponding to the {@link Point}.
             * @return the builder.
             */
            public Builder windSpeed(DataValue windSpeed) {
                this.windSpeed = windSpeed;
                return this;
            }
            
            /**
             * Creates the {@link Point}.
             *
             * @return the created {@link Point}.
             */
            public Point build() {
                // Nothing is checked here. The type, aircraft id and coordinate are taken as
                // given, and a null coordinate will fail later in HurricaneHunter's bounds and
                // angle code.
                return new Point(this);
            }
        }
    }

    /**
     * Represents a vortex report.
     */
    @Deprecated
    public static final class VortexReport {
        /**
         * The time of the vortex report.
         */
        public final Date time;

        /**
         * The coordinate of the vortex.
         */
        public final LatLng coordinate;

        /**
         * The Max T on the report.
         */
        public final DataValue temperatureMax;

        /**
         * The Dewpoint on the report.
         */
        public final DataValue dewPoint;

        /**
         * The Pressure on the report.
         */
        public final DataValue pressure;

        /**
         * The SFC wind speed reported.
         */
        public final DataValue windSurfaceSpeed;

        /**
         * The Max Wind speed reported.
         */
        public final DataValue windMaxSpeed;

        /**
         * The remarks in the report.
         */
        public final String remarks;

        /**
         * Constructs a {@link VortexReport} with the given builder.
         *
         * @param builder the builder used for constructing {@link VortexReport}.
         */
        private VortexReport(Builder builder) {
            this.coordinate = builder.coordinate;
            this.time = builder.time;
            this.temperatureMax = builder.temperatureMax;
            this.dewPoint = builder.dewPoint;
            this.pressure = builder.pressure;
            this.remarks = builder.remarks;
            this.windMaxSpeed = builder.windMaxSpeed;
            this.windSurfaceSpeed = builder.windSurfaceSpeed;
        }

        /**
         * Create a new Vortex Report Builder.
         *
         * @param coordinate the coordinates of the vortex report.
         * @return a new Vortex Report Builder.
         */
        public static Builder builder(LatLng coordinate) {
            return new Builder(coordinate);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            VortexReport that = (VortexReport) o;

            if (coordinate != null ? !coordinate.equals(that.coordinate) : that.coordinate != null)
                return false;
            if (time != null ? !time.equals(that.time) : that.time != null) return false;
            if (temperatureMax != null ? !temperatureMax.equals(that.temperatureMax) : that.temperatureMax != null)
                return false;
            if (dewPoint != null ? !dewPoint.equals(that.dewPoint) : that.dewPoint != null)
                return false;
            if (pressure != null ? !pressure.equals(that.pressure) : that.pressure != null)
                return false;
            if (remarks != null ? !remarks.equals(that.remarks) : that.remarks != null)
                return false;
            if (windMaxSpeed != null ? !windMaxSpeed.equals(that.windMaxSpeed) : that.windMaxSpeed != null)
                return false;
            return windSurfaceSpeed != null ? windSurfaceSpeed.equals(that.windSurfaceSpeed) : that.windSurfaceSpeed == null;

        }

        @Override
        public int hashCode() {
            int result = coordinate != null ? coordinate.hashCode() : 0;
            result = 31 * result + (time != null ? time.hashCode() : 0);
            result = 31 * result + (temperatureMax != null ? temperatureMax.hashCode() : 0);
            result = 31 * result + (dewPoint != null ? dewPoint.hashCode() : 0);
            result = 31 * result + (pressure != null ? pressure.hashCode() : 0);
            result = 31 * result + (remarks != null ? remarks.hashCode() : 0);
            result = 31 * result + (windMaxSpeed != null ? windMaxSpeed.hashCode() : 0);
            result = 31 * result + (windSurfaceSpeed != null ? windSurfaceSpeed.hashCode() : 0);
            return result;
        }

        /**
         * A VortexReport Builder.
         */
        public static final class Builder {
            /**
             * The time of the vortex report.
             */
            private Date time;

            /**
             * The coordinate of the vortex.
             */
            private final LatLng coordinate;

            /**
             * The Max T on the report.
             */
            private DataValue temperatureMax;

            /**
             * The Dewpoint on the report.
             */
            private DataValue dewPoint;

            /**
             * The Pressure on the report.
             */
            private DataValue pressure;

            /**
             * The SFC wind speed reported.
             */
            private DataValue windSurfaceSpeed;

            /**
             * The Max Wind speed reported.
             */
            private DataValue windMaxSpeed;

            /**
             * The remarks in the report.
             */
            private String remarks;

            /**
             * Create a new {@link VortexReport} Builder.
             *
             * @param coordinate the coordinates of the vortex report.
             */
            public Builder(LatLng coordinate) {
                this.coordinate = coordinate;
            }

            /**
             * Sets the time corresponding to the {@link VortexReport}.
             *
             * @param time the time of the vortex report.
             */
            public Builder time(Date time) {
                this.time = time;
                return this;
            }

            /**
             * Sets the temperature max of the {@link VortexReport}.
             *
             * @param temperatureMax the max T on the report.
             */
            public Builder temperatureMax(DataValue temperatureMax) {
                this.temperatureMax = temperatureMax;
                return this;
            }

            /**
             * Sets the Dew point of the {@link VortexReport}.
             *
             * @param dewPoint the Dewpoint on the report.
             */
            public Builder dewPoint(DataValue dewPoint) {
                this.dewPoint = dewPoint;
                return this;
            }

            /**
             * Sets the Pressure of the {@link VortexReport}.
             *
             * @param pressure the Pressure on the report.
             */
            public Builder pressure(DataValue pressure) {
                this.pressure = pressure;
                return this;
            }

            /**
             * Sets the remarks on the {@link VortexReport}.
             *
             * @param remarks the remarks in the report.
             */
            public Builder remarks(String remarks) {
                this.remarks = remarks;
                return this;
            }

            /**
             * Sets the max wind speed of the {@link VortexReport}.
             *
             * @param windMaxSpeed the Max Wind speed reported.
             */
            public Builder windMaxSpeed(DataValue windMaxSpeed) {
                this.windMaxSpeed = windMaxSpeed;
                return this;
            }

            /**
             * Sets the SFC wind speed of the {@link VortexReport}.
             *
             * @param windSurfaceSpeed the SFC wind speed reported.
             */
            public Builder windSurfaceSpeed(DataValue windSurfaceSpeed) {
                this.windSurfaceSpeed = windSurfaceSpeed;
                return this;
            }

            /**
             * Creates the {@link VortexReport}.
             *
             * @return the created {@link VortexReport}.
             */
            public VortexReport build() {
                return new VortexReport(this);
            }
        }
    }

    /**
     * Builds {@link HurricaneHunter}
     */
    public static final class Builder {
        /**
         * The track's aircraft id.
         */
        private final String aircraftId;

        /**
         * The track's mission number
         */
        private String missionNumber;

        /**
         * The source of the track.
         */
        private String source;

        /**
         * The track's mission name.
         */
        private String missionName;

        /**
         * The basin the track is in.
         */
        private String basin;

        /**
         * The track's points.
         */
        private List<Point> points;

        /**
         * The points containing the vortex measurements.
         */
        private List<VortexReport> vortexReports;

        /**
         * Create a new {@link HurricaneHunter} Builder.
         *
         * @param aircraftId the id of the aircraft that the track is built from.
         */
        public Builder(String aircraftId) {
            this.aircraftId = aircraftId;
        }


        /**
         * Sets the mission number of the {@link HurricaneHunter}.
         *
         * @param missionNumber the mission number of the track.
         * @return the builder.
         */
        public Builder missionNumber(String missionNumber) {
            this.missionNumber = missionNumber;
            return this;
        }

        /**
         * Sets the source of the {@link HurricaneHunter}.
         *
         * @param source the source of the track.
         * @return the builder.
         */
        public Builder source(String source) {
            this.source = source;
            return this;
        }


        /**
         * Sets the mission name of the {@link HurricaneHunter}.
         *
         * @param missionName the mission name of the track.
         * @return the builder.
         */
        public Builder missionName(String missionName) {
            this.missionName = missionName;
            return this;
        }

        /**
         * Sets the basin of the {@link HurricaneHunter}.
         *
         * @param basin the basin of the track.
         * @return the builder.
         */
        public Builder basin(String basin) {
            this.basin = basin;
            return this;
        }

        /**
         * Sets the points of the {@link HurricaneHunter}.
         *
         * @param points the points along the track.
         * @return the builder.
         */
        public Builder hunterPoints(List<Point> points) {
            this.points = points;
            return this;
        }

        /**
         * Sets the vortex reports of the {@link HurricaneHunter}.
         *
         * @param vortexReports the vortex reports of the track.
         * @return the builder.
         */
        public Builder vortexReports(List<VortexReport> vortexReports) {
            this.vortexReports = vortexReports;
            return this;
        }

        /**
         * Creates the {@link HurricaneHunter}.
         *
         * @return the created {@link HurricaneHunter}.
         */
        public HurricaneHunter build() {
            // All derived values are computed in this call. Changes made to the builder afterwards
            // do not affect the built track, except through the shared points list.
            return new HurricaneHunter(this);
        }
    }
}
