/*
 * Picks the PointQuery subtype that matches the keys a point-query JSON object carries: a numeric
 * value with units, free text, or a directional vector, with an empty result as the fallback. The
 * checks run in a fixed order, so the first matching branch wins and any other keys are ignored.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Products.PointQuery.EmptyPointQuery;
import com.bradanor.velocityweather.Core.Products.PointQuery.NumericPointQuery;
import com.bradanor.velocityweather.Core.Products.PointQuery.PointQuery;
import com.bradanor.velocityweather.Core.Products.PointQuery.TextPointQuery;
import com.bradanor.velocityweather.Core.Products.PointQuery.VectorPointQuery;

import org.json.JSONObject;

class PointQueryParser implements Parser {
    @Override
    public Object parse(JSONObject object) {
        return parsePointQuery(object);
    }

    public PointQuery parsePointQuery(JSONObject obj) {

        PointQuery ret;

        // The prefixed numeric form is tested first because an object with value, units and prefix
        // would also satisfy the next branch and lose its prefix.
        if (obj.has("value") && obj.has("units") && obj.has("prefix")) {
            DataValue dv = DataValue.build(obj.optDouble("value"), obj.optString("units"));
            ret = new NumericPointQuery(null, dv, obj.optString("prefix"));

        } else if (obj.has("value") && obj.has("units")) {
            DataValue dv = DataValue.build(obj.optDouble("value"), obj.optString("units"));
            ret = new NumericPointQuery(null, dv);

        } else if (obj.has("text")) {
            // Text is considered only when value and units are not both present; for example,
            // {value, units, text} becomes a NumericPointQuery and the text is dropped.
            ret = new TextPointQuery(null, obj.optString("text"));

        } else if (obj.has("from_cardinal_direction")
                && obj.has("from_direction")
                && obj.has("magnitude")
                && obj.has("magnitude_units")) {

            // A full "from" vector is preferred over a "to" vector when an object carries both.
            String cardinalDirection = obj.optString("from_cardinal_direction");
            // The direction is read as an integer, so a fractional value is truncated.
            int direction = obj.optInt("from_direction");
            DataValue dv = DataValue.build(obj.optDouble("magnitude"), obj.optString("magnitude_units"));
            ret = new VectorPointQuery(null, cardinalDirection, direction, dv);

        } else if (obj.has("to_cardinal_direction")
                && obj.has("to_direction")
                && obj.has("magnitude")
                && obj.has("magnitude_units")) {

            String cardinalDirection = obj.optString("to_cardinal_direction");
            int direction = obj.optInt("to_direction");
            DataValue dv = DataValue.build(obj.optDouble("magnitude"), obj.optString("magnitude_units"));
            ret = new VectorPointQuery(null, cardinalDirection, direction, dv);

        } else if (obj.has("magnitude") && obj.has("magnitude_units")) {
            // Magnitude alone, with no complete direction pair, yields a vector without a
            // direction.
            DataValue dv = DataValue.build(obj.optDouble("magnitude"), obj.optString("magnitude_units"));
            ret = new VectorPointQuery(null, dv);

        } else if (obj.has("to_cardinal_direction") && obj.has("to_direction")) {
            // Direction-only vectors come last, so they apply only when the magnitude or its units
            // are missing.
            String cardinalDirection = obj.optString("to_cardinal_direction");
            int direction = obj.optInt("to_direction");

            ret = new VectorPointQuery(null, cardinalDirection, direction);

        } else if (obj.has("from_cardinal_direction") && obj.has("from_direction")) {
            String cardinalDirection = obj.optString("from_cardinal_direction");
            int direction = obj.optInt("from_direction");

            ret = new VectorPointQuery(null, cardinalDirection, direction);

        } else {
            // Anything unmatched, including an empty object, becomes an EmptyPointQuery rather
            // than null.
            ret = new EmptyPointQuery(null);
        }

        return ret;
    }
}
