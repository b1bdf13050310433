package com.bradanor.velocityweather.Core.Products;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class wraps a time (as a string), a created time (as a string), and a date object. A special date format is used to convert to and from this model.
 */
public final class ProductInstance {

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance rather than
     * sharing one static formatter.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }

        protected SimpleDateFormat createFormat() {
            // Locale.US keeps the digits ASCII whatever the device locale is. The 'Z' is matched
            // as a literal letter, not parsed as a zone offset.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            // Because 'Z' is only a literal, the zone has to be set to GMT here. Otherwise times
            // would be read in the device's local zone.
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format;
        }
    };

    /**
     * The time of this product instance.
     */
    public final String time;
    /**
     * The created time of this product instance.
     */
    public final String created;
    /**
     * The date object of this product instance.
     */
    public final Date date;

    /**
     * Constructor for this product instance object that takes a time string and a created time string
     * @param time the time string for this product instance
     * @param created the created time string for this product instance
     */
    public ProductInstance(String time, String created) {
        this.time = time;
        this.created = created;

        Date date = null;
        try {
            // A time that does not match the format leaves date null, and construction still
            // succeeds. A null time throws rather than reaching this catch.
            date = dateFormat.get().parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        this.date = date;
    }

    /**
     * Constructor for a product instance that takes in the instance date and the created date of this product instance.
     * @param instanceDate the product instance date
     * @param createdDate the created date of this product instance
     */
    public ProductInstance(Date instanceDate, Date createdDate) {
        // Both dates must be non-null here, or format throws. Seconds are kept, but milliseconds
        // are dropped, so a date built from time may differ slightly from instanceDate.
        this.time = dateFormat.get().format(instanceDate);
        this.created = dateFormat.get().format(createdDate);

        // The clone keeps later changes to the caller's Date from altering this instance.
        this.date = (Date) instanceDate.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProductInstance that = (ProductInstance) o;

        if (time != null ? !time.equals(that.time) : that.time != null) return false;
        if (created != null ? !created.equals(that.created) : that.created != null) return false;
        return date != null ? date.equals(that.date) : that.date == null;
    }

    @Override
    public int hashCode() {
        int result = time != null ? time.hashCode() : 0;
        result = 31 * result + (created != null ? created.hashCode() : 0);
        result = 31 * result + (date != null ? date.hashCode() : 0);
        return result;
    }
}
