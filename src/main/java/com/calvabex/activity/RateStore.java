package com.calvabex.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;

import java.util.List;

public class RateStore extends MFDialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View x = inflater.inflate(R.layout.rate_store, container);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//Color.TRANSPARENT for transparent background

        String appName = MFApp.getMFAppContext().getResources().getString(R.string.appName);
        TextView tv = (TextView)x.findViewById(R.id.ratingRequest);
        // The app name is joined into the message with no punctuation after it.
        tv.setText("We're so happy you love " + appName + " it'd be really helpful if you rate us." +
                " Thanks so much for spending some time with us.");

        ((Button)x.findViewById(R.id.rateButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri = Uri.parse("market://details?id=" + MFApp.getMFAppContext().getPackageName());
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                PackageManager pm = MFApp.getMFAppContext().getPackageManager();
                // With flags 0, queryIntentActivities lists every activity that can handle the
                // intent. An empty list means nothing can open the link, and calling startActivity
                // anyway would throw ActivityNotFoundException.
                List<ResolveInfo> list = pm.queryIntentActivities(myAppLinkToMarket, 0);
                if (list.size() > 0) {
                    RateStore.this.startActivity(myAppLinkToMarket);
                } else {
                    Toast.makeText(MFApp.getMFAppContext(), "Can't open PlayStore", Toast.LENGTH_LONG).show();
                }

                // Runs on both branches, so a failed launch still closes the dialog after the
                // toast.
                RateStore.this.dismiss();
            };
        });

        ((Button)x.findViewById(R.id.remindMeLaterButton)).setOnClickListener(new View.OnClickListener() {
            // Remind-me-later and no-thanks currently behave the same: they only close the dialog.
            @Override
            public void onClick(View view) {
                RateStore.this.dismiss();
            }
        });

        ((Button)x.findViewById(R.id.noThanksButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RateStore.this.dismiss();
            }
        });

        return x;
    }
}
