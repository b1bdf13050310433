/*
 * Stands for a point query that found nothing: it keeps only the product code and describes itself
 * with a fixed text.
 */
package com.bradanor.velocityweather.Core.Products.PointQuery;

public class EmptyPointQuery extends PointQuery {
    public final String text;

    /**
     * text is always the same fixed string that getDescription returns.
     */
    public EmptyPointQuery(String productCode) {
        super(productCode);
        this.text = "No data";
    }

    /**
     * Equality and hash code rest on the product code alone, since the text never varies.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EmptyPointQuery that = (EmptyPointQuery) o;

        return productCode != null ? productCode.equals(that.productCode) : that.productCode == null;

    }

    @Override
    public int hashCode() {
        return productCode != null ? productCode.hashCode() : 0;
    }

    @Override
    public String getDescription() {
        return "No data";
    }
}
