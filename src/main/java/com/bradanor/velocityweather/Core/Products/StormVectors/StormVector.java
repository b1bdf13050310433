/*
 * Models one tracked storm cell: its position, motion and radar measures, plus map geometry
 * derived from the motion when it is built. The builder fixes position, speed and heading at
 * creation and collects the other measures; the private constructor copies them, then, only when
 * speed is positive and a heading is present, projects a track line, a 60-degree cone outline and
 * an arrow from the position using great-circle math, and finally computes a bounding box around
 * those points. A stationary cell gets null points, empty lists and a box that is just its
 * position. Equality and hash cover every input and derived field.
 */
package com.bradanor.velocityweather.Core.Products.StormVectors;

import android.support.annotation.NonNull;
import android.support.annotation.StringDef;

import com.bradanor.velocityweather.Core.DataValue;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static java.lang.Math.IEEEremainder;
import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

public final class StormVector {
    /**
     * NWSHAIL and HAIL hold the same text, so a type string of Hail matches both constants.
     */
    public static final String NWSHAIL = "Hail";
    public static final String HAIL = "Hail";
    public static final String SEVEREHAIL = "Severe Hail";
    public static final String EXTREMEHAIL = "Extreme Hail";
    public static final String TORNADOLOW = "Tornado Low";
    public static final String TORNADOHIGH = "Tornado High";
    public static final String HIGHWINDS = "High winds";
    public static final String TVS = "TVS";
    public static final String MESO = "MESO";
    public static final String STORM = "Storm";

    /**
     * Storm position and, when moving, the origin of all derived geometry.
     */
    public final  LatLng    coordinate;
    public final  String    identifier;
    public final  DataValue speed;
    public final  DataValue heading;
    public final  DataValue maxReflectivity;
    public final  DataValue height;
    public final  DataValue vil;
    public final  DataValue top;
    /**
     * Plain double that stays 0.0 when the builder's setter is never called; equals compares it
     * with Double.compare.
     */
    public final  double    bti;
    public final  DataValue hail;
    public final  DataValue severeHail;
    public final  DataValue hailSize;
    public final  DataValue shearRate;
    public final  String    type;
    /**
     * Always set, unlike the point fields below.
     */
    public final  LatLngBounds bounds;

    /**
     * These four points are null when the storm is not moving; when it is, fromPoint is the same
     * object as coordinate.
     */
    public final  LatLng       fromPoint;
    public final  LatLng       toPoint;
    public final  LatLng       leftConePoint;
    public final  LatLng       rightConePoint;
    /**
     * Unmodifiable; nine points when moving, otherwise an empty list, never null.
     */
    public final  List<LatLng> polygonPoints;
    /**
     * Unmodifiable; five points when moving, otherwise empty, never null.
     */
    public final  List<LatLng> arrowPoints;

    /**
     * Copies the inputs first, since the geometry below reads speed, heading and coordinate from
     * this object's fields.
     */
    private StormVector(Builder builder) {
        coordinate = builder.coordinate;
        identifier = builder.identifier;
        speed = builder.speed;
        heading = builder.heading;
        maxReflectivity = builder.maxReflectivity;
        height = builder.height;
        vil = builder.vil;
        top = builder.top;
        bti = builder.bti;
        hail = builder.hail;
        severeHail = builder.severeHail;
        hailSize = builder.hailSize;
        shearRate = builder.shearRate;
        type = builder.type;

        // Motion needs a positive speed and a heading; zero, negative or missing speed or a null
        // heading leaves the cell stationary. Distance is speed times 3600 over 1000, passed on as
        // kilometres, e.g. a source value of 10 gives 36.0. The bearing used is heading minus 180,
        // so a heading of 270 projects the track toward bearing 90.
        if (speed != null && speed.getSourceValue() > 0 && heading != null) {
            fromPoint = coordinate;

            //Calculate the end point of our vector line.
            toPoint = destinationPoint(
                    fromPoint,
                    speed.getSourceValue() * 3600 / 1000.0,
                    heading.getSourceValue() - 180);

            //Calculate the left and right cone points
            leftConePoint = destinationPoint(
                    fromPoint,
                    speed.getSourceValue() * 3600 / 1000.0,
                    (heading.getSourceValue() - 180) - 30);
            // Cone edges sit 30 degrees either side of the track at the same distance; toPoint and
            // both cone points must be assigned before the polygon call below, because
            // buildPolygonPoints reads those fields rather than its arguments.
            rightConePoint = destinationPoint(
                    fromPoint,
                    speed.getSourceValue() * 3600 / 1000.0,
                    (heading.getSourceValue() - 180) + 30);
            //Cone outline from left to right.
            polygonPoints = Collections.unmodifiableList(buildPolygonPoints(
                    fromPoint,
                    speed.getSourceValue() * 3600 / 1000.0,
                    heading.getSourceValue() - 180));

            // The arrow gets the raw heading, not heading minus 180, because its barbs are drawn
            // back from the tip toward the origin side.
            arrowPoints = Collections.unmodifiableList(buildArrowPoints(
                    fromPoint,
                    toPoint,
                    speed.getSourceValue() * 3600 / 1000.0,
                    heading.getSourceValue()));
        } else {
            // Callers must null-check these points but can iterate the lists directly.
            fromPoint = null;
            toPoint = null;
            leftConePoint = null;
            rightConePoint = null;
            polygonPoints = Collections.emptyList();
            arrowPoints = Collections.emptyList();
        }

        // Must run last, because computeBounds reads the derived points set above.
        bounds = computeBounds();
    }

