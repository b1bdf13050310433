/*
 * Shared helpers for the map screens: a gate that caps how many queued tasks run at once on a
 * scheduled thread pool, two unit converters that turn raw weather readings into display strings,
 * plain Fahrenheit and Celsius conversions, date and time formatting, a compass-point table and an
 * action-bar tab listener that swaps fragments. TaskGate feeds tasks in arrival order through one
 * queue guarded by its own monitor. The converters read the unit from its last letter through
 * getUnitsChar. The only state kept between calls is TaskGate's queue and counter and each
 * TabListener's fragment.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;

import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.utils.Logger;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class MapUtils
{
	private static final String TAG = "BaronWx:Util";
	/**
	 * Executor that runs submitted tasks on the wrapped pool but with at most limit of them
	 * running at once; the rest wait in pendingTasks and are picked up by launchers that are
	 * already running instead of getting threads of their own.
	 */
	public static class TaskGate implements Executor
	{
		private final ScheduledThreadPoolExecutor executor;
		private final int limit;
		/**
		 * Number of TaskLauncher loops submitted and not yet finished; it changes only inside
		 * synchronized methods, so it stays between 0 and limit.
		 */
		private int active = 0;
		/**
		 * Holds tasks in arrival order: add appends at the tail and pop takes from the head.
		 */
		private final LinkedList<Runnable> pendingTasks = new LinkedList<>();

		public TaskGate(final ScheduledThreadPoolExecutor executor, final int limit)
		{
			this.executor = executor;
			this.limit = limit;
		}

		/**
		 * Queues the task first and starts a launcher only when below the limit. Example with
		 * limit 2: three quick calls start two launchers and leave the third task queued, and
		 * whichever launcher finishes first runs it. Because getTask lowers active under the same
		 * lock, a task queued just as a launcher exits still gets a new launcher.
		 */
		@Override
		public synchronized void execute(final Runnable runnable)
		{
			pendingTasks.add(runnable);

			if (active < limit)
			{
				executor.execute(new TaskLauncher());
				++active;
			}
		}
		/**
		 * The delay runs on the pool's scheduler, and only then is the task passed to execute, so
		 * delayed tasks still count against the limit instead of running straight on the pool.
		 */
		public void schedule(final Runnable task, int delay, TimeUnit unit)
		{
			executor.schedule(new Runnable() {
				@Override public void run()
				{
					TaskGate.this.execute(task);
				}
			}, delay, unit);
		}

		/**
		 * Lowering active here, in the same synchronized step that finds the queue empty, is what
		 * lets execute start a new launcher; lowering it after returning would let a task be
		 * queued with no launcher left to run it.
		 */
		private synchronized Runnable getTask()
		{
			if (pendingTasks.isEmpty())
			{
				--active;
				return null;
			}

			return pendingTasks.pop();
		}

		private class TaskLauncher implements Runnable
		{
			@Override public void run()
			{
				// Keeps draining the shared queue so one pooled thread serves many tasks; the loop
				// ends only when getTask reports the queue empty.
				for (;;)
				{
					final Runnable runnable = getTask();
					if (runnable == null)
						return; // Exit the thread if no other tasks are available.

					try
					{
						runnable.run(); // Run the task.
					}
					catch (final Exception e)
					{
						// A failing task is logged and the loop goes on, so one exception does not
						// stop the tasks still queued behind it.
						Logger.eLog(TAG, "Background task failed", e);
					}
				}
			}
		}
	}
	private static final String DegreesSymbol = "\u00B0";
	private static final String DegreesFahrenheitSymbol = DegreesSymbol+"F";
	private static final String DegreesCelsiusSymbol = DegreesSymbol+"C";
	/**
	 * Takes the unit from its last letter in upper case, so "°F", "F" and "f" all give 'F'; an
	 * empty string gives '?', which matches none of the converters' branches.
	 */
	private static char getUnitsChar(final String unit)
	{
		if (unit.length() == 0)
			return '?';
		return Character.toUpperCase(unit.charAt(unit.length() - 1));
	}
	/**
	 * Each method returns a ready-to-show string with the value rounded and a unit label; when the
	 * given unit is not one it converts from, the value and unit string are shown unchanged.
	 */
	public interface UnitsConversion
	{
		String getTemperature(final float temperature, final String unit, boolean units);
		String getSpeed(final float windSpeed, final String unit);
		String getDistance(final float distance, final String unit);
		String getPressure(final float pressure, final String unit);
	}
	public static final UnitsConversion METRIC_UNITS_CONVERSION = new MetricUnitsConversion();
	public static final UnitsConversion ENGLISH_UNITS_CONVERSION = new EnglishUnitsConversion();
	public static class MetricUnitsConversion implements UnitsConversion
	{
		@Override public String getTemperature(final float temperature, String unit, boolean units)
		{
			float newTemperature = temperature;
			String newUnit = unit;
			final char unitChar = getUnitsChar(unit);
			// Example: 98.6 with unit "F" becomes 37.0, shown as "37°C". A unit ending in anything
			// other than F, K or C keeps the original number and unit text.
			if (unitChar == 'F')
			{
				newTemperature = (temperature - 32.0f) * 5.0f / 9.0f;
				newUnit = DegreesCelsiusSymbol;
			}
			else if (unitChar == 'K')
			{
				newTemperature = temperature - 273.15f;
				newUnit = DegreesCelsiusSymbol;
			}
			else if (unitChar == 'C')
			{
				newUnit = DegreesCelsiusSymbol;
			}
			// When units is false only the rounded number is returned, without any degree sign.
			return units ? String.format("%1$.0f%2$s", newTemperature, newUnit) : String.format("%1$.0f", newTemperature);
		}
		@Override public String getSpeed(final float windSpeed, String unit)
		{
			float newWindSpeed = windSpeed;
			String newUnit = unit;
			// Matches the whole string exactly, so only "mph" is converted; 10 mph gives 4.47 and
			// shows as "4 m/s".
			if (unit.equals("mph"))
			{
				newWindSpeed = (float) (windSpeed * 0.4470400004);
				newUnit = "m/s";
			}
			return String.format("%1$.0f %2$s", newWindSpeed, newUnit);
		}
		@Override public String getDistance(final float distance, String unit)
		{
			float newDistance = distance;
			String newUnit = unit;
			// Both miles and metres end up in kilometres: 5000 "m" gives 5.0 and shows as "5 km";
			// "km" itself passes through unchanged.
			if (unit.equals("mi"))
			{
				newDistance = (float) (distance * 1.609344);
				newUnit = "km";
			}
			else if (unit.equals("m"))
			{
				newDistance = (float) (distance * 0.001);
				newUnit = "km";
			}
			return String.format("%1$.0f %2$s", newDistance, newUnit);
		}
		@Override public String getPressure(final float pressure, String unit)
		{
			float newPressure = pressure;
			String newUnit = unit;
			// Inches are converted to hectopascals and shown with no decimals: 29.92 "in" gives
			// about 1013.2 and shows as "1013 hPa".
			if (unit.equals("in"))
			{
				newPressure = (float) (pressure * 33.8638866667);
				newUnit = "hPa";
			}
			return String.format("%1$.0f %2$s", newPressure, newUnit);
		}
	}
	public static class EnglishUnitsConversion implements UnitsConversion
	{
		@Override public String getTemperature(final float temperature, final String unit, boolean units)
		{
			float newTemperature = temperature;
			String newUnit = unit;
			final char unitChar = getUnitsChar(unit);
			if (unitChar == 'C')
			{
			   // Example: 20 with unit "°C" becomes 68.0, shown as "68°F".
			   newTemperature = ((9.0f * temperature) / 5.0f) + 32.0f;
			   newUnit = DegreesFahrenheitSymbol;
			}
			else if (unitChar == 'K')
			{
			   // Kelvin is first taken to Celsius, then to Fahrenheit: 300 K gives 26.85 °C, then
			   // 80.33, shown as "80°F".
			   newTemperature = (((9.0f * (temperature - 273.15f)) / 5.0f) + 32.0f);
			   newUnit = DegreesFahrenheitSymbol;
			}
			else if (unitChar == 'F')
			{
				newUnit = DegreesFahrenheitSymbol;
			}
			return units ? String.format("%1$.0f%2$s", newTemperature, newUnit) : String.format("%1$.0f", newTemperature);
		}
		@Override public String getSpeed(final float windSpeed, final String unit)
		{
			float newWindSpeed = windSpeed;
			String newUnit = unit;
			if (unit.equals("m/s"))
			{
				// Only "m/s" is converted: 5 m/s gives about 11.18 and shows as "11 mph".
				newWindSpeed = (float) (windSpeed * 2.23693629);
				newUnit = "mph";
			}
			return String.format("%1$.0f %2$s", newWindSpeed, newUnit);
		}
		@Override public String getDistance(final float distance, final String unit)
		{
			float newDistance = distance;
			String newUnit = unit;
			// Only metres are converted here, so "km" is shown as it is: 10000 "m" gives about
			// 6.21 and shows as "6 mi".
			if (unit.equals("m"))
			{
				newDistance = (float) (distance * 0.000621371192);
				newUnit = "mi";
			}
			return String.format("%1$.0f %2$s", newDistance, newUnit);
		}
		@Override public String getPressure(final float pressure, final String unit)
		{
			float newPressure = pressure;
			String newUnit = unit;
			if (unit.equals("hPa"))
			{
				newPressure = (float) (pressure * 0.0295299830714);
				newUnit = "in";
			}
			// Uses two decimals, unlike the other formats, because inch readings need them:
			// 1013.25 hPa gives "29.92 in".
			return String.format("%1$.2f %2$s", newPressure, newUnit);
		}
	}

	/**
	 * Compares the whole string, so only the bare letters "C" and "K" convert; anything else, "°C"
	 * included, returns the value unchanged.
	 */
	static float getFahrenheit(final float temperature, final String unit)
	{
		if (unit.equals("C"))
		{
			return (temperature * 9.0f / 5) + 32;
		}
		else if (unit.equals("K"))
		{
			return ((temperature - 273.15f) * 9.0f / 5) + 32;
		}
		return temperature;
	}
	/**
	 * Same exact-match rule as getFahrenheit, with "F" and "K" as the units it converts from.
	 */
	static float getCelsius(final float temperature, final String unit)
	{
		if (unit.equals("F"))
		{
			return (temperature - 32) * 5.0f / 9.0f;
		}
		else if (unit.equals("K"))
		{
			return temperature - 273.15f;
		}
		return temperature;
	}
	public static String dateStr(final Calendar dateTime)
	{
		// Calendar months start at zero, hence the +1; fields are not zero-padded and come in
		// month/day/year order.
		return String.format("%1$d/%2$d/%3$d", dateTime.get(Calendar.MONTH) + 1, dateTime.get(Calendar.DATE), dateTime.get(Calendar.YEAR));
	}

	/**
	 * Builds the hour, optional minutes, AM/PM marker and optional short zone name, depending on
	 * the device's 24-hour setting.
	 */
	public static String timeStr(final Calendar dateTime, final boolean showMinutes, final boolean includeTimeZone)
	{
		boolean showMinutes_ = showMinutes;
		final StringBuilder sb = new StringBuilder();
		final Context context = BaronForecast.getInstance().getApplicationContext();
		// In 24-hour mode minutes are always shown, whatever showMinutes says, so 14:05 prints as
		// "14:05" and never as a bare "14".
		if (DateFormat.is24HourFormat(context))
		{
			sb.append(dateTime.get(Calendar.HOUR_OF_DAY));
			showMinutes_ = true;
		}
		else
		{
			int hours = dateTime.get(Calendar.HOUR);
			// Calendar.HOUR runs from 0 to 11, so noon and midnight would print as 0; both are
			// shown as 12.
			sb.append(hours == 0 ? 12 : hours);
		}

		if (showMinutes_)
			sb.append(String.format(":%02d", dateTime.get(Calendar.MINUTE)));

		// The space before AM/PM appears only when minutes were printed: "2:05 PM" but "2PM".
		if (!DateFormat.is24HourFormat(context))
		{
			if (showMinutes_)
				sb.append(' ');
			sb.append(String.format("%s", dateTime.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM"));
		}

		if (includeTimeZone)
		{
			final TimeZone timeZone = dateTime.getTimeZone();
			sb.append(' ');
			// The short name depends on whether daylight time is in effect at this calendar's
			// instant, so the same zone may show different names in different seasons.
			sb.append(timeZone.getDisplayName(timeZone.inDaylightTime(dateTime.getTime()), TimeZone.SHORT));
		}
		return sb.toString();
	}

	/**
	 * Seventeen entries: the 16 compass points from N clockwise in steps of 22.5 degrees, with N
	 * again at index 16 so that index also maps to north.
	 */
	public static final String[] dirNames = new String[] { "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW", "N" };

	/**
	 * Shows one fragment per action-bar tab, creating it the first time the tab is selected and
	 * then attaching and detaching that same instance.
	 */
	public static class TabListener<T extends Fragment> implements ActionBar.TabListener
	{
		private Fragment fragment;
		private final String tag;
		private final Class<T> cls;
		private final AppCompatActivity activity;
		private final Bundle args;

		public TabListener(AppCompatActivity activity, String tag, Class<T> cls, Bundle args)
		{
			this.activity = activity;
			this.tag = tag;
			this.cls = cls;
			this.args = args;

			FragmentManager fragmentManager = activity.getSupportFragmentManager();

			// If a fragment for this tab already exists and is attached,
			// detach it, because the initial state is that a tab isn't shown.
			this.fragment = fragmentManager.findFragmentByTag(tag);
			// A fragment with this tag can already exist, for example when the activity is
			// recreated; it is detached so that every tab starts out hidden until it is selected.
			if (this.fragment != null && !this.fragment.isDetached())
			{
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.detach(this.fragment);
				ft.commit();
			}
		}

		public TabListener(AppCompatActivity activity, String tag, Class<T> cls)
		{
			this(activity, tag, cls, null);
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
		{
			// The fragment is created on first selection only and added under the tag, which lets
			// the constructor find it again by that tag later.
			if (this.fragment == null)
			{
				// No fragment yet: instantiate and add it to the activity.
				this.fragment = Fragment.instantiate(this.activity, this.cls.getName(), this.args);
				ft.add(android.R.id.content, this.fragment, this.tag);
			}
			else
				ft.attach(this.fragment);
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
		{
			// Detaching keeps the fragment instance so that reselecting the tab reattaches it
			// rather than building a new one.
			if (this.fragment != null)
				ft.detach(this.fragment);
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
		{
		}

	}
}
