/*
 * Asks the user, in a title-less dialog, whether they love the app, naming the app from its string
 * resources. Either answer replaces this dialog with a follow-up dialog on the same fragment
 * manager: No opens RateFeedback, Yes opens RateStore. Each handler shows the next dialog before
 * dismissing this one.
 */
package com.calvabex.activity;

import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;

public class RateLike extends MFDialogFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STYLE_NO_TITLE removes the dialog title bar, and the Holo light no-action-bar theme
		// supplies the rest of the dialog look.
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View x = inflater.inflate(R.layout.rate_like, container);

        // With the window background cleared, only the inflated layout's own background shows
        // around the content.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//Color.TRANSPARENT for transparent background

        String appName = MFApp.getMFAppContext().getResources().getString(R.string.appName);
        TextView tv = (TextView)x.findViewById(R.id.ratingThankYou);
        tv.setText("Do you love " + appName + "?");

        ((Button)x.findViewById(R.id.rateNo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager manager = getFragmentManager();
                MFDialogFragment frag = new RateFeedback();
                frag.show(manager, "RateFeedback");
                // Dismissed after the follow-up is shown, so the manager and this fragment are
                // still in use when show() runs.
                RateLike.this.dismiss();
            }
        });

        ((Button)x.findViewById(R.id.rateYes)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager manager = getFragmentManager();
                MFDialogFragment frag = new RateStore();
                frag.show(manager, "RateStore");
                RateLike.this.dismiss();
            }
        });

        return x;
    }
}
