/*
 * Holds a plain text answer for a product and shows it, or the product code when the text is
 * empty.
 */
package com.bradanor.velocityweather.Core.Products.PointQuery;

import android.text.TextUtils;

public class TextPointQuery extends PointQuery {
    public final String text;

    public TextPointQuery(String productCode, String text) {
        super(productCode);
        this.text = text;
    }

    @Override
    public String getDescription() {
        if (!TextUtils.isEmpty(text)) return text;
        else return productCode;
    }

    /**
     * Compares text only, not the product code, and hashCode matches that, so equal text under two
     * codes counts as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TextPointQuery that = (TextPointQuery) o;

        return text != null ? text.equals(that.text) : that.text == null;

    }

    @Override
    public int hashCode() {
        return text != null ? text.hashCode() : 0;
    }
}