    /**
     * Turns the heading plus 180 into one of 16 compass labels, each covering 22.5 degrees centred
     * on its direction.
     */
    @NonNull
    public String getWindDirectionDescription() {
        if (heading != null) {
            // The int cast drops the fraction before the modulo: heading 92.7 gives 272.7, then
            // 272, which lands below 281.25 and returns W.
            double heading = (int) (this.heading.getSourceValue() + 180) % 360;
            if (heading < 11.25) {
                return "N";
            } else if (heading < 33.75) {
                return "NNE";
            } else if (heading < 56.25) {
                return "NE";
            } else if (heading < 78.75) {
                return "ENE";
            } else if (heading < 101.25) {
                return "E";
            } else if (heading < 123.75) {
                return "ESE";
            } else if (heading < 146.25) {
                return "SE";
            } else if (heading < 168.75) {
                return "SSE";
            } else if (heading < 191.25) {
                return "S";
            } else if (heading < 213.75) {
                return "SSW";
            } else if (heading < 236.25) {
                return "SW";
            } else if (heading < 258.75) {
                return "WSW";
            } else if (heading < 281.25) {
                return "W";
            } else if (heading < 303.75) {
                return "WNW";
            } else if (heading < 326.25) {
                return "NW";
            } else if (heading < 348.74) {
                return "NNW";
            } else {
                // Values from 348.74 up to 359 wrap back to N.
                return "N";
            }
        } else {
            // A missing heading also yields N, so the method never returns null.
            return "N";
        }
    }

    /**
     * Projects a point along a great circle on a sphere of radius 6371 km, starting at startPoint
     * and going distance kilometres at bearing degrees clockwise from north.
     */
    private LatLng destinationPoint(LatLng startPoint, double distance, double bearing) {
        double r  = 6371; //earth radius in kms
        // Angular distance in radians, e.g. 36 km gives about 0.00565.
        double d  = distance / r;
        // Only a bearing of exactly 180 is swapped for the float 180.1; any other value, including
        // -180, passes unchanged.
        double lb = toRadians(bearing == 180 ? 180.1f : bearing);

        double lat1 = toRadians(startPoint.latitude);
        double lon1 = toRadians(startPoint.longitude);

        // New latitude from the spherical destination formula, using start latitude, angular
        // distance and bearing.
        double lat2 = asin(sin(lat1) * cos(d) + cos(lat1) * sin(d) * cos(lb));
        // The longitude offset is added to the start longitude, so the sum may leave the -π..π
        // range.
        double lon2 = lon1 + atan2(sin(lb) * sin(d) * cos(lat1), cos(d) - sin(lat1) * sin(lat2));
        // Shift, take the IEEE remainder modulo 2π, and shift back: a lon2 of 3.5 radians gives
        // 12.925, then 0.358, then -2.783, the same meridian as about -159.5 degrees.
        lon2 = IEEEremainder(lon2 + 3 * Math.PI, 2 * Math.PI) - Math.PI; // normalize to -180..+180º

        return new LatLng(toDegrees(lat2), toDegrees(lon2));
    }

    /**
     * Returns five points for one polyline: origin to tip, out to the first barb, back to the tip,
     * out to the second barb. Barbs are a tenth of the track length at bearing plus or minus 30;
     * since bearing is the heading and the track runs at heading minus 180, the barbs point back
     * toward the origin.
     */
    private List<LatLng> buildArrowPoints(LatLng fromPoint, LatLng toPoint, double distance, double bearing) {
        List<LatLng> polygonPoints = new ArrayList<>();
        polygonPoints.add(fromPoint);
        polygonPoints.add(toPoint);
        polygonPoints.add(destinationPoint(toPoint, distance / 10, bearing - 30));
        polygonPoints.add(toPoint);
        polygonPoints.add(destinationPoint(toPoint, distance / 10, bearing + 30));
        return polygonPoints;
    }

