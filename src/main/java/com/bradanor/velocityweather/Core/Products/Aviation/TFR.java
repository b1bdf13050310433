/*
 * Holds one temporary flight restriction advisory as an immutable value object. A mutable Builder
 * gathers the fields through chained setters. build hands the builder to the private constructor,
 * which copies each field and turns the polygon lists into read-only lists. Fill type and the two
 * altitude reference points are plain ints meant to hold the PARTIAL/SOLID and AGL/MSL codes, but
 * build accepts any int for them. equals and hashCode both read the same nineteen fields, so two
 * TFRs built from the same values compare equal and hash alike.
 */
package com.bradanor.velocityweather.Core.Products.Aviation;

import com.bradanor.velocityweather.Core.DataValue;
import com.google.android.gms.maps.model.LatLng;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * NOTAM (Notice To Airmen) for temporary flight restrictions or temporary flight restrictions advisories
 */
public final class TFR
{
    // Fill Types
    /**
     * Shapes should be filled partially
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static final int PARTIAL = 0;

    /**
     * Shapes should be filled solid (opaque)
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static final int SOLID = 1;

    // Altitude Reference Point
    public static final int AGL = 0;
    /**
     * AGL and MSL are the codes for altitudeMinReferencePoint and altitudeMaxReferencePoint. An
     * unset builder int stays 0, so a TFR built without setting a reference point reads as AGL.
     */
    public static final int MSL = 1;

    /**
     * Advisory time
     */
    public final String issueTime;

    /**
     * Advisory time of last modification
     */
    public final String modified;

    /**
     * NOTAM ID
     */
    public final String notamId;

    /**
     * Unique TFR identifier
     */
    public final int identifier;

    /**
     * Type of advisory
     */
    public final String type;

    /**
     * Shape of advisory
     */
    public final String shape;

    /**
     * Default outline width
     */
    public final int outlineWidth;

    /**
     * Default outline color
     */
    public final String outlineColor;

    /**
     * Fill pattern
     */
    public final String fillPattern;

    /**
     * Fill color
     */
    public final String fillColor;

    /**
     * Fill type: 0 for partial fill and 1 for solid fill
     *
     * @see #PARTIAL
     * @see #SOLID
     */
    public final int fillType;

    /**
     * Text comment
     */
    public final String comment;

    /**
     * Short summary of the advisory
     */
    public final String text;

    /**
     * Identification given to the advisory
     */
    public final String name;

    /**
     * Minimum altitude of polygon, relative to the reference point in {@link #altitudeMinReferencePoint}
     */
    public final DataValue altitudeMin;

    /**
     * Reference point for the minimum altitude of the polygon: 1 = MSL, 0 = AGL
     *
     * @see #AGL
     * @see #MSL
     */
    public final int altitudeMinReferencePoint;

    /**
     * Max altitude of polygon, relative to the reference point in {@link #altitudeMaxReferencePoint}
     */
    public final DataValue altitudeMax;

    /**
     * Reference point for the maximum altitude of the polygon: 1 = MSL, 0 = AGL
     *
     * @see #AGL
     * @see #MSL
     */
    public final int altitudeMaxReferencePoint;

    /**
     * Coordinates of vertexes that make up the contours of the TFR affected area
     */
    public final List<List<LatLng>> polygons;

    /**
     * Copies each field reference from the builder, so the builder can be changed or reused
     * afterwards without altering this instance's scalar fields. DataValue objects are shared as
     * given, not duplicated.
     */
    private TFR(final Builder builder)
    {
        this.issueTime = builder.issueTime;
        this.modified = builder.modified;
        this.notamId = builder.notamId;
        this.identifier = builder.identifier;
        this.type = builder.type;
        this.shape = builder.shape;
        this.outlineWidth = builder.outlineWidth;
        this.outlineColor = builder.outlineColor;
        this.fillPattern = builder.fillPattern;
        this.fillColor = builder.fillColor;
        this.fillType = builder.fillType;
        this.comment = builder.comment;
        this.text = builder.text;
        this.name = builder.name;
        this.altitudeMin = builder.altitudeMin;
        this.altitudeMinReferencePoint = builder.altitudeMinReferencePoint;
        this.altitudeMax = builder.altitudeMax;
        this.altitudeMaxReferencePoint = builder.altitudeMaxReferencePoint;

        // A fresh outer list means polygons later added to or removed from the caller's list do
        // not show up here. A null builder list yields an empty list, so polygons is never null.
        final List<List<LatLng>> polygons = new ArrayList<>();
        if (builder.polygons != null)
        {
            for (final List<LatLng> polygon : builder.polygons)
            {
                // Each inner ring is wrapped as a read-only view, not copied, so its vertices stay
                // shared with the list given to the builder. A null ring inside the outer list
                // makes Collections.unmodifiableList throw NullPointerException, and the whole
                // build fails.
                polygons.add(Collections.unmodifiableList(polygon));
            }
        }
        // With both levels wrapped, add, set or remove on polygons or on any ring throws
        // UnsupportedOperationException.
        this.polygons = Collections.unmodifiableList(polygons);
    }

