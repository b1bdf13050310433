/*
 * Base for the query results shown for one map point: each subclass keeps a product code and
 * supplies its own description text.
 */
package com.bradanor.velocityweather.Core.Products.PointQuery;

public abstract class PointQuery {
    public String productCode;

    protected PointQuery(String productCode) {
        this.productCode = productCode;
    }

    public abstract String getDescription();

    /**
     * Matches only objects of the exact same class with equal product codes; subclasses override
     * this with their own field sets.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PointQuery that = (PointQuery) o;

        return productCode != null ? productCode.equals(that.productCode) : that.productCode == null;
    }

    @Override
    public int hashCode() {
        return productCode != null ? productCode.hashCode() : 0;
    }
}