    /**
     * Returns a closed ring of nine points: origin, then the cone arc from -30 to +30 degrees in
     * 10-degree steps around the track bearing, all at the full distance, then origin again. The
     * -30, 0 and +30 entries reuse leftConePoint, toPoint and rightConePoint, so those fields must
     * be set first.
     */
    private List<LatLng> buildPolygonPoints(LatLng fromPoint, double distance, double bearing) {
        List<LatLng> polygonPoints = new ArrayList<>();
        polygonPoints.add(fromPoint);
        polygonPoints.add(leftConePoint);
        polygonPoints.add(destinationPoint(fromPoint, distance, bearing - 20));
        polygonPoints.add(destinationPoint(fromPoint, distance, bearing - 10));
        polygonPoints.add(toPoint);
        polygonPoints.add(destinationPoint(fromPoint, distance, bearing + 10));
        polygonPoints.add(destinationPoint(fromPoint, distance, bearing + 20));
        polygonPoints.add(rightConePoint);
        polygonPoints.add(fromPoint);
        return polygonPoints;
    }

    /**
     * Plain degree and radian conversions used by destinationPoint.
     */
    private double toRadians(double degree) {
        return degree * (Math.PI / 180);
    }

    private double toDegrees(double radians) {
        return radians * (180 / Math.PI);
    }

