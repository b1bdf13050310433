/*
 * Shows a single-choice dialog that reads the current forecast units from the BaronForecast
 * singleton to preselect an option, and writes the picked option back to that singleton before
 * closing itself.
 */
package com.sybemex.forecastsdk.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;

public class UnitPrefsDialog extends android.support.v4.app.DialogFragment
{
   private BaronForecast.BSForecastUnits units = BaronForecast.BSForecastUnits.Standard;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      AlertDialog.Builder builder = new android.app.AlertDialog.Builder( getActivity() );

      builder.setTitle("Select Units");

      // The preselected index follows getUseMetric: 0 when the units are Metric, 1 otherwise. The
      // click handler uses the same mapping in reverse.
      builder.setSingleChoiceItems(R.array.unitOptions, getUseMetric()? 0 : 1, new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            // Index 0 sets Metric and any other index sets Standard, so a tap takes effect at once
            // with no confirm button.
            if ( which == 0 )
            {
               BaronForecast.getInstance().setForecastUnits( BaronForecast.BSForecastUnits.Metric );
            }
            else
            {
               BaronForecast.getInstance().setForecastUnits( BaronForecast.BSForecastUnits.Standard );
            }

            getDialog().dismiss();
         }
      });

      final Dialog dlg = builder.create();
      // Tapping outside closes the dialog without touching the stored units.
      dlg.setCanceledOnTouchOutside(true);

      return dlg;
   }

   /**
    * True only when the singleton currently reports Metric units.
    */
   public boolean getUseMetric()
   {

      return (BaronForecast.getInstance().getUnits() == BaronForecast.BSForecastUnits.Metric);

   }



}
