/*
 * Holds an immutable record of one observation station: name, id, elevation, priority, position,
 * city and state. Instances come only from the nested builder, which takes the coordinate up front
 * and lets the other values be set in any order before build copies them into the final fields.
 * Equality and hash code both cover all seven fields, so two stations built from equal inputs are
 * interchangeable as map keys or set members.
 */
package com.bradanor.velocityweather.Core.Products.Observation;

import android.support.annotation.NonNull;

import com.bradanor.velocityweather.Core.DataValue;
import com.google.android.gms.maps.model.LatLng;

/**
 * Metadata about the Observation station that collected the data.
 */
public final class Station {
    public final          String  name;
    public final          String  stationId;
    public final          DataValue elevation;
    public final          int     priority;
    /**
     * Required when the builder is created; the other fields stay null, and priority stays 0, when
     * their setters are never called.
     */
    public final @NonNull LatLng  coordinate;
    public final          String  city;
    public final          String  state;

    /**
     * Reads the builder's fields once, so later changes to the same builder do not reach this
     * instance, while each build() call takes a fresh snapshot.
     */
    private Station(@NonNull Builder builder) {
        name = builder.name;
        stationId = builder.stationId;
        elevation = builder.elevation;
        priority = builder.priority;
        coordinate = builder.coordinate;
        city = builder.city;
        state = builder.state;
    }

    public static Builder builder(@NonNull LatLng coordinate) {
        return new Builder(coordinate);
    }

    /**
     * Each setter returns the builder itself so calls chain, and calling one twice keeps the last
     * value.
     */
    public final static class Builder {
        private final LatLng coordinate;
        private       String name;
        private       String stationId;
        private DataValue elevation;
        private       int    priority;
        private       String city;
        private       String state;

        private Builder(@NonNull LatLng coordinate) {
            this.coordinate = coordinate;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder stationId(String stationId) {
            this.stationId = stationId;
            return this;
        }

        public Builder elevation(DataValue elevation) {
            this.elevation = elevation;
            return this;
        }

        public Builder priority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder city(String city) {
            this.city = city;
            return this;
        }

        public Builder state(String state) {
            this.state = state;
            return this;
        }

        public Station build() {
            return new Station(this);
        }
    }

    /**
     * Requires the exact same class and compares every field, treating two nulls as equal;
     * coordinate is checked for null here even though it is marked non-null.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Station that = (Station) o;

        if (priority != that.priority) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (stationId != null ? !stationId.equals(that.stationId) : that.stationId != null) return false;
        if (elevation != null ? !elevation.equals(that.elevation) : that.elevation != null) return false;
        if (coordinate != null ? !coordinate.equals(that.coordinate) : that.coordinate != null) return false;
        if (city != null ? !city.equals(that.city) : that.city != null) return false;
        return state != null ? state.equals(that.state) : that.state == null;

    }

    /**
     * Combines the same seven fields as equals with the usual multiply-by-31 fold, a null field
     * adding 0, so equal stations always hash equally.
     */
    @Override public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (stationId != null ? stationId.hashCode() : 0);
        result = 31 * result + (elevation != null ? elevation.hashCode() : 0);
        result = 31 * result + priority;
        result = 31 * result + (coordinate != null ? coordinate.hashCode() : 0);
        result = 31 * result + (city != null ? city.hashCode() : 0);
        result = 31 * result + (state != null ? state.hashCode() : 0);
        return result;
    }
}
