/*
 * Wraps a weather alert as a point query whose product code is the alert's code and whose
 * description is the alert's type.
 */
package com.bradanor.velocityweather.Core.Products.PointQuery;

import android.text.TextUtils;

import com.bradanor.velocityweather.Core.Products.NWS.Alert;

public class AlertPointQuery extends PointQuery {
    public final Alert alert;

    /**
     * Reads alert.code at once, so a null alert throws here.
     */
    public AlertPointQuery(Alert alert) {
        super(alert.code);
        this.alert = alert;
    }

    @Override
    public String getDescription() {
        // An empty or null type falls back to the alert code.
        if (!TextUtils.isEmpty(alert.type)) return alert.type;
        else return productCode;
    }

    /**
     * Only the product code is compared, so two alerts sharing a code are equal whatever else
     * differs.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AlertPointQuery that = (AlertPointQuery) o;

        return productCode != null ? productCode.equals(that.productCode) : that.productCode == null;

    }

    @Override
    public int hashCode() {
        return productCode != null ? productCode.hashCode() : 0;
    }
}
