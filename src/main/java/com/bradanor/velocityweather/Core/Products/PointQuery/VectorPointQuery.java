/*
 * Holds a directional reading, a numeric direction with its compass label plus an optional
 * magnitude, and formats whichever parts are present into one line. Three constructors fill the
 * missing parts with null or 0, and getDescription picks its format from which of the label and
 * magnitude are set.
 */
package com.bradanor.velocityweather.Core.Products.PointQuery;

import android.text.TextUtils;

import com.bradanor.velocityweather.Core.DataValue;

import java.util.Locale;

public class VectorPointQuery extends PointQuery {
    public final String    cardinalDirection;
    /**
     * Printed as a whole number ahead of the label, and ignored when the label is empty.
     */
    public final int       direction;
    public final DataValue magnitude;

    public VectorPointQuery(String productCode, String cardinalDirection, int direction, DataValue magnitude) {
        super(productCode);
        this.cardinalDirection = cardinalDirection;
        this.direction = direction;
        this.magnitude = magnitude;
    }

    public VectorPointQuery(String productCode, String cardinalDirection, int direction) {
        this(productCode, cardinalDirection, direction, null);
    }

    /**
     * Sets direction to 0 and the label to null, so the description is the magnitude's alone.
     */
    public VectorPointQuery(String productCode, DataValue magnitude) {
        this(productCode, null, 0, magnitude);
    }

    /**
     * Chooses by label and magnitude, not by direction: with direction 270, label W and a
     * magnitude the result is 270 W, a space, then the magnitude's description; drop the magnitude
     * and it is 270 W; drop the label and only the magnitude shows; with neither, the product
     * code.
     */
    @Override
    public String getDescription() {
        if (!TextUtils.isEmpty(cardinalDirection) && magnitude != null) {
            // Locale.US keeps the digits printed by %d in ASCII form whatever the device locale.
            return String.format(Locale.US, "%d %s %s", direction, cardinalDirection, magnitude.getDescription());
        } else if (!TextUtils.isEmpty(cardinalDirection)) {
            return String.format(Locale.US, "%d %s", direction, cardinalDirection);
        } else if (magnitude != null) {
            return magnitude.getDescription();
        } else {
            return productCode;
        }
    }

    /**
     * Unlike the numeric and text queries, this one also runs the base check, so the product code
     * must match as well as direction, label and magnitude.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        VectorPointQuery that = (VectorPointQuery) o;

        if (direction != that.direction) return false;
        if (cardinalDirection != null ? !cardinalDirection.equals(that.cardinalDirection) : that.cardinalDirection != null)
            return false;
        return magnitude != null ? magnitude.equals(that.magnitude) : that.magnitude == null;

    }

    /**
     * Starts from the base hash of the product code so it stays consistent with equals.
     */
    @Override public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (cardinalDirection != null ? cardinalDirection.hashCode() : 0);
        result = 31 * result + direction;
        result = 31 * result + (magnitude != null ? magnitude.hashCode() : 0);
        return result;
    }
}
