/*
 * Draws the daylight arc: the upper half of a circle centred on the bottom edge, filled from the
 * left in proportion to how much of the time between sunrise and sunset has passed. A dashed white
 * outline, sunrise and sunset icons at the arc's ends and their times complete the drawing.
 * setData stores the model and invalidates, and refreshData only invalidates, for redraws after
 * the model's timezone changes. Nothing is drawn until a model is set. From then on the model must
 * have sun events with rise and set times.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;

import java.text.SimpleDateFormat;
import java.util.Date;

final class SunMoonView extends View {

    /**
     * Model read on every onDraw; it stays null until setData is called.
     */
    private BSWeatherLocationModel locationModel;
    private Paint paint;
    private String time;
    private Context context;


    public SunMoonView(Context context) {
        super(context);
        this.context =context;
        setUpDrawing();
    }

    public SunMoonView(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context =context;
        setUpDrawing();
    }

    public SunMoonView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        this.context =context;
        setUpDrawing();
    }

    /**
     * Text drawn at a given baseline point. Its size is a tenth of the enclosing view's measured
     * height, read when the label is created inside onDraw, so a 200 px tall view gives 20 px
     * text.
     */
    private class CurveLabel
    {
        public float x;
        public float y;

        public String text;

        private Paint paint;
        public CurveLabel()
        {
            setupPaint();
        }
        public CurveLabel(float x, float y, String text)
        {
            setupPaint();

            this.x = x;
            this.y = y;
            this.text = text;
        }
        private void setupPaint()
        {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getResources().getColor(R.color.white));
            int size = (int) (getMeasuredHeight() / 10);
            paint.setTextSize(size);
        }

        public void addToCanvas(Canvas canvas)
        {
            canvas.drawText(text, x, y, paint);
        }
    }


    /**
     * Puts the scheme colour into the paint field; onDraw builds its own paints for each draw.
     */
    private void setUpDrawing(){
        paint = new Paint();
        paint.setColor(Color.parseColor(BaronForecast.getInstance().getColorScheme()));
    }

    public void setData(BSWeatherLocationModel loc) {
        this.locationModel = loc;
        invalidate();
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.locationModel == null) {
            return;
        }

        float y = getMeasuredHeight();
        int x = getMeasuredWidth();

        // The radius is 90% of the height, so with the centre on the bottom edge the top of the
        // arc sits 10% below the top of the view; a height of 200 gives a radius of 180.
        float radius = y * .9F;

        int midX = getMeasuredWidth()/2;
        int midY = getMeasuredHeight();

        Date start = this.locationModel.getSunEvents().riseTime;
        Date end = this.locationModel.getSunEvents().setTime;

        // Full width of the arc, which is the distance the fill travels from sunrise to sunset.
        float animateX = radius * 2.0F;
        // The duration is an absolute value; ts is negative before sunrise, so the arc stays
        // empty.
        long duration = Math.abs(end.getTime()-start.getTime());
        long ts = (new Date()).getTime() - start.getTime();

        // Example: rise at 06:00, set at 18:00 and now 12:00 give ts = 6 h, duration = 12 h and
        // rawprogress 0.5; with radius 180, animateX is 360 and progress is 180, so the fill
        // reaches the centre line.
        float rawprogress = (float)ts/(float)duration;
        float progress = (rawprogress*animateX);

        // After sunset the fill is capped at the full width; before sunrise it is set to zero.
        if (progress > animateX) {
            progress = animateX;
        } else {
            if (ts <0) {
                progress = 0.0F;
            }
        }


        Paint filled = new Paint();
        filled.setAntiAlias(true);
        filled.setColor(Color.parseColor(BaronForecast.getInstance().getColorScheme()));
        filled.setStyle(Paint.Style.FILL);

        // Saving and restoring limit the clip to the filled shape, so the outline, icons and
        // labels below are drawn unclipped.
        canvas.save();
        // Set the clipping area to be a subset of the view
        float clipX = midX-radius;
        // The clip starts at the arc's left end, clipX, and reaches progress pixels to the right,
        // so only that slice of the filled circle shows.
        canvas.clipRect(clipX, 0, progress+clipX, y);
        canvas.drawCircle(midX, midY, radius, filled);

        canvas.restore();


        Paint outlined = new Paint();
        outlined.setAntiAlias(true);
        outlined.setColor(Color.WHITE);
        outlined.setStyle(Paint.Style.STROKE);
        // Dashes of 5 px drawn with 10 px gaps.
        outlined.setPathEffect(new DashPathEffect(new float[]{5, 10}, 0));
        outlined.setStrokeWidth(5);

        //Draw circle
        canvas.drawCircle(midX, midY, radius, outlined);

        filled = new Paint();
        filled.setAntiAlias(true);
        filled.setColor(Color.WHITE);



        if (!DateFormat.is24HourFormat(context)) {
            time  = "h:mma";
        } else {
            time = "HH:mm";
        }

        SimpleDateFormat formatter = new SimpleDateFormat(time);
        formatter.setTimeZone(this.locationModel.getTimezone());

        //Draw Left Icon
        int size = (int) (getMeasuredHeight() * .35);
        // Icons are sized to 35% of the height, e.g. 70 px for a 200 px view, and each one is
        // decoded and scaled on every draw.
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.sunrise);
        Bitmap resized = Bitmap.createScaledBitmap(bm, size, size, false);
        int diffY = 30;
        int diffX = 20;
        // Places the sunrise icon 20 px left of the arc's left end and raises its bottom 30 px
        // above the view's bottom edge.
        canvas.drawBitmap(resized,  clipX - (resized.getWidth() + diffX),
                (y - size) - diffY,filled);

        //Draw rise text
        filled = new Paint();
        filled.setAntiAlias(true);
        filled.setColor(Color.WHITE);
        // The sunrise time starts one icon width plus 10 px left of the arc's end, with its
        // baseline on the bottom edge.
        CurveLabel sunRise = new CurveLabel(clipX - (resized.getWidth()+10), y, formatter.format(this.locationModel.getSunEvents().riseTime).toLowerCase()  );
        sunRise.addToCanvas(canvas);

        //Draw Right Icon
        bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.sunset);
        resized = Bitmap.createScaledBitmap(bm, size, size, false);
        // Mirrors the sunrise icon, 20 px right of the arc's right end.
        canvas.drawBitmap(resized, midX + radius + diffX, (y - size) - diffY, filled);

        // The sunset time starts 30 px right of the arc's end, with its baseline 10 px above the
        // bottom.
        CurveLabel sunSet = new CurveLabel(midX + radius + 30, y - 10, formatter.format(this.locationModel.getSunEvents().setTime).toLowerCase());
        sunSet.addToCanvas(canvas);

    }


    // call to refresh the sun/moon data
    public void refreshData(){
        invalidate();
    }

}
