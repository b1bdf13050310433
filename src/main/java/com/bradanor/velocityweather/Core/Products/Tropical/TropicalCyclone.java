/*
 * Models one tropical cyclone as immutable values: a History track and a forecast Cone, each
 * holding a list of Point records. Each nested type is made through its own Builder, which
 * collects values in any order; build() hands the builder to a private constructor that copies the
 * fields across. Lists that were never set become empty lists. The outer constructor then derives
 * a bounding box from every cone and history point. Every type compares and hashes by value, field
 * by field, so two separately built objects with the same data are equal.
 */
package com.bradanor.velocityweather.Core.Products.Tropical;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bradanor.velocityweather.Core.DataValue;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class TropicalCyclone {
    //region Subclasses (nested)

    public static final class History {
        public final String name;
        /**
         * Never null after construction: either an unmodifiable view of the builder's list or an
         * empty list.
         */
        public final List<Point> tropicalPoints;

        private History(Builder builder) {
            name = builder.name;
            // Collections.unmodifiableList wraps the given list rather than copying it, so later
            // changes to the list passed to the builder still show through. An unset list and an
            // empty list give equal Histories, because an empty list equals any other empty list.
            tropicalPoints = builder.tropicalPoints != null ?
                    Collections.unmodifiableList(builder.tropicalPoints) : Collections.<Point>emptyList();
        }

        @NonNull
        public static Builder builder(@NonNull String name) {
            return new Builder(name);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            History history = (History) o;

            if (name != null ? !name.equals(history.name) : history.name != null) {
                return false;
            }

            // List equality compares elements pairwise in order, so the same points in another
            // order make the histories unequal.
            return tropicalPoints != null ? tropicalPoints.equals(history.tropicalPoints) : history.tropicalPoints == null;
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, so equal Histories always hash
            // alike.
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + (tropicalPoints != null ? tropicalPoints.hashCode() : 0);
            return result;
        }

        public static final class Builder {
            private final String name;
            private List<Point> tropicalPoints;

            private Builder(@NonNull String name) {
                this.name = name;
            }

            @NonNull
            public Builder tropicalPoints(@NonNull List<Point> points) {
                // Stores the caller's list by reference; History only wraps it when build() runs.
                tropicalPoints = points;
                return this;
            }

            @NonNull
            public History build() {
                return new History(this);
            }
        }
    }

    /**
     * Forecast track of the storm: positions along the path, the outline polygon of the cone, and
     * its motion and pressure readings.
     */
    public static final class Cone {
        public final String name;
        public final List<Point> tropicalPoints;
        /**
         * Vertices of the cone outline, as opposed to tropicalPoints, which are positions with
         * their own data.
         */
        public final List<LatLng> polygonPoints;
        public final String source;
        public final String type;
        /**
         * The three readings stay null when their builder setter is never called.
         */
        public final DataValue speed;
        public final DataValue direction;
        public final DataValue pressure;

        private Cone(Builder builder) {
            this.name = builder.name;
            this.source = builder.source;
            this.type = builder.type;
            this.speed = builder.speed;
            this.direction = builder.direction;
            this.pressure = builder.pressure;

            tropicalPoints = builder.tropicalPoints != null ?
                    Collections.unmodifiableList(builder.tropicalPoints) : Collections.<Point>emptyList();
            polygonPoints = builder.polygonPoints != null ?
                    Collections.unmodifiableList(builder.polygonPoints) : Collections.<LatLng>emptyList();
        }

        @NonNull
        public String getWindDirectionDescription() {
            // A missing direction counts as 0 and so gives "N". The int cast truncates, so 45.9
            // becomes 45 and gives "NE".
            int value = (int) (direction != null ? direction.getSourceValue() : 0.0);
            // Folds full turns away, so 370 becomes 10 and gives "N".
            value = value % 360;

            // Each band spans 22.5 degrees centred on one of the 16 compass headings. For example,
            // 200 fails the test against 191.25, passes the test against 213.75, and gives "SSW".
            // An int of 349 or more reaches the final branch and gives "N" again, while 348 still
            // gives "NNW".
            if (value < 11.25)
                return "N";
            else if (value < 33.75)
                return "NNE";
            else if (value < 56.25)
                return "NE";
            else if (value < 78.75)
                return "ENE";
            else if (value < 101.25)
                return "E";
            else if (value < 123.75)
                return "ESE";
            else if (value < 146.25)
                return "SE";
            else if (value < 168.75)
                return "SSE";
            else if (value < 191.25)
                return "S";
            else if (value < 213.75)
                return "SSW";
            else if (value < 236.25)
                return "SW";
            else if (value < 258.75)
                return "WSW";
            else if (value < 281.25)
                return "W";
            else if (value < 303.75)
                return "WNW";
            else if (value < 326.25)
                return "NW";
            else if (value < 348.74)
                return "NNW";
            else
                return "N";

        }

        /**
         * Only the name is required; every other field may be left unset.
         */
        public static Builder builder(String name) {
            return new Builder(name);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Cone cone = (Cone) o;

            // Compares all eight fields in the same order that hashCode mixes them.
            if (name != null ? !name.equals(cone.name) : cone.name != null) {
                return false;
            }

            if (tropicalPoints != null ? !tropicalPoints.equals(cone.tropicalPoints)
                    : cone.tropicalPoints != null) {
                return false;
            }

            if (polygonPoints != null ? !polygonPoints.equals(cone.polygonPoints)
                    : cone.polygonPoints != null) {
                return false;
            }

            if(source != null ? !source.equals(cone.source) : cone.source != null) {
                return false;
            }
            if(type != null ? !type.equals(cone.type) : cone.type != null) {
                return false;
            }
            if(speed != null ? !speed.equals(cone.speed) : cone.speed != null) {
                return false;
            }
            if(direction != null ? !direction.equals(cone.direction) : cone.direction != null) {
                return false;
            }
            return pressure != null ? pressure.equals(cone.pressure) : cone.pressure == null;
        }

        @Override
        public int hashCode() {
            // Mixes the eight fields with the usual multiplier of 31, so the fields stay
            // consistent with equals.
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + (tropicalPoints != null ? tropicalPoints.hashCode() : 0);
            result = 31 * result + (polygonPoints != null ? polygonPoints.hashCode() : 0);
            result = 31 * result + (source != null? source.hashCode() : 0);
            result = 31 * result + (type != null ? type.hashCode() : 0);
            result = 31 * result + (speed != null ? speed.hashCode() : 0);
            result = 31 * result + (direction != null ? direction.hashCode() : 0);
            result = 31 * result + (pressure != null ? pressure.hashCode() : 0);
            return result;
        }

        /**
         * Holds values until build(). Readings that are not set remain null, and lists that are
         * not set become empty in the Cone.
         */
        public static final class Builder {
            private final String name;
            private List<Point> tropicalPoints;
            private List<LatLng> polygonPoints;
            private String source;
            private String type;
            private DataValue speed;
            private DataValue direction;
            private DataValue pressure;

            private Builder(@NonNull String name) {
                this.name = name;
            }

            @NonNull
            public Builder tropicalPoints(@NonNull List<Point> points) {
                tropicalPoints = points;
                return this;
            }

            @NonNull
            public Builder polygonPoints(@NonNull List<LatLng> points) {
                polygonPoints = points;
                return this;
            }

            @NonNull
            public Builder source(@NonNull String source) {
                this.source = source;
                return this;
            }

            @NonNull
            public Builder type(@NonNull String type) {
                this.type = type;
                return this;
            }

            @NonNull
            public Builder speed(@NonNull DataValue speed) {
                this.speed = speed;
                return this;
            }

            @NonNull
            public Builder direction(@NonNull DataValue direction) {
                this.direction = direction;
                return this;
            }

            @NonNull
            public Builder pressure(@NonNull DataValue pressure) {
                this.pressure = pressure;
                return this;
            }

            @NonNull
            public Cone build() {
                return new Cone(this);
            }
        }
    }

    /**
     * One position on the storm's track, with its time, classification, winds, cone radius and end
     * points.
     */
    public static final class Point {
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({HISTORY, BASECONE, FANCONE})
        public @interface Type {
        }

        public static final int HISTORY = 0;
        public static final int BASECONE = 1;
        public static final int FANCONE = 2;
        /**
         * One of HISTORY, BASECONE or FANCONE. It is compared as a plain int in equals and
         * hashCode.
         */
        public final int type;
        public final LatLng coordinate;
        public final String name;
        public final Date time;
        public final String classificationText;
        public final String classificationValue;
        public final DataValue windGust;
        public final DataValue windMaxSustained;
        public final DataValue coneRadius;
        /**
         * Never null after construction; an unset list becomes an empty list.
         */
        public final List<LatLng> endPoints;

        private Point(Builder builder) {
            name = builder.name;
            coordinate = builder.coordinate;
            type = builder.type;
            time = builder.time;
            classificationText = builder.classificationText;
            classificationValue = builder.classificationValue;
            windGust = builder.windGust;
            windMaxSustained = builder.windMaxSustained;
            coneRadius = builder.coneRadius;
            endPoints = builder.endPoints != null ?
                    Collections.unmodifiableList(builder.endPoints) : Collections.<LatLng>emptyList();
        }

        /**
         * Type and coordinate are required at creation. TropicalCyclone.computeBounds reads
         * coordinate.latitude for every cone and history point, so such points need a non-null
         * coordinate.
         */
        public static Builder builder(@Type int type, LatLng coordinate) {
            return new Builder(type, coordinate);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Point point = (Point) o;

            // Compares the primitive type first, which is the cheapest check.
            if (type != point.type) {
                return false;
            }
            if (name != null ? !name.equals(point.name) : point.name != null) {
                return false;
            }
            if (coordinate != null ? !coordinate.equals(point.coordinate) : point.coordinate != null) {
                return false;
            }
            if (time != null ? !time.equals(point.time) : point.time != null) {
                return false;
            }
            if (classificationText != null ? !classificationText.equals(point.classificationText)
                    : point.classificationText != null) {
                return false;
            }
            if (classificationValue != null ? !classificationValue.equals(point.classificationValue)
                    : point.classificationValue != null) {
                return false;
            }
            if (windGust != null ? !windGust.equals(point.windGust) : point.windGust != null) {
                return false;
            }
            if (windMaxSustained != null ? !windMaxSustained.equals(point.windMaxSustained) : point
                    .windMaxSustained != null) {
                return false;
            }
            if (coneRadius != null ? !coneRadius.equals(point.coneRadius) : point.coneRadius != null) {
                return false;
            }
            return endPoints != null ? endPoints.equals(point.endPoints) : point.endPoints == null;
        }

        @Override
        public int hashCode() {
            int result = name != null ? name.hashCode() : 0;
            // The int type is added directly, with no null check.
            result = 31 * result + type;
            result = 31 * result + (coordinate != null ? coordinate.hashCode() : 0);
            result = 31 * result + (time != null ? time.hashCode() : 0);
            result = 31 * result + (classificationText != null ? classificationText.hashCode() : 0);
            result = 31 * result + (classificationValue != null ? classificationValue.hashCode() : 0);
            result = 31 * result + (windGust != null ? windGust.hashCode() : 0);
            result = 31 * result + (windMaxSustained != null ? windMaxSustained.hashCode() : 0);
            result = 31 * result + (coneRadius != null ? coneRadius.hashCode() : 0);
            result = 31 * result + (endPoints != null ? endPoints.hashCode() : 0);
            return result;
        }

        /**
         * Suppresses lint warnings about builder members that are not referenced.
         */
        @SuppressWarnings("UnusedDeclaration")
        public static final class Builder {
            private final LatLng coordinate;
            private final int type;

            private String name;
            private Date time;
            private String classificationText;
            private String classificationValue;
            private DataValue windGust;
            private DataValue windMaxSustained;
            private DataValue coneRadius;
            private List<LatLng> endPoints;

            public Builder(int type, LatLng coordinate) {
                this.type = type;
                this.coordinate = coordinate;
            }

            @NonNull
            public Builder name(@NonNull String name) {
                this.name = name;
                return this;
            }

            @NonNull
            public Builder time(@NonNull Date time) {
                this.time = time;
                return this;
            }

            @NonNull
            public Builder classificationText(@NonNull String classificationText) {
                this.classificationText = classificationText;
                return this;
            }

            @NonNull
            public Builder classificationValue(@NonNull String classificationValue) {
                this.classificationValue = classificationValue;
                return this;
            }

            @NonNull
            public Builder windGust(@NonNull DataValue windGust) {
                this.windGust = windGust;
                return this;
            }

            @NonNull
            public Builder windMaxSustained(@NonNull DataValue maxSustained) {
                // Stored as windMaxSustained, which is the field equals and hashCode read.
                windMaxSustained = maxSustained;
                return this;
            }

            @NonNull
            public Builder coneRadius(@NonNull DataValue coneRadius) {
                this.coneRadius = coneRadius;
                return this;
            }

            @NonNull
            public Builder endPoints(@NonNull List<LatLng> endPoints) {
                this.endPoints = endPoints;
                return this;
            }

            @NonNull
            public Point build() {
                return new Point(this);
            }
        }
    }

    //endregion

    public final String name;
    /**
     * Either of history and cone may be null; bounds then comes only from the other one.
     */
    public final History history;
    public final Cone cone;
    /**
     * Null when neither cone nor history holds any points.
     */
    public final LatLngBounds bounds;

    public TropicalCyclone(@NonNull String name, @Nullable History history,
                           @Nullable Cone cone) {
        this.name = name;
        this.history = history;
        this.cone = cone;

        // Must run after history and cone are assigned, because computeBounds reads both fields.
        bounds = computeBounds();
    }

    @Nullable
    private LatLngBounds computeBounds() {
        // Collects cone points first, then history points; the order does not change the resulting
        // box.
        List<Point> points = new ArrayList<>();
        if (cone != null) {
            points.addAll(cone.tropicalPoints);
        }
        if (history != null) {
            points.addAll(history.tropicalPoints);
        }
        if (points.isEmpty()) {
            return null;
        }

        // Each bound starts at the opposite extreme, so the first point replaces all four values.
        // With no points there is no box, so null is returned above.
        double minLat = 90;
        double maxLat = -90;
        double minLon = 179.99;
        double maxLon = -180;

        // Example: the points (10, -60) and (25, -75) give minLat 10, minLon -75, maxLat 25 and
        // maxLon -60.
        for (Point point : points) {
            minLat = Math.min(minLat, point.coordinate.latitude);
            minLon = Math.min(minLon, point.coordinate.longitude);

            maxLat = Math.max(maxLat, point.coordinate.latitude);
            maxLon = Math.max(maxLon, point.coordinate.longitude);
        }

        // LatLngBounds takes the southwest corner first and the northeast corner second; the
        // example above gives (10,-75) and (25,-60).
        return new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TropicalCyclone that = (TropicalCyclone) o;

        // Bounds are derived from the points, yet they are still compared and hashed like the
        // other fields.
        if (bounds != null ? !bounds.equals(that.bounds) : that.bounds != null) {
            return false;
        }
        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }
        if (history != null ? !history.equals(that.history) : that.history != null) {
            return false;
        }
        return cone != null ? cone.equals(that.cone) : that.cone == null;
    }

    @Override
    public int hashCode() {
        // Mixes the same four fields as equals, starting from bounds.
        int result = bounds != null ? bounds.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (history != null ? history.hashCode() : 0);
        result = 31 * result + (cone != null ? cone.hashCode() : 0);
        return result;
    }
}
