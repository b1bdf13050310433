/*
 * Draws a filled curve of hourly forecast values for one location, with hour labels along the
 * bottom and a value label and icon for each hour. For the wind graph it also draws
 * compass-direction labels above the icons. setDataAndType stores the model and graph type, then
 * posts refreshData and invalidate to the main thread. refreshData turns the hourly list into time
 * labels, scaled curve points, value labels, wind labels and icon ids, then builds the closed
 * path. onDraw only paints those prepared lists, recording each icon's rectangle so the wind
 * labels can be placed against it. Positions come from the measured size at refresh time, so the
 * view should be measured before the posted refresh runs.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import com.bradanor.velocityweather.Core.Products.Forecasts.HourlyForecast;
import com.bradanor.velocityweather.Core.Units;
import com.bradanor.velocityweather.Utilities.UnitConverter;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.utils.ImageUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;

final class GraphView extends View {

    /**
     * Pixels reserved at the bottom for hour labels; this is subtracted from the height when
     * placing the curve and the time labels.
     */
    private static final int TIME_LABEL_HEIGHT = 21;

    private static final int NUM_LABELS_PER_SCREEN = 7;
    /**
     * Selects which hourly value is plotted and which icon each hour gets; defaults to FORECAST.
     */
    private GraphType graphType = GraphType.FORECAST;
    /**
     * Set during refreshData to points offset from the time label and value label of the entry
     * whose hour matches the current hour; left unchanged when no entry matches.
     */
    Point nowp1;
    Point nowp2;

    public enum GraphType {
        FORECAST,
        PRECIP,
        WIND
    }

    private Paint paint;
    private Path dataPath;
    private List<Point> curvePoints = new ArrayList<>();
    private List<CurveLabel> timeLabels = new ArrayList<>();
    private List<CurveLabel> valueLabels = new ArrayList<>();
    private List<CurveLabel> windDirectionLabels = new ArrayList<>();
    private List<Integer> iconIds = new ArrayList<>();

    private List<IconInfo> iconInfos = new ArrayList<>();

    /**
     * These start outside the expected value range so the first value replaces both, and
     * refreshData resets them to the same values on each run.
     */
    private float highestValue = -100;
    private float lowestValue = 200;

    private BSWeatherLocationModel locationModel;

    private Context context;
    private String time;
    /**
     * Guards refreshData against re-entry; it is set at the start and cleared on both return paths
     * that follow.
     */
    private boolean refreshing = false;

    public GraphView(Context context) {
        super(context);

        this.context = context;

        this.setUpDrawing();
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        this.setUpDrawing();
    }

    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        this.setUpDrawing();
    }

    /**
     * The fill paint takes the scheme color from the controller singleton, and all three
     * constructors call this method.
     */
    private void setUpDrawing() {
        this.paint = new Paint();
        int data = Color.parseColor(BaronForecast.getInstance().getColorScheme());
        paint.setColor(data);
    }

    public void setDataAndType(BSWeatherLocationModel data, GraphType type) {
        this.locationModel = data;
        this.graphType = type;

        // The refresh is posted to the main Looper, so it runs after the current main-thread work,
        // and invalidate then schedules onDraw with the new lists.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        final GraphView f = this;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                f.refreshData();
                f.invalidate();
            }});
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (dataPath != null) {
            canvas.drawPath(dataPath, paint);
        }

        Iterator labelIterator = this.timeLabels.iterator();

        while (labelIterator.hasNext()) {
            CurveLabel time_label = (CurveLabel) labelIterator.next();
            time_label.addToCanvas(canvas);
        }

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(Color.WHITE);

        // Icons are scaled to a square whose side is a quarter of the view's height, so a 160 px
        // tall view gives 40 px icons.
        int width = (int) (getMeasuredHeight() * 0.25);

        int i = 0;

        this.iconInfos.clear();
        labelIterator = this.valueLabels.iterator();
        while (labelIterator.hasNext()) {
            CurveLabel value_label = (CurveLabel) labelIterator.next();
            value_label.addToCanvas(canvas);

            // refreshData adds one icon id per value label, so index i pairs each label with its
            // icon.
            int id = iconIds.get(i);

            Bitmap icon = BitmapFactory.decodeResource(this.context.getResources(), id);
            icon = Bitmap.createScaledBitmap(icon, width, width, false);

            float iconInfoWidth = icon.getWidth();
            float halfIcon = (float) (icon.getWidth() / 2);
            float quarterIcon = (float) (icon.getWidth() / 4);
            float iconInfoHeight = icon.getHeight();

            // The icon's left edge sits a quarter icon width left of the label's x. Its top is
            // half a width plus a full height above the label baseline. For a 40 px icon, that is
            // x minus 10 and y minus 60.
            canvas.drawBitmap(icon, value_label.x - quarterIcon, value_label.y - halfIcon - iconInfoHeight, p);

            // Each drawn rectangle is kept so the wind loop below can align to it; the list is
            // cleared at the start of every draw.
            this.iconInfos.add(new IconInfo(value_label.x - quarterIcon, value_label.y - halfIcon - iconInfoHeight, (int) iconInfoWidth, (int) iconInfoHeight));
            i++;
        }

        int ii = 0;

        // There is one wind label per hour, matching the icon rectangles recorded above, so ii
        // pairs them; graphs other than wind draw empty text.
        for(Iterator<CurveLabel> iter = windDirectionLabels.iterator(); iter.hasNext();) {
            Object wind_label = iter.next();
            float txtWidth;
            IconInfo iconInfo = iconInfos.get(ii);
            String direction = ((CurveLabel) wind_label).text;
            // The label is drawn 10 px above the icon's top, at the icon's center minus twice the
            // text width. An icon at x 100, 40 px wide, with a 15 px label gives x 90.
            txtWidth = paint.measureText(direction);
            ((CurveLabel) wind_label).y = iconInfo.y - 10f;
            ((CurveLabel) wind_label).x = iconInfo.x + iconInfo.width / 2 - txtWidth * 2f;
            ((CurveLabel) wind_label).addToCanvas(canvas);
            ii++;
        }
    }

    private void refreshData() {
        if(this.locationModel == null) {
            return;
        }

        // A refresh already in progress makes this call return without doing anything.
        if(this.refreshing) {
            return;
        }
        this.refreshing = true;

        List<HourlyForecast> data = this.locationModel.getHourlyForecasts();

        // With no hourly data, the previous lists and path stay as they were.
        if(data == null || data.size() == 0) {
            this.refreshing = false;
            return;
        }

        // On 12-hour devices, the pattern ha gives the hour plus an AM/PM marker, lowercased, such
        // as 3pm, and substring drops the last character to leave 3p. On 24-hour devices, HH gives
        // 15, and an h is appended to make 15h.
        if(!DateFormat.is24HourFormat(context)) {
            this.time = "ha";
        } else {
            this.time = "HH";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(this.time);
        TimeZone timeZone = this.locationModel.getTimezone();
        sdf.setTimeZone(timeZone);

        final Date date = new Date();

        this.highestValue = -100f;
        this.lowestValue = 200f;
        Units units = BaronForecast.getInstance().getTemperatureUnits();
        Units wunits =  BaronForecast.getInstance().getWindUnits();

        // The horizontal step is the measured width divided by the hour count in integer division.
        // For example, 1000 px over 24 hours gives 41, so labels sit at 0, 41, 82 and so on.
        float xInc = this.getMeasuredWidth() / data.size();

        this.timeLabels.clear();
        int curX = 0;
        for(int i = 0, size = data.size(); i < size; i++) {
            if (i >= data.size()) {
                break;
            }
            HourlyForecast dp = data.get(i);
            CurveLabel timeLabel = new CurveLabel();
            // Time labels sit TIME_LABEL_HEIGHT plus 10 px above the bottom edge.
            timeLabel.y = this.getMeasuredHeight() - TIME_LABEL_HEIGHT - 10;
            String time = sdf.format(dp.validBegin).toLowerCase();
            if(!DateFormat.is24HourFormat(context)) {
                timeLabel.text = time.substring(0, time.length() - 1);
            } else {
                timeLabel.text = time + "h";
            }
            timeLabel.x = curX;
            this.timeLabels.add(timeLabel);


            if (sameHour(date, dp.validBegin)) {
                // The marker point sits a tenth of the height to the right of the time label and a
                // ninth of the height above it.
                int xbuff = getMeasuredHeight() / 10;
                int ybuff = getMeasuredHeight() / 9;
                nowp1 = new Point((int) timeLabel.x + xbuff, (int) (timeLabel.y - ybuff));
            }

            curX += xInc;

            // FORECAST uses temperature and WIND uses wind speed. PRECIP, or a forecast or wind
            // hour missing its value, falls back to precipitation probability, and to 0 when that
            // is also absent.
            float value = 0;
            if(this.graphType == GraphType.FORECAST && dp.temperature != null) {
                value = (float) dp.temperature.getValue(units, units);
            } else if(this.graphType == GraphType.WIND && dp.windSpeed != null) {
                value = (float) dp.windSpeed.getValue(wunits, wunits);
            } else if(dp.precipitationProbability != null) {
                value = (float)dp.precipitationProbability.getSourceValue();
            }

            if(value < this.lowestValue) {
                this.lowestValue = value;
            }
            if(value > this.highestValue) {
                this.highestValue = value;
            }

            // PRECIP fixes the range at 0 to 100, whatever the values are.
            if(this.graphType == GraphType.PRECIP) {
                this.highestValue = 100;
                this.lowestValue = 0;
            }
        }

        this.lowestValue -= 5;

        float range = this.highestValue - this.lowestValue;

        // Only the middle fifth of the drawable height holds the curve, since trim removes 40
        // percent at the top and bottom. With a height of 221, maxVal is 200 and trim is 80.
        // Temperatures of 60 to 80 give a floor of 55, a range of 25 and a scale of 40 / 25 = 1.6.
        float maxVal = this.getMeasuredHeight() - TIME_LABEL_HEIGHT;
        float trim = 0.4f * maxVal;
        float scale = 0;
        if(range > 0) {
            scale = (maxVal - (trim * 2)) / range;
        } else {
            scale = 5;
        }

        this.curvePoints.clear();
        this.valueLabels.clear();
        this.windDirectionLabels.clear();
        this.iconIds.clear();

        ListIterator<HourlyForecast> dataListIterator = data.listIterator();
        // valueLabels and curvePoints were just cleared, so their iterators append in order, while
        // timeLabelIterator walks the time labels built above, one per entry.
        ListIterator<CurveLabel> valueLabelIterator = this.valueLabels.listIterator();
        ListIterator<Point> pointsIterator = this.curvePoints.listIterator();
        ListIterator<CurveLabel> timeLabelIterator = this.timeLabels.listIterator();

        while (dataListIterator.hasNext()) {
            HourlyForecast dp = (HourlyForecast) dataListIterator.next();
           float value = 0;
            if(this.graphType == GraphType.FORECAST && dp.temperature != null) {
                value = (float) dp.temperature.getValue(units, units);
            } else if(this.graphType == GraphType.WIND && dp.windSpeed != null) {
                value = (float) dp.windSpeed.getValue(wunits, wunits);
            } else if(dp.precipitationProbability != null) {
                value = (float)dp.precipitationProbability.getSourceValue();
            }

            // Removing the lowered floor and another 5 maps the lowest value to 0. In the example
            // above, 60 maps to 0 and 80 maps to 32 px.
            value -= this.lowestValue;
            value -= 5;
            value *= scale;

            CurveLabel time_label = (CurveLabel) timeLabelIterator.next();
            // Points are measured up from maxVal minus trim. In the example, 60 plots at y 120 and
            // 80 at y 88.
            Point p = new Point((int) time_label.x, (int) (maxVal - trim - value));
            pointsIterator.add(p);

                String valueLabel = "";
                String windLabel = "";
                if(this.graphType == GraphType.FORECAST && dp.temperature != null) {
                    valueLabel =  Math.round((float)dp.temperature.getValue(units, units)) + "º";
                } else if(this.graphType == GraphType.WIND && dp.windSpeed != null) {
                    float wind = (float) dp.windSpeed.getValue(wunits, wunits);
                    // Wind below 10 gets a leading space and is truncated to an int, so 7.8 shows
                    // as " 7".
                    if(wind < 10) {
                        valueLabel = " " + (int)wind;
                    } else {
                        valueLabel = "" + (int) wind;
                    }
                    if(dp.windDirection != null) {
                        windLabel = UnitConverter.degreesToCompass(dp.windDirection.getSourceValue());
                    }
                } else if(dp.precipitationProbability != null) {
                    valueLabel =  Math.round(dp.precipitationProbability.getSourceValue()) + "%";
                }


            CurveLabel value_label = new CurveLabel();
            value_label.text = valueLabel;
            value_label.x = p.x;
            // The value label's baseline sits an eighth of the height below the curve point.
            value_label.y = (float)(p.y + (getMeasuredHeight() / 8));
            valueLabelIterator.add(value_label);

            if (sameHour(date, dp.validBegin)) {
                int xbuff = getMeasuredHeight() / 10;
                int ybuff = getMeasuredHeight() / 15;
                nowp2 = new Point((int) value_label.x + xbuff, (int)(value_label.y + ybuff));
            }


            CurveLabel wind_label = new CurveLabel();
            wind_label.x = p.x;
            // Wind labels start at y 15, but onDraw repositions each one relative to its icon.
            wind_label.y = 15f;
            wind_label.text = windLabel;
            this.windDirectionLabels.add(wind_label);

            int id;
            // FORECAST picks the condition icon and uses the night variant when the hour is not in
            // daylight; WIND and PRECIP use fixed codes.
            if (this.graphType == GraphType.FORECAST) {
                id = ImageUtil.getSybeMexIcon(dp.weatherCodeValue, !dp.daylight);
            } else if (this.graphType == GraphType.WIND) {
                id = ImageUtil.getSybeMexIcon(9100, false);
            } else {
                id = ImageUtil.getSybeMexIcon(14, false);
            }

            this.iconIds.add(id);
        }

        this.dataPath = this.buildDataPath();

        this.refreshing = false;
    }

    /**
     * Builds a closed polygon from the bottom-left corner up to the first point's height, through
     * each point, across to the right edge at the last point's height, then down to the
     * bottom-right and back. The paint's default fill style fills the area under the curve, and at
     * least one point is required.
     */
    private Path buildDataPath() {
        Path path = new Path();

        path.moveTo(0, this.getMeasuredHeight());
        path.lineTo(0, this.curvePoints.get(0).y);

        for(int i = 0; i < curvePoints.size(); i++) {
            Point point = this.curvePoints.get(i);
            path.lineTo(point.x, point.y);
        }

        path.lineTo(this.getMeasuredWidth(), this.curvePoints.get(this.curvePoints.size() - 1).y);

        path.lineTo(this.getMeasuredWidth(), this.getMeasuredHeight());
        path.lineTo(0, this.getMeasuredHeight());
        path.close();

        return path;
    }

    /**
     * Compares only the hour of day in GMT and ignores the date, so 14:00 GMT on one day matches
     * 14:00 GMT on the next.
     */
    private Boolean sameHour(Date now, Date forecast) {
        GregorianCalendar nc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        nc.setTime(now);
        int nh = nc.get(Calendar.HOUR_OF_DAY);

        GregorianCalendar fc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        fc.setTime(forecast);
        int fh = fc.get(Calendar.HOUR_OF_DAY);

        if (nh == fh) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * One positioned text item drawn in white; its text size is a tenth of the view's measured
     * height when the label is created.
     */
    private class CurveLabel {

        public float x;
        public float y;
        public String text;

        private Paint paint;

        public CurveLabel() {
            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.paint.setStrokeWidth(1);
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(getResources().getColor(R.color.white));
            this.paint.setTextSize(getMeasuredHeight() / 10);
        }

        public void addToCanvas(Canvas canvas) {
            canvas.drawText(this.text, this.x, this.y, this.paint);
        }
    }


    /**
     * Top-left corner and size of one drawn icon, rebuilt on every draw for placing wind labels.
     */
    private class IconInfo {

            public float x;
            public float y;
            public int width;
            public int height;

        public IconInfo(float x, float y, int w, int h) {
            this.x = x;
            this.y = y;
            this.width = w;
            this.height = h;
        }

    }
}
