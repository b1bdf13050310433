/*
 * Holds one notice as a fixed value. A caller fills a Builder through its chained setters, and
 * build() hands that builder to the private constructor, which copies each field once. A field
 * that was never set stays null, and nothing here checks the text or that validBegin comes before
 * validEnd.
 */
package com.bradanor.velocityweather.Core.Products.Aviation;

/**
 * A notice to airmen; the times are kept as the strings the API sent
 */
public final class NOTAM
{
    public final String identifier;
    public final String issueTime;
    public final String validBegin;
    public final String validEnd;
    public final String rawText;

    private NOTAM(final Builder builder)
    {
        this.identifier = builder.identifier;
        this.issueTime = builder.issueTime;
        this.validBegin = builder.validBegin;
        this.validEnd = builder.validEnd;
        this.rawText = builder.rawText;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private String identifier;
        private String issueTime;
        private String validBegin;
        private String validEnd;
        private String rawText;

        private Builder()
        {
        }

        public Builder identifier(final String identifier)
        {
            this.identifier = identifier;
            return this;
        }

        /**
         * The setter is spelled issuetime, with a lower-case t, but it fills the issueTime field.
         */
        public Builder issuetime(final String issueTime)
        {
            this.issueTime = issueTime;
            return this;
        }

        public Builder validBegin(final String validBegin)
        {
            this.validBegin = validBegin;
            return this;
        }

        public Builder validEnd(final String validEnd)
        {
            this.validEnd = validEnd;
            return this;
        }

        public Builder rawText(final String rawText)
        {
            this.rawText = rawText;
            return this;
        }

        /**
         * Each call makes a new NOTAM from the builder's current values. Strings are immutable, so
         * later setter calls on this builder leave notices already built unchanged.
         */
        public NOTAM build()
        {
            return new NOTAM(this);
        }
    }
}
