/*
 * Dialog fragment that asks for written feedback and sends it through an email app, with app and
 * device details appended to the message. Send reads the text box, builds an ACTION_SEND intent to
 * the configured feedback address and closes the dialog; No thanks only closes it.
 */
package com.calvabex.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;

public class RateFeedback extends MFDialogFragment {
    private final int ACTION_ID = 1;

    public RateFeedback() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Untitled Holo light dialog theme, set in onCreate before the dialog is built.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.rate_feedback, container);

        //get rid of border boundary with rounded corner
        final Drawable d = new ColorDrawable(Color.TRANSPARENT);
        getDialog().getWindow().setBackgroundDrawable(d);

        TextView tv = (TextView)view.findViewById(R.id.ratingRequest);
        // The app name comes from the app context's string resources, so the prompt names this
        // app.
        tv.setText("Please let us know how to make " + MFApp.getMFAppContext().getResources().getString(R.string.appName) + " better for you.");
        
        Button rateNoThanks = (Button)view.findViewById(R.id.rateNoThanks);
        rateNoThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
        Button rateSend = (Button)view.findViewById(R.id.rateSend);
        rateSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read when Send is tapped, so an empty box still sends the technical
                // details.
                EditText e1 = (EditText)view.findViewById(R.id.ratingFeedback);
                String text = e1.getText().toString();
                sendEmail(text);
                dismiss();
            }
        });
        
        return view;
    }

    /**
     * Builds the body as the feedback, then a block with the app build, OS release and display,
     * maker and model, Android ID and serial, each on its own line.
     */
    private void sendEmail(String feedback) {
    	final String feedbackEmailId = new ConfigPrefs.AppPrefs(MFApp.getMFAppContext()).getFeedbackEmailId();
        Intent email = new Intent(Intent.ACTION_SEND);
        
        try {
			String ph_make = Build.MANUFACTURER + " (" + Build.MODEL + ")";
			String android_id = Settings.Secure.getString(MFApp.getMFAppContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
			String ph_serial = Build.SERIAL;
			String ph_os_version = Build.VERSION.RELEASE + " (" + Build.DISPLAY + ")";
			String app_version = "App build# " + getString(R.string.appVersionString);
			String text = feedback + "\n";
			text += "*-------------------*\n";
			text += "*Technical Details*\n";
			text += app_version + "\n";
			text += "OS v " + ph_os_version + ";\n";
			text += "Phone Model " + ph_make + "\n";
			text += "Android ID: " + android_id + "\n";
			text += "Serial: " + ph_serial + "\n";
			text += "*-------------------*\n\n";
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{feedbackEmailId});
            email.putExtra(Intent.EXTRA_SUBJECT, new ConfigPrefs.AppPrefs(MFApp.getMFAppContext()).getPaperName() + " Rating Feedback");
            email.putExtra(Intent.EXTRA_TEXT, text);
            // The message/rfc822 type narrows the match to apps that handle email messages.
            email.setType("message/rfc822");
            // When no activity matches, ActivityNotFoundException leads to a chooser for the same
            // intent; any other failure is printed and the feedback is dropped.
            startActivity(email);
        }
        catch (ActivityNotFoundException e) {
            startActivity(Intent.createChooser(email, "Submit Ratings Feedback"));
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
    }
}
