package com.bradanor.velocityweather.Core.Products.Tropical;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A spaghetti plot product.
 */
public final class SpaghettiPlot {
    /**
     * The models contained within the spaghetti plot.
     */
    public final List<Model> models;

    /**
     * The spaghetti plot's bounding box.
     */
    public final LatLngBounds bounds;

    /**
     * Constructs a {@link SpaghettiPlot} with the given models.
     *
     * @param models the models used for constructing {@link SpaghettiPlot}.
     */
    public SpaghettiPlot(List<Model> models) {
        // The list is wrapped, not copied. A null list becomes empty, and then bounds are null.
        this.models = models != null ? Collections.unmodifiableList(models) : Collections.<Model>emptyList();
        this.bounds = computeBounds();
    }

    /**
     * Computes the bounding box for the spaghetti plot.
     *
     * @return the bounds for the spaghetti plot.
     */
    private LatLngBounds computeBounds() {
        // Longitude starts with min at 179.99 and max at -180, so the first point sets both. Every
        // model point needs a non-null coordinate.
        double minLat = 90;
        double minLon = 179.99;
        double maxLat = -90;
        double maxLon = -180;

        // Points from all models are folded into one box, so a single plot-wide extent covers
        // every track.
        for (Model model : models) {
            for (Model.Point point : model.points) {
                minLat = Math.min(minLat, point.coordinate.latitude);
                minLon = Math.min(minLon, point.coordinate.longitude);
                maxLat = Math.max(maxLat, point.coordinate.latitude);
                maxLon = Math.max(maxLon, point.coordinate.longitude);
            }
        }

        if (minLat > maxLat) return null;
        return new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SpaghettiPlot that = (SpaghettiPlot) o;

        // Bounds are derived from models, so this adds no new condition beyond the models check,
        // while keeping equals and hashCode aligned.
        if (bounds != null ? !bounds.equals(that.bounds) : that.bounds != null) return false;
        return models != null ? models.equals(that.models) : that.models == null;

    }

    @Override
    public int hashCode() {
        int result = bounds != null ? bounds.hashCode() : 0;
        result = 31 * result + (models != null ? models.hashCode() : 0);
        return result;
    }

    /**
     * An individual spaghetti model.
     */
    public static final class Model {
        /**
         * The name of the model.
         */
        public final String name;

        /**
         * The model's color.
         */
        public final int color;

        /**
         * The model's points.
         */
        public final List<Point> points;

        /**
         * Constructs a {@link Model} with the given builder.
         *
         * @param builder the builder used for constructing {@link Model}.
         */
        private Model(Builder builder) {
            this.name = builder.name;
            this.color = builder.color;
            this.points = builder.points != null ? Collections.unmodifiableList(builder.points)
                    : Collections.<Point>emptyList();
        }

        /**
         * Gets a code representing position.
         *
         * @return a code based on the name and position of the model.
         */
        public String getCode() {
            // The code depends on point order and values. For example, the name "GFS" gives "GFS "
            // followed by the list hash, so two models with the same name but different tracks get
            // different codes.
            return this.name + " " + points.hashCode();
        }

        /**
         * Gets the model's points.
         *
         * @return a list of the model's latitude/longitude points.
         */
        public List<LatLng> getLatLngPoints() {
            // A fresh, modifiable list is returned on each call, so changing it does not affect
            // the model.
            List<LatLng> latLngPoints = new ArrayList<>();
            for (Point point : points) latLngPoints.add(point.coordinate);
            return latLngPoints;
        }


        public static Builder builder(String name, int color){
            return new Builder(name, color);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Model model = (Model) o;

            if (color != model.color) return false;
            if (name != null ? !name.equals(model.name) : model.name != null) return false;
            return points != null ? points.equals(model.points) : model.points == null;

        }

        @Override
        public int hashCode() {
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + color;
            result = 31 * result + (points != null ? points.hashCode() : 0);
            return result;
        }

        /**
         * A spaghetti Model builder.
         */
        public static final class Builder{

            /**
             * The name of the model.
             */
            private final String name;

            /**
             * The color of the model.
             */
            private final int color;

            /**
             * The points of the model.
             */
            private List<Point> points;

            /**
             * Creates a new {@link Model} builder.
             * @param name the name of the model.
             * @param color the color of the model.
             */
            private Builder(String name, int color) {
                // The constructor is private, so instances come only from Model.builder.
                this.name = name;
                this.color = color;
            }

            /**
             * Sets the points of the model.
             * @param points the points of the model.
             */
            public Builder points(List<Point> points){
                this.points = points;
                return this;
            }

            /**
             * Creates the model.
             * @return the model.
             */
            public Model build(){
                return new Model(this);
            }
        }

        /**
         * A single point on a spaghetti model.
         */
        public static final class Point {
            /**
             * The coordinate of the point.
             */
            public final LatLng coordinate;

            /**
             * The time of the point.
             */
            public final Date time;

            public Point(LatLng coordinate, Date time){
                this.coordinate = coordinate;
                this.time = time;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Point point = (Point) o;

                if (coordinate != null ? !coordinate.equals(point.coordinate) : point.coordinate != null)
                    return false;
                return time != null ? time.equals(point.time) : point.time == null;

            }

            @Override
            public int hashCode() {
                int result = coordinate != null ? coordinate.hashCode() : 0;
                result = 31 * result + (time != null ? time.hashCode() : 0);
                return result;
            }
        }
    }
}
