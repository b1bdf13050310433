package com.bradanor.velocityweather.Utilities;

import com.bradanor.velocityweather.Core.Products.ProductInstance;

import java.util.Date;
import java.util.TreeSet;

public final class ProductInstanceHelper {

    private ProductInstanceHelper() {

    }

    /**
     * Identifies the ProductInstance that is the nearest to the current date within the given minutes
     * @param productInstances TreeSet of ProductInstances
     * @param minutes float, number of minutes
     * @return ProductInstance, the product instance that is closest to the current time and with in minutes
     *         null if productInstances is null or the nearest product is outside of the given time span in minutes.
     */
    public static ProductInstance getNearest(TreeSet<ProductInstance> productInstances, float minutes) {
        ProductInstance referencePI = new ProductInstance(new Date(), new Date());
        return getNearest(productInstances, referencePI, minutes);
    }

    /**
     * Identifies the ProductInstance that is the nearest to the given product time within the given minutes
     * @param productInstances TreeSet of ProductInstances
     * @param substitutePI ProductInstance, the substituted product instance
     * @param minutes float, number of minutes
     * @return ProductInstance, the product instance that is closest to the substituted product instance and with in minutes
     *         null if productInstances is null or no product is found after searching
     */
    public static ProductInstance getNearest(TreeSet<ProductInstance> productInstances, ProductInstance substitutePI, float minutes) {
        if (productInstances == null || productInstances.isEmpty()) return null;

        // floor and ceiling rely on the TreeSet ordering of ProductInstance; a missing side counts
        // as infinitely far.
        ProductInstance floor = productInstances.floor(substitutePI);
        long floorTime = Long.MAX_VALUE;
        if (floor != null) {
            floorTime = Math.abs(substitutePI.date.getTime() - floor.date.getTime());
        }
        ProductInstance ceiling = productInstances.ceiling(substitutePI);
        long ceilingTime = Long.MAX_VALUE;
        if (ceiling != null) {
            ceilingTime = Math.abs(ceiling.date.getTime() - substitutePI.date.getTime());
        }

        //Use floor or ceiling, depending on which one is closest to the substituted product instance
        ProductInstance nearestPI = floorTime < ceilingTime ? floor : ceiling;

        //Determine if the substituted product instance lies within the range of the tree set.
        ProductInstance maxPI = productInstances.first();
        ProductInstance minPI = productInstances.last();
        Date max = maxPI.date;
        Date min = minPI.date;
        int maxCompare = substitutePI.date.compareTo(max);
        int minCompare = substitutePI.date.compareTo(min);

        //Return the nearest frame if it's within the given minutes or the time lies within the range of all frames.
        if ((nearestPI != null && Math.abs(nearestPI.date.getTime() - substitutePI.date.getTime()) <= minutes * 60 * 1000) || maxCompare >= 0 && minCompare <= 0) {
            return nearestPI;
        }

        return null;
    }
}
