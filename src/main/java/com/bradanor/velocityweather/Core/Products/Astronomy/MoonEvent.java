/*
 * Immutable value that pairs a moon event kind with the moment it happens. Equality and hashing
 * cover both fields, so events built from equal strings and equal Dates compare equal and hash
 * alike.
 */
package com.bradanor.velocityweather.Core.Products.Astronomy;

import android.support.annotation.NonNull;
import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

public final class MoonEvent {

    public static final String NO_DATA = "No data";
    public static final String RISE = "Rise";
    public static final String SET = "Set";
    public static final String TRANSIT = "Transit";

    /**
     * The constants above double as the allowed values for lint checks through this annotation;
     * with SOURCE retention nothing is enforced at runtime, and the constructor accepts any
     * String.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            NO_DATA,
            RISE,
            SET,
            TRANSIT
    })
    public @interface Type {
    }

    public final String type;
    public final Date time;

    public MoonEvent(String type, @NonNull Date time) {
        this.type = type;
        this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final MoonEvent moonEvent = (MoonEvent) o;

        if (type != null ? !type.equals(moonEvent.type) : moonEvent.type != null) return false;
        return time != null ? time.equals(moonEvent.time) : moonEvent.time == null;
    }

    @Override
    public int hashCode() {
        // Null fields count as 0, so an event whose type and time are both null hashes to 31 * 0 +
        // 0 = 0.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (time != null ? time.hashCode() : 0);
        return result;
    }
}
