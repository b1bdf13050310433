package com.bradanor.velocityweather.Core.Products;

import android.util.Pair;

import java.util.Collections;
import java.util.List;

/**
 * Represents a colored legend with data labels.
 */
public final class Legend {

    /**
     * The corresponding product code for this legend.
     */
    public final String productCode;
    /**
     * The corresponding product config for this product code.
     */
    public final String productConfig;
    /**
     * A list of (color, description) pairs for this legend. Colors are encoded as integers.
     */
    public final List<Pair<Integer, String>> items;

    public Legend(String productCode, String productConfig, List<Pair<Integer, String>> items) {
        this.productCode = productCode;
        this.productConfig = productConfig;

        // A null list becomes an empty list, so items is never null and getColors can always size
        // its array from it. The wrapper blocks changes through this field, but a caller still
        // holding the original list can change it.
        this.items = items != null ? Collections.unmodifiableList(items) : Collections.<Pair<Integer, String>>emptyList();
    }

    /**
     * Retrieves the colors listed in this legend.
     * @return A 1D array containing the colors listed in this legend.
     */
    public int[] getColors() {
        // An empty legend yields a zero-length array, never null.
        final int[] colors = new int[items.size()];

        for (int i = 0; i < items.size(); i++) {
            // Each Integer color is unboxed here, so a pair with a null color throws
            // NullPointerException.
            colors[i] = items.get(i).first;
        }

        return colors;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Legend legend = (Legend) o;

        if (productCode != null ? !productCode.equals(legend.productCode) : legend.productCode != null)
            return false;
        if (productConfig != null ? !productConfig.equals(legend.productConfig) : legend.productConfig != null)
            return false;
        // Because items is never null, this compares the two lists pair by pair, in order.
        return items != null ? items.equals(legend.items) : legend.items == null;
    }

    @Override
    public int hashCode() {
        int result = productCode != null ? productCode.hashCode() : 0;
        result = 31 * result + (productConfig != null ? productConfig.hashCode() : 0);
        result = 31 * result + (items != null ? items.hashCode() : 0);
        return result;
    }

}
