/*
 * Header view showing today's date and the location's nickname and actual name. It extends plain
 * LinearLayout rather than BaseDataView, so it has no pause or resume hooks, and its owner must
 * call destroy to unregister. setLocation registers a core-location listener whose name-change
 * callback posts populateFields to the main looper; the other two callbacks do nothing. The
 * constructor also runs populateFields, which shows placeholders until a location is set.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.models.BSCoreLocationModelListener;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;

import java.text.SimpleDateFormat;
import java.util.Date;

final class CurrentLocationView extends LinearLayout {

    private View view = null;

    private Context context;

    private BSCoreLocationModelListener locListener;

    private BSWeatherLocationModel location;

    private TextView tv_date;
    private TextView tv_nickname;
    private TextView tv_actualname;

    public CurrentLocationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.setOrientation(VERTICAL);

        view = LayoutInflater.from(context).inflate(R.layout.view_currentlocation, this, true);

        // The field is always null at this point in the constructor, so the listener is always
        // created. destroy removes this single instance.
        if(locListener == null) {
            locListener = new BSCoreLocationModelListener() {

                @Override
                public void locationChanged() {
                }

                @Override
                public void locationNameChanged() {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            populateFields();
                        }
                    });
                }

                @Override
                public void didUpdateTimezone() {
                }
            };
        }

        populateFields();
    }

    /**
     * Precondition: location must be non-null. Calling this adds the listener to the new model and
     * then refreshes all fields.
     */
    public void setLocation(BSWeatherLocationModel location){
        this.location = location;
        this.location.addCoreLocationListener(locListener);
        populateFields();
    }

    /**
     * Only unregisters the listener. The location reference is kept.
     */
    public void destroy(){
        if(this.location != null){
            this.location.removeCoreLocationListener(locListener);
        }
    }

    /**
     * The guard returns early if view or context is unset. Both are assigned in the constructor
     * before the first call.
     */
    private void populateFields(){
        if(this.view == null || this.context == null){
            return;
        }
        Date date = new Date();
        // The pattern gives the full weekday name, abbreviated month, two-digit day and four-digit
        // year in the default locale. The date is taken only when this method runs, so the header
        // does not change at midnight by itself.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE / MMM dd, yyyy");

        this.tv_date = (TextView) view.findViewById(R.id.tv_locCurrentDate);
        this.tv_nickname = (TextView) view.findViewById(R.id.tv_locNickName);
        this.tv_actualname = (TextView) view.findViewById(R.id.tv_locActualName);

        this.tv_date.setText(sdf.format(date));

        // Missing names fall back differently: the nickname to "---" and the actual name to a
        // single space, which keeps that line's height.
        if(location != null){
            if(location.getNickName() != null) {
                this.tv_nickname.setText(location.getNickName());
            } else {
                this.tv_nickname.setText("---");
            }

            if(location.getActualName() != null){
                this.tv_actualname.setText(location.getActualName());
            } else {
                this.tv_actualname.setText(" ");
            }
        } else {
            this.tv_nickname.setText("---");
            this.tv_actualname.setText(" ");
        }
    }
}
