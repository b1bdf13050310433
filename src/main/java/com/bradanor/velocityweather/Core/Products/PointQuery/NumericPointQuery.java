/*
 * Carries one numeric reading for a product, optionally labelled with a prefix, and turns it into
 * display text by joining the prefix to the value's own description.
 */
package com.bradanor.velocityweather.Core.Products.PointQuery;

import android.text.TextUtils;

import com.bradanor.velocityweather.Core.DataValue;

public class NumericPointQuery extends PointQuery {
    public final DataValue value;
    public final String prefix;

    public NumericPointQuery(String productCode, DataValue value, String prefix) {
        super(productCode);
        this.value = value;
        this.prefix = prefix;
    }

    /**
     * Leaves prefix null, so the description is the bare value.
     */
    public NumericPointQuery(String productCode, DataValue value) {
        this(productCode, value, null);
    }

    /**
     * Prefix and value are joined with one space; a null value falls back to the product code even
     * when a prefix is set.
     */
    @Override
    public String getDescription() {
        if (value != null && !TextUtils.isEmpty(prefix)) return prefix + " " + value.getDescription();
        else if (value != null) return value.getDescription();
        else return productCode;
    }

    /**
     * Compares value and prefix but not the product code, so equal readings under different codes
     * are equal; hashCode uses the same two fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NumericPointQuery that = (NumericPointQuery) o;

        if (value != null ? !value.equals(that.value) : that.value != null) return false;
        return prefix != null ? prefix.equals(that.prefix) : that.prefix == null;

    }

    @Override
    public int hashCode() {
        int result = value != null ? value.hashCode() : 0;
        result = 31 * result + (prefix != null ? prefix.hashCode() : 0);
        return result;
    }
}
