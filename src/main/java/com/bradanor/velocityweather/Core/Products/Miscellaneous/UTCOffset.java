/*
 * Immutable record of a time zone description: abbreviation, UTC offset text, zoneinfo name, a
 * TimeZone and a daylight-saving flag. It is filled in through its Builder, where any field left
 * unset stays null or false. `equals` and `hashCode` cover all five fields and treat two nulls as
 * equal, so instances with the same values compare equal and can serve as map keys or set members.
 */
package com.bradanor.velocityweather.Core.Products.Miscellaneous;

import java.util.TimeZone;

public final class UTCOffset
{
    public final String timeZoneAbbreviation;
    public final String utcOffset;
    public final String zoneinfoName;
    public final TimeZone timeZone;
    public final boolean isDst;

    public static Builder builder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private String timeZoneAbbreviation;
        private String utcOffset;
        private String zoneinfoName;
        private TimeZone timeZone;
        private boolean isDst;

        public Builder timeZoneAbbreviation(String timeZoneAbbreviation)
        {
            this.timeZoneAbbreviation = timeZoneAbbreviation;
            return this;
        }

        public Builder utcOffset(String utcOffset)
        {
            this.utcOffset = utcOffset;
            return this;
        }

        public Builder zoneinfoName(String zoneinfoName)
        {
            this.zoneinfoName = zoneinfoName;
            return this;
        }

        public Builder timeZone(TimeZone timeZone)
        {
            this.timeZone = timeZone;
            return this;
        }

        public Builder isDst(boolean isDst)
        {
            this.isDst = isDst;
            return this;
        }

        public UTCOffset build()
        {
            return new UTCOffset(this);
        }
    }

    private UTCOffset(Builder builder)
    {
        this.timeZoneAbbreviation = builder.timeZoneAbbreviation;
        this.utcOffset = builder.utcOffset;
        this.zoneinfoName = builder.zoneinfoName;
        this.timeZone = builder.timeZone;
        this.isDst = builder.isDst;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        UTCOffset that = (UTCOffset) o;

        // The primitive flag is checked first because it is the cheapest comparison; each later
        // check treats null on both sides as a match.
        if (isDst != that.isDst)
        {
            return false;
        }
        if (timeZoneAbbreviation != null ? !timeZoneAbbreviation.equals(that.timeZoneAbbreviation) : that.timeZoneAbbreviation != null)
        {
            return false;
        }
        if (utcOffset != null ? !utcOffset.equals(that.utcOffset) : that.utcOffset != null)
        {
            return false;
        }
        if (zoneinfoName != null ? !zoneinfoName.equals(that.zoneinfoName) : that.zoneinfoName != null)
        {
            return false;
        }
        return timeZone != null ? timeZone.equals(that.timeZone) : that.timeZone == null;

    }

    @Override
    public int hashCode()
    {
        // Folds the five fields with the usual multiplier of 31 and counts a null as 0 and true as
        // 1, so objects that are equal under `equals` always get the same hash.
        int result = timeZoneAbbreviation != null ? timeZoneAbbreviation.hashCode() : 0;
        result = 31 * result + (utcOffset != null ? utcOffset.hashCode() : 0);
        result = 31 * result + (zoneinfoName != null ? zoneinfoName.hashCode() : 0);
        result = 31 * result + (timeZone != null ? timeZone.hashCode() : 0);
        result = 31 * result + (isDst ? 1 : 0);
        return result;
    }
}