    /**
     * Equivalent to new Builder(). Every builder starts with null references and 0 for each int.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Two TFRs are equal only when they are of this exact class and all nineteen fields match. The
     * five int fields are checked first because they are cheap, before the String, DataValue and
     * polygon comparisons.
     */
    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        // A null or foreign argument returns false here, so the cast below cannot throw
        // ClassCastException.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        final TFR tfr = (TFR)o;

        if (this.identifier != tfr.identifier)
        {
            return false;
        }
        if (this.outlineWidth != tfr.outlineWidth)
        {
            return false;
        }
        if (this.fillType != tfr.fillType)
        {
            return false;
        }
        if (this.altitudeMinReferencePoint != tfr.altitudeMinReferencePoint)
        {
            return false;
        }
        if (this.altitudeMaxReferencePoint != tfr.altitudeMaxReferencePoint)
        {
            return false;
        }
        // Each reference field treats two nulls as equal and a single null as unequal, and
        // otherwise delegates to that field's own equals. The same pattern repeats for every field
        // below.
        if (this.issueTime != null ? !this.issueTime.equals(tfr.issueTime) : tfr.issueTime != null)
        {
            return false;
        }
        if (this.modified != null ? !this.modified.equals(tfr.modified) : tfr.modified != null)
        {
            return false;
        }
        if (this.notamId != null ? !this.notamId.equals(tfr.notamId) : tfr.notamId != null)
        {
            return false;
        }
        if (this.type != null ? !this.type.equals(tfr.type) : tfr.type != null)
        {
            return false;
        }
        if (this.shape != null ? !this.shape.equals(tfr.shape) : tfr.shape != null)
        {
            return false;
        }
        if (this.outlineColor != null ? !this.outlineColor.equals(tfr.outlineColor) : tfr.outlineColor != null)
        {
            return false;
        }
        if (this.fillPattern != null ? !this.fillPattern.equals(tfr.fillPattern) : tfr.fillPattern != null)
        {
            return false;
        }
        if (this.fillColor != null ? !this.fillColor.equals(tfr.fillColor) : tfr.fillColor != null)
        {
            return false;
        }
        if (this.comment != null ? !this.comment.equals(tfr.comment) : tfr.comment != null)
        {
            return false;
        }
        if (this.text != null ? !this.text.equals(tfr.text) : tfr.text != null)
        {
            return false;
        }
        if (this.name != null ? !this.name.equals(tfr.name) : tfr.name != null)
        {
            return false;
        }
        if (this.altitudeMin != null ? !this.altitudeMin.equals(tfr.altitudeMin) : tfr.altitudeMin != null)
        {
            return false;
        }
        if (this.altitudeMax != null ? !this.altitudeMax.equals(tfr.altitudeMax) : tfr.altitudeMax != null)
        {
            return false;
        }
        // List equality is ordered and element-wise at both levels, comparing vertices with
        // LatLng.equals. The same rings in another order, or a ring that starts at a different
        // vertex, make two TFRs unequal.
        return this.polygons != null ? this.polygons.equals(tfr.polygons) : tfr.polygons == null;

    }

    /**
     * Folds the same nineteen fields as equals into a 31-multiplier chain, with null counting as 0
     * and ints added directly; overflow simply wraps. Example: a TFR built with no setters hashes
     * to 1, because every step before the last gives 31 * 0 + 0 = 0 and the empty polygons list
     * then adds its List hash of 1.
     */
    @Override
    public int hashCode()
    {
        int result = this.issueTime != null ? this.issueTime.hashCode() : 0;
        result = 31 * result + (this.modified != null ? this.modified.hashCode() : 0);
        result = 31 * result + (this.notamId != null ? this.notamId.hashCode() : 0);
        result = 31 * result + this.identifier;
        result = 31 * result + (this.type != null ? this.type.hashCode() : 0);
        result = 31 * result + (this.shape != null ? this.shape.hashCode() : 0);
        result = 31 * result + this.outlineWidth;
        result = 31 * result + (this.outlineColor != null ? this.outlineColor.hashCode() : 0);
        result = 31 * result + (this.fillPattern != null ? this.fillPattern.hashCode() : 0);
        result = 31 * result + (this.fillColor != null ? this.fillColor.hashCode() : 0);
        result = 31 * result + this.fillType;
        result = 31 * result + (this.comment != null ? this.comment.hashCode() : 0);
        result = 31 * result + (this.text != null ? this.text.hashCode() : 0);
        result = 31 * result + (this.name != null ? this.name.hashCode() : 0);
        result = 31 * result + (this.altitudeMin != null ? this.altitudeMin.hashCode() : 0);
        result = 31 * result + this.altitudeMinReferencePoint;
        result = 31 * result + (this.altitudeMax != null ? this.altitudeMax.hashCode() : 0);
        result = 31 * result + this.altitudeMaxReferencePoint;
        result = 31 * result + (this.polygons != null ? this.polygons.hashCode() : 0);
        return result;
    }

    /**
     * Mutable collector for TFR values. Each setter stores its argument unchanged, null included,
     * and returns this so calls chain. Neither the setters nor build check ranges or required
     * fields.
     */
    public static final class Builder
    {
        private String issueTime;
        private String modified;
        private String notamId;
        /**
         * Stays 0 when never set, as do outlineWidth and the two reference points.
         */
        private int identifier;
        private String type;
        private String shape;
        private int outlineWidth;
        private String outlineColor;
        private String fillPattern;
        private String fillColor;
        /**
         * Defaults to 0, which is PARTIAL, when fillType is never called.
         */
        private int fillType;
        private String comment;
        private String text;
        private String name;
        private DataValue altitudeMin;
        private int altitudeMinReferencePoint;
        private DataValue altitudeMax;
        private int altitudeMaxReferencePoint;
        /**
         * Held by reference until build, which copies this outer list and wraps each ring.
         */
        private List<List<LatLng>> polygons;

        public Builder()
        {
        }

        public Builder issueTime(final String issueTime)
        {
            this.issueTime = issueTime;
            return this;
        }

        public Builder modified(final String modified)
        {
            this.modified = modified;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder notamId(final String notamId)
        {
            this.notamId = notamId;
            return this;
        }

        public Builder identifier(final int identifier)
        {
            this.identifier = identifier;
            return this;
        }

        public Builder type(final String type)
        {
            this.type = type;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder shape(final String shape)
        {
            this.shape = shape;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder outlineWidth(final int outlineWidth)
        {
            this.outlineWidth = outlineWidth;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder outlineColor(final String outlineColor)
        {
            this.outlineColor = outlineColor;
            return this;
        }

        public Builder fillPattern(final String fillPattern)
        {
            this.fillPattern = fillPattern;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder fillColor(final String fillColor)
        {
            this.fillColor = fillColor;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder fillType(final int fillType)
        {
            this.fillType = fillType;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder comment(final String comment)
        {
            this.comment = comment;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder text(final String text)
        {
            this.text = text;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder name(final String name)
        {
            this.name = name;
            return this;
        }

        public Builder altitudeMin(final DataValue altitudeMin)
        {
            this.altitudeMin = altitudeMin;
            return this;
        }

        public Builder altitudeMinReferencePoint(final int altitudeMinReferencePoint)
        {
            this.altitudeMinReferencePoint = altitudeMinReferencePoint;
            return this;
        }

        public Builder altitudeMax(final DataValue altitudeMax)
        {
            this.altitudeMax = altitudeMax;
            return this;
        }

        public Builder altitudeMaxReferencePoint(final int altitudeMaxReferencePoint)
        {
            this.altitudeMaxReferencePoint = altitudeMaxReferencePoint;
            return this;
        }

        /**
         * A null argument is allowed and builds as an empty polygons list. A null ring inside a
         * non-null list makes build throw.
         */
        @SuppressWarnings("unused")
        public Builder polygons(final List<List<LatLng>> polygons)
        {
            this.polygons = polygons;
            return this;
        }

        /**
         * May be called more than once. Each call makes a new TFR from the builder's current
         * values, so later setter calls affect only later builds.
         */
        public TFR build()
        {
            return new TFR(this);
        }
    }

    /**
     * Source-retained marker with no members. The compiler discards it, so it enforces nothing on
     * fillType at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FillType
    {
    }

    /**
     * Same as FillType, but for the AGL/MSL codes; it too is dropped after compilation.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AltitudeReferencePoint
    {
    }
}
