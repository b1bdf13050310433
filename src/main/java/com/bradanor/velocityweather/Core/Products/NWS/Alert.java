/*
 * Immutable alert made of four strings (code, end of validity, type and text), set through a
 * fluent Builder. Fields left unset on the builder stay null. `equals` and `hashCode` use all four
 * fields null-safely, so alerts built from the same values count as duplicates in sets and maps.
 * Unlike `PolyAlert`, the end of validity is kept here as raw text, not a Date.
 */
package com.bradanor.velocityweather.Core.Products.NWS;

public final class Alert
{
    public final String code;
    public final String validEnd;
    public final String type;
    public final String text;

    public static Builder builder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private String code;
        private String validEnd;
        private String type;
        private String text;

        public Builder code(String code)
        {
            this.code = code;
            return this;
        }

        public Builder validEnd(String validEnd)
        {
            this.validEnd = validEnd;
            return this;
        }

        public Builder type(String type)
        {
            this.type = type;
            return this;
        }

        public Builder text(String text)
        {
            this.text = text;
            return this;
        }

        public Alert build()
        {
            return new Alert(this);
        }
    }

    private Alert(Builder builder)
    {
        this.validEnd = builder.validEnd;
        this.code = builder.code;
        this.type = builder.type;
        this.text = builder.text;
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

        Alert alert = (Alert) o;
        // Each field is compared null-safely: two nulls match, while a null on one side only is a
        // mismatch.
        if (code != null ? !code.equals(alert.code) : alert.code != null)
        {
            return false;
        }
        if (validEnd != null ? !validEnd.equals(alert.validEnd) : alert.validEnd != null)
        {
            return false;
        }
        if (type != null ? !type.equals(alert.type) : alert.type != null)
        {
            return false;
        }
        return text != null ? text.equals(alert.text) : alert.text == null;

    }

    @Override
    public int hashCode()
    {
        // Same fields as `equals`, combined with the multiplier 31 and 0 for null, which keeps
        // equal alerts hashing equally.
        int result = code != null ? code.hashCode() : 0;
        result = 31 * result + (validEnd != null ? validEnd.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        return result;
    }
}
