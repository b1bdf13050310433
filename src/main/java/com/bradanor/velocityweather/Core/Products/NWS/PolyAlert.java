/*
 * Alert shape drawn as a polygon: a stroke color, a fill color derived from it, an unmodifiable
 * vertex list, and a bounding box, plus the alert's code, text, type and end date. The Builder
 * fixes the stroke color at creation, takes the rest as optional values, and the private
 * constructor derives the fill and the bounds from them. `equals` and `hashCode` cover every
 * field, including the derived ones.
 */
package com.bradanor.velocityweather.Core.Products.NWS;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class PolyAlert
{
    /**
     * ARGB color int given to the builder; `fillColor` is always derived from it.
     */
    public final int strokeColor;
    public final int fillColor;
    public final List<LatLng> points;
    /**
     * Box around all points, or null when the alert has no points.
     */
    public final LatLngBounds bounds;
    public final String code;
    public final String text;
    public final String type;
    public final Date validEnd;

    public static Builder builder(int strokeColor)
    {
        return new Builder(strokeColor);
    }

    public static final class Builder
    {
        private final int strokeColor;
        private List<LatLng> points;
        private String code;
        private String text;
        private String type;
        private Date validEnd;

        private Builder(int strokeColor)
        {
            this.strokeColor = strokeColor;
        }

        public Builder points(List<LatLng> points)
        {
            this.points = points;
            return this;
        }

        public Builder code(String code)
        {
            this.code = code;
            return this;
        }

        public Builder text(String text)
        {
            this.text = text;
            return this;
        }

        public Builder type(String type)
        {
            this.type = type;
            return this;
        }

        public Builder validEnd(Date validEnd)
        {
            this.validEnd = validEnd;
            return this;
        }

        public PolyAlert build()
        {
            return new PolyAlert(this);
        }
    }

    private PolyAlert(Builder builder)
    {
        this.strokeColor = builder.strokeColor;
        // Same color as the stroke with half transparency
        this.fillColor = this.strokeColor & 0x00ffffff | 0x80000000;
        // A null list becomes an empty list, so `points` is never null and `computeBounds` can
        // iterate it; the wrapper stops changes being made through this field.
        this.points = builder.points != null ? Collections.unmodifiableList(builder.points) : Collections.<LatLng> emptyList();
        // Must follow the assignment of `points`, because `computeBounds` reads that field.
        this.bounds = computeBounds();
        this.code = builder.code;
        this.text = builder.text;
        this.type = builder.type;
        this.validEnd = builder.validEnd;
    }

    private LatLngBounds computeBounds()
    {
        // With no vertices there is nothing to enclose, so the bounds stay null.
        if (this.points.isEmpty())
        {
            return null;
        }
        // Latitudes are seeded at the opposite extremes so that the first point replaces them.
        // Across the loop, `e` collects the smallest longitude and `w` the largest.
        double s = 90, n = -90, e = 179.99, w = -180;
        for (LatLng latLng : this.points)
        {
            s = Math.min(s, latLng.latitude);
            n = Math.max(n, latLng.latitude);
            e = Math.min(e, latLng.longitude);
            w = Math.max(w, latLng.longitude);
        }
        // The southwest corner gets the smallest latitude and longitude, and the northeast corner
        // the largest. For example, points (10, -100) and (20, -90) give corners (10, -100) and
        // (20, -90).
        return new LatLngBounds(new LatLng(s, e), new LatLng(n, w));
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        PolyAlert polyAlert = (PolyAlert) o;

        // Color ints are compared first as the cheapest checks; the list comparison depends on the
        // order of the vertices.
        if (strokeColor != polyAlert.strokeColor)
        {
            return false;
        }
        if (fillColor != polyAlert.fillColor)
        {
            return false;
        }
        if (bounds != null ? !bounds.equals(polyAlert.bounds) : polyAlert.bounds != null)
        {
            return false;
        }
        if (points != null ? !points.equals(polyAlert.points) : polyAlert.points != null)
        {
            return false;
        }
        if (code != null ? !code.equals(polyAlert.code) : polyAlert.code != null)
        {
            return false;
        }
        if (text != null ? !text.equals(polyAlert.text) : polyAlert.text != null)
        {
            return false;
        }
        if (type != null ? !type.equals(polyAlert.type) : polyAlert.type != null)
        {
            return false;
        }
        return validEnd != null ? validEnd.equals(polyAlert.validEnd) : polyAlert.validEnd == null;

    }

    @Override
    public int hashCode()
    {
        // Combines the same eight fields as `equals` with the multiplier 31, so equal alerts
        // produce equal hashes.
        int result = bounds != null ? bounds.hashCode() : 0;
        result = 31 * result + strokeColor;
        result = 31 * result + fillColor;
        result = 31 * result + (points != null ? points.hashCode() : 0);
        result = 31 * result + (code != null ? code.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (validEnd != null ? validEnd.hashCode() : 0);
        return result;
    }
}