    /**
     * With no motion the box is the single point at coordinate; with motion it is widened by the
     * origin, tip and both cone edges.
     */
    private LatLngBounds computeBounds() {
        //Initialize our bounding box.
        double minLatitude  = coordinate.latitude;
        double minLongitude = coordinate.longitude;
        double maxLatitude  = coordinate.latitude;
        double maxLongitude = coordinate.longitude;

        // This guard must stay equal to the constructor's, because the derived points it reads are
        // null whenever that one fails.
        if (speed != null) {
            if (speed.getSourceValue() > 0 && heading != null) {
                //If the vector is moving we need to update our bbox.
                minLatitude = Math.min(minLatitude, fromPoint.latitude);
                minLongitude = Math.min(minLongitude, fromPoint.longitude);
                maxLatitude = Math.max(maxLatitude, fromPoint.latitude);
                maxLongitude = Math.max(maxLongitude, fromPoint.longitude);

                minLatitude = Math.min(minLatitude, toPoint.latitude);
                minLongitude = Math.min(minLongitude, toPoint.longitude);
                maxLatitude = Math.max(maxLatitude, toPoint.latitude);
                maxLongitude = Math.max(maxLongitude, toPoint.longitude);

                minLatitude = Math.min(minLatitude, leftConePoint.latitude);
                minLongitude = Math.min(minLongitude, leftConePoint.longitude);
                maxLatitude = Math.max(maxLatitude, leftConePoint.latitude);
                maxLongitude = Math.max(maxLongitude, leftConePoint.longitude);

                minLatitude = Math.min(minLatitude, rightConePoint.latitude);
                minLongitude = Math.min(minLongitude, rightConePoint.longitude);
                maxLatitude = Math.max(maxLatitude, rightConePoint.latitude);
                maxLongitude = Math.max(maxLongitude, rightConePoint.longitude);
            }
        }
        // LatLngBounds takes the southwest corner first, then the northeast one.
        return new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude, maxLongitude));
    }

    /**
     * Position, speed and heading are required here because the constructor derives all geometry
     * from them; they cannot be changed afterwards.
     */
    public static Builder builder(LatLng coordinate, DataValue speed, DataValue heading) {
        return new Builder(coordinate, speed, heading);
    }

    /**
     * Setters return the builder for chaining; unset measures stay null and bti stays 0.0.
     */
    public final static class Builder {
        private final @NonNull LatLng    coordinate;
        private final          DataValue speed;
        private final          DataValue heading;
        private       String             identifier;
        private       DataValue          maxReflectivity;
        private       DataValue          height;
        private       DataValue          vil;
        private       DataValue          top;
        private       double             bti;
        private       DataValue          hail;
        private       DataValue          severeHail;
        private       DataValue          hailSize;
        private       DataValue          shearRate;
        private       String             type;

        private Builder(@NonNull LatLng coordinate, DataValue speed, DataValue heading) {
            this.coordinate = coordinate;
            this.speed = speed;
            this.heading = heading;
        }

        public Builder identifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder maxReflectivity(DataValue maxReflectivity) {
            this.maxReflectivity = maxReflectivity;
            return this;
        }

        public Builder height(DataValue height) {
            this.height = height;
            return this;
        }

        public Builder vil(DataValue vil) {
            this.vil = vil;
            return this;
        }

        public Builder top(DataValue top) {
            this.top = top;
            return this;
        }

        public Builder bti(double bti) {
            this.bti = bti;
            return this;
        }

        public Builder hail(DataValue hail) {
            this.hail = hail;
            return this;
        }

        public Builder severeHail(DataValue severeHail) {
            this.severeHail = severeHail;
            return this;
        }

        public Builder hailSize(DataValue hailSize) {
            this.hailSize = hailSize;
            return this;
        }

        public Builder shearRate(DataValue shearRate) {
            this.shearRate = shearRate;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        /**
         * Each call builds a new instance and recomputes all geometry, so one builder can produce
         * several equal vectors.
         */
        public StormVector build() {
            return new StormVector(this);
        }
    }

    /**
     * Source-retained lint constraint listing the accepted type strings for String values
     * annotated with it; it does not exist at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({NWSHAIL, HAIL, SEVEREHAIL, EXTREMEHAIL, TORNADOLOW, TORNADOHIGH, HIGHWINDS, MESO, TVS, STORM})
    public @interface Type {
    }

    /**
     * Compares every input and every derived field, treating two nulls as equal; the point lists
     * compare element by element.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StormVector that = (StormVector) o;

        // Double.compare treats NaN as equal to NaN and separates 0.0 from -0.0, unlike ==.
        if (Double.compare(that.bti, bti) != 0) return false;
        if (coordinate != null ? !coordinate.equals(that.coordinate) : that.coordinate != null) return false;
        if (identifier != null ? !identifier.equals(that.identifier) : that.identifier != null) return false;
        if (speed != null ? !speed.equals(that.speed) : that.speed != null) return false;
        if (heading != null ? !heading.equals(that.heading) : that.heading != null) return false;
        if (maxReflectivity != null ? !maxReflectivity.equals(that.maxReflectivity) : that.maxReflectivity != null)
            return false;
        if (height != null ? !height.equals(that.height) : that.height != null) return false;
        if (vil != null ? !vil.equals(that.vil) : that.vil != null) return false;
        if (top != null ? !top.equals(that.top) : that.top != null) return false;
        if (hail != null ? !hail.equals(that.hail) : that.hail != null) return false;
        if (severeHail != null ? !severeHail.equals(that.severeHail) : that.severeHail != null) return false;
        if (hailSize != null ? !hailSize.equals(that.hailSize) : that.hailSize != null) return false;
        if (shearRate != null ? !shearRate.equals(that.shearRate) : that.shearRate != null) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (bounds != null ? !bounds.equals(that.bounds) : that.bounds != null) return false;
        if (fromPoint != null ? !fromPoint.equals(that.fromPoint) : that.fromPoint != null) return false;
        if (toPoint != null ? !toPoint.equals(that.toPoint) : that.toPoint != null) return false;
        if (leftConePoint != null ? !leftConePoint.equals(that.leftConePoint) : that.leftConePoint != null)
            return false;
        if (rightConePoint != null ? !rightConePoint.equals(that.rightConePoint) : that.rightConePoint != null)
            return false;
        if (arrowPoints != null ? !arrowPoints.equals(that.arrowPoints) : that.arrowPoints != null) return false;
        return polygonPoints != null ? polygonPoints.equals(that.polygonPoints) : that.polygonPoints == null;

    }

    /**
     * Folds the same fields as equals, so equal vectors share a hash.
     */
    @Override public int hashCode() {
        int result;
        long temp;
        result = coordinate != null ? coordinate.hashCode() : 0;
        result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
        result = 31 * result + (speed != null ? speed.hashCode() : 0);
        result = 31 * result + (heading != null ? heading.hashCode() : 0);
        result = 31 * result + (maxReflectivity != null ? maxReflectivity.hashCode() : 0);
        result = 31 * result + (height != null ? height.hashCode() : 0);
        result = 31 * result + (vil != null ? vil.hashCode() : 0);
        result = 31 * result + (top != null ? top.hashCode() : 0);
        // bti enters through its raw bits, with the high and low halves XOR-ed into one int.
        temp = Double.doubleToLongBits(bti);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (hail != null ? hail.hashCode() : 0);
        result = 31 * result + (severeHail != null ? severeHail.hashCode() : 0);
        result = 31 * result + (hailSize != null ? hailSize.hashCode() : 0);
        result = 31 * result + (shearRate != null ? shearRate.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (bounds != null ? bounds.hashCode() : 0);
        result = 31 * result + (fromPoint != null ? fromPoint.hashCode() : 0);
        result = 31 * result + (toPoint != null ? toPoint.hashCode() : 0);
        result = 31 * result + (leftConePoint != null ? leftConePoint.hashCode() : 0);
        result = 31 * result + (rightConePoint != null ? rightConePoint.hashCode() : 0);
        result = 31 * result + (arrowPoints != null ? arrowPoints.hashCode() : 0);
        result = 31 * result + (polygonPoints != null ? polygonPoints.hashCode() : 0);
        return result;
    }
}
