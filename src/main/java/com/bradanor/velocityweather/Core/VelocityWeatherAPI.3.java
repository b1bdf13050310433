package com.bradanor.velocityweather.Core;
import android.text.TextUtils;
import android.util.Log;

import com.bradanor.velocityweather.Core.Parsers.ProductParser;
import com.bradanor.velocityweather.Core.Products.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Products.Forecasts.HourlyForecast;
import com.bradanor.velocityweather.Core.Products.NWS.Alert;
import com.bradanor.velocityweather.Core.Products.NWS.PolyAlert;
import com.bradanor.velocityweather.Core.Products.Observation.Buoy;
import com.google.android.gms.maps.model.LatLng;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points for Weather Service requests. Each returns the request's thread, or null
 * when validation fails before any request is made.
 */
public final class VelocityWeatherAPI {
	/**
	 * Shared by every request in this class and obtained once when the class loads.
	 */
	private final static IAPIClient apiClient = APIClient.getApiClient();

	// ====================================================================================================
	//region Basic
	// ====================================================================================================

	/**
	 * Callback interface for the responses of requests made to the Weather Service.
	 * 
	 * @param <T> Product type. Can be {@link DailyForecast}, {@link HourlyForecast}, etc.
	 */
	public interface Callback<T> {
		/**
		 * A basic response from the Weather Service.
		 * 
		 * @param product The resulting product from the Weather Service.
		 */
		void onResponse(T product);

		/**
		 * An error during the handling of a request to the Weather Service.
		 * 
		 * @param error The error raised during handling.
		 */
		void onError(Throwable error);
	}


	// ====================================================================================================

	/**
	 * Request a single {@link HourlyForecast} from the Weather Service.
	 *
	 * @param coordinate The coordinate for which the forecast has to be requested.
	 * @param utc        The time to query.
	 * @param callback   Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestPointForecastHourly(final LatLng coordinate, final Date utc, final Callback<HourlyForecast> callback) {
		// A null callback cannot be told of failure, so this case only logs and returns null
		// without issuing a request.
		if (callback == null) {
			Log.e("VelocityWeatherAPI", "requestPointForecastHourly : Callback can't be null");
			return null;
		}

		// For the remaining argument errors the callback's onError is called synchronously and
		// null is returned. No thread is started.
		if (coordinate == null) {
			Log.e("VelocityWeatherAPI", "requestPointForecastHourly : Coordinate can't be null");
			dispatchError(callback, new Throwable("requestPointForecastHourly : Coordinate can't be null"));
			return null;
		}

		if (utc == null) {
			Log.e("VelocityWeatherAPI", "requestPointForecastHourly : Time can't be null");
			dispatchError(callback, new Throwable("requestPointForecastHourly : Time can't be null"));
			return null;
		}

		// The hour is formatted in UTC to hour precision with a literal Z suffix, so minutes and
		// seconds of utc are dropped. Forcing the UTC zone keeps the hour independent of the
		// device's time zone.
		final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.US);
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		RequestParams parameters = new RequestParams();
		// Locale.US guarantees a dot decimal separator whatever the device locale. Five decimals
		// round the coordinate, e.g. 12.3456789 becomes "12.34568".
		parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
		parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
		parameters.put("utc", dateFormatter.format(utc));

		// The response is parsed as one object under "pointforecast_hourly"/"data". A missing key
		// or a data value that is not an object becomes a JSONException sent to onError.
		return new TextAPIProduct("reports/pointforecast/hourly.json", parameters).request(apiClient,new APIProduct.Callback() {
			@Override
			public void onResponse(Object response) {
				// The client is expected to deliver a JSONObject here. Any other type makes this
				// cast throw rather than reach onError.
				handleResponse((JSONObject)response);
			}

			public void handleResponse(final JSONObject response) {
				try {
					final JSONObject data = response.getJSONObject("pointforecast_hourly").getJSONObject("data");
					dispatchResponse(callback, ProductParser.parse(HourlyForecast.class, data));
				} catch (final JSONException e) {
					dispatchError(callback, e);
				}
			}

			@Override
			public void onError(Throwable error) {
				dispatchError(callback, error);
			}
		});
	}

	//endregion
	
	// ====================================================================================================
	//region Array
	// ====================================================================================================

	/**
	 * Callback interface for the responses of requests made to the Weather Service.
	 *
	 * @param <T> Product type. Can be {@link DailyForecast}, {@link HourlyForecast}, etc.
	 */
	public interface ArrayCallback<T> {
		/**
		 * A basic response from the Weather Service.
		 *
		 * @param products The resulting product from the Weather Service.
		 */
		void onResponse(List<T> products);

		/**
		 * An error during the handling of a request to the Weather Service.
		 *
		 * @param error The error raised during handling.
		 */
		void onError(Throwable error);
	}

	// ====================================================================================================

	/**
	 * Request an array of {@link DailyForecast} from the Weather Service.
	 *
	 * @param coordinate The coordinate for which the forecast has to be requested.
	 * @param nbDays     The number of day forecasts to request.
	 * @param callback   Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestPointForecastBasic(final LatLng coordinate, final int nbDays, final ArrayCallback<DailyForecast> callback) {
		// A null date omits "utc" from the request and a null language omits "text_language". The
		// service's own defaults then apply.
		return requestPointForecastBasic(coordinate, null, nbDays, null, callback);
	}

	/**
	 * Requests a single {@link DailyForecast} from the Weather Service.
	 *
	 * @param coordinate The location to query.
	 * @param utc        The date to query.
	 * @param callback   Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestPointForecastBasic(final LatLng coordinate, final Date utc, final Callback<DailyForecast> callback) {
		return requestPointForecastBasic(coordinate, utc, null, callback);
	}

	/**
	 * Requests a single {@link DailyForecast} from the Weather Service.
	 *
	 * @param coordinate   The location to query.
	 * @param utc          The date to query.
	 * @param textLanguage The desired language of the descriptive {@link String}s.
	 * @param callback     Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestPointForecastBasic(final LatLng coordinate, final Date utc, final String textLanguage, final Callback<DailyForecast> callback) {
		// Unlike the array overload, a single-day request requires a date.
		if (callback == null) {
			Log.e("VelocityWeatherAPI", "requestPointForecastBasic : Callback can't be null");
			return null;
		}

		if (coordinate == null) {
			Log.e("VelocityWeatherAPI", "requestPointForecastBasic : Coordinate can't be null");
			dispatchError(callback, new Throwable("requestPointForecastBasic : Coordinate can't be null"));
			return null;
		}

		if (utc == null) {
			Log.e("VelocityWeatherAPI", "requestPointForecastBasic : Date can't be null");
			dispatchError(callback, new Throwable("requestPointForecastBasic : Date can't be null"));
			return null;
		}

		// Only the UTC calendar day is sent. A Date near midnight may fall on a different day than
		// in the device's zone.
		final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		RequestParams parameters = new RequestParams();
		parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
		parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
		parameters.put("utc", dateFormatter.format(utc));

		// Null and empty strings both leave the language parameter out.
		if (!TextUtils.isEmpty(textLanguage)) {
			parameters.put("text_language", textLanguage);
		}

		return new TextAPIProduct("reports/pointforecast/basic.json", parameters).request(apiClient, new APIProduct.Callback() {
			@Override
			public void onResponse(Object response) {
				handleResponse((JSONObject)response);
			}

			public void handleResponse(final JSONObject response) {
				try {
					// In the single-day form, "data" must be a JSON object. The array overload
					// reads the same key as an array.
					final JSONObject data = response.getJSONObject("pointforecast_basic").getJSONObject("data");
					dispatchResponse(callback, ProductParser.parse(DailyForecast.class, data));
				} catch (final JSONException e) {
					dispatchError(callback, e);
				}
			}

			@Override
			public void onError(Throwable error) {
				dispatchError(callback, error);
			}
		});
	}

	/**
	 * Requests an array of {@link DailyForecast} from the Weather Service.
	 *
	 * @param coordinate    The location to query.
	 * @param utc           The date to query.
	 * @param nbDayForecast Number of day forecasts to request
	 * @param callback      Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestPointForecastBasic(final LatLng coordinate, final Date utc, final int nbDayForecast, final ArrayCallback<DailyForecast> callback) {
		return requestPointForecastBasic(coordinate, utc, nbDayForecast, null, callback);
	}

	/**
	 * Requests an array of {@link DailyForecast} from the Weather Service.
	 *
	 * @param coordinate    The location to query.
	 * @param utc           The date to query.
	 * @param nbDayForecast Number of day forecasts to request
	 * @param textLanguage  The desired language of the descriptive {@link String}s.
	 * @param callback      Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestPointForecastBasic(final LatLng coordinate, final Date utc, final int nbDayForecast, final String textLanguage, final ArrayCallback<DailyForecast> callback) {
		// In this overload utc is optional, while nbDayForecast is always sent as "days" without
		// any range check.
		if (callback == null) {
			Log.e("VelocityWeatherAPI", "requestPointForecastBasic : Callback can't be null");
			return null;
		}

		if (coordinate == null) {
			Log.e("VelocityWeatherAPI", "requestPointForecastBasic : Coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestPointForecastBasic : Coordinate can't be null"));
			return null;
		}

		final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		RequestParams parameters = new RequestParams();
		parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
		parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
		parameters.put("days", nbDayForecast);

		// Without a date the "utc" parameter is left out entirely.
		if (utc != null) {
			parameters.put("utc", dateFormatter.format(utc));
		}

		if (!TextUtils.isEmpty(textLanguage)) {
			parameters.put("text_language", textLanguage);
		}

		return new TextAPIProduct("reports/pointforecast/basic.json", parameters).request(apiClient,new APIProduct.Callback() {
			@Override
			public void onResponse(Object response) {
				handleResponse((JSONObject)response);
			}

			public void handleResponse(final JSONObject response) {
				try {
					// An empty "data" array reaches onResponse as an empty list, not as an error.
					final JSONArray data = response.getJSONObject("pointforecast_basic").getJSONArray("data");
					// Callers receive a read-only list, so attempts to modify it throw.
					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(DailyForecast.class, data)));
				} catch (final JSONException e) {
					dispatchArrayError(callback, e);
				}
			}

			@Override
			public void onError(Throwable error) {
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Request an array of {@link DailyForecast} from the Weather Service.
	 *
	 * @param coordinate   Location to query
	 * @param nbDayForecast The number of day forecasts to request.
	 * @param callback   Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestUDFDBasic(final LatLng coordinate, final int nbDayForecast, final ArrayCallback<DailyForecast> callback) {
		// Passes no date and no language, so both parameters are omitted.
		return requestUDFDBasic(coordinate, null, nbDayForecast, null, callback);
	}

	/**
	 * Request a single {@link DailyForecast} from the Weather Service.
	 *
	 * @param coordinate The coordinate for which the forecast has to be requested.
	 * @param utc        The date to query.
	 * @param callback   Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestUDFDBasic(final LatLng coordinate, final Date utc, final Callback<DailyForecast> callback) {
		return requestUDFDBasic(coordinate, utc, null, callback);
	}

	/**
	 * Request a single {@link DailyForecast} from the Weather Service.
	 *
	 * @param coordinate   The coordinate for which the forecast has to be requested.
	 * @param utc          The date to query.
	 * @param textLanguage The desired language of the descriptive {@link String}s.
	 * @param callback     Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestUDFDBasic(final LatLng coordinate, final Date utc, final String textLanguage, final Callback<DailyForecast> callback) {
		if (callback == null) {
			Log.e("VelocityWeatherAPI", "requestUDFDBasic : Callback can't be null");
			return null;
		}

		if (coordinate == null) {
			Log.e("VelocityWeatherAPI", "requestUDFDBasic : Coordinate can't be null");
			dispatchError(callback, new Throwable("requestUDFDBasic : Coordinate can't be null"));
			return null;
		}

		// The single-day UDFD request requires a date, as the single-day point forecast does.
		if (utc == null) {
			Log.e("VelocityWeatherAPI", "requestUDFDBasic : Date can't be null");
			dispatchError(callback, new Throwable("requestUDFDBasic : Date can't be null"));
			return null;
		}

		final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		RequestParams parameters = new RequestParams();
		parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
		parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
		parameters.put("utc", dateFormatter.format(utc));

		if (!TextUtils.isEmpty(textLanguage)) {
			parameters.put("text_language", textLanguage);
		}

		// Same endpoint as the array overload. The two differ only in whether "days" is sent and
		// whether "data" is read as an object or an array.
		return new TextAPIProduct("reports/udfd/ndfd/basic.json", parameters).request(apiClient,new APIProduct.Callback() {
			@Override
			public void onResponse(Object response) {
				handleResponse((JSONObject)response);
			}

			public void handleResponse(final JSONObject response) {
				try {
					// The root key here is "udfd_basic", not the endpoint's path.
					final JSONObject data = response.getJSONObject("udfd_basic").getJSONObject("data");
					dispatchResponse(callback, ProductParser.parse(DailyForecast.class, data));
				} catch (final JSONException e) {
					dispatchError(callback, e);
				}
			}

			@Override
			public void onError(Throwable error) {
				dispatchError(callback, error);
			}
		});
	}

	/**
	 * Request an array of {@link DailyForecast} from the Weather Service.
	 *
	 * @param coordinate    The coordinate for which the forecast has to be requested.
	 * @param utc           The date to query.
	 * @param nbDayForecast The number of day forecasts to request.
	 * @param callback      Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestUDFDBasic(final LatLng coordinate, final Date utc, final int nbDayForecast, final ArrayCallback<DailyForecast> callback) {
		return requestUDFDBasic(coordinate, utc, nbDayForecast, null, callback);
	}

	/**
	 * Request an array of {@link DailyForecast} from the Weather Service.
	 *
	 * @param coordinate    The coordinate for which the forecast has to be requested.
	 * @param utc           The date to query.
	 * @param nbDayForecast The number of day forecasts to request.
	 * @param textLanguage  The desired language of the descriptive {@link String}s.
	 * @param callback      Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestUDFDBasic(final LatLng coordinate, final Date utc, final int nbDayForecast, final String textLanguage, final ArrayCallback<DailyForecast> callback) {
		if (callback == null) {
			Log.e("VelocityWeatherAPI", "requestUDFDBasic : Callback can't be null");
			return null;
		}

		// Date and language are optional here. Only the callback and the coordinate are required.
		if (coordinate == null) {
			Log.e("VelocityWeatherAPI", "requestUDFDBasic : Coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestUDFDBasic : Coordinate can't be null"));
			return null;
		}

		final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		RequestParams parameters = new RequestParams();
		parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
		parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
		parameters.put("days", nbDayForecast);
		if (utc != null) {
			parameters.put("utc", dateFormatter.format(utc));
		}

		if (!TextUtils.isEmpty(textLanguage)) {
			parameters.put("text_language", textLanguage);
		}

		return new TextAPIProduct("reports/udfd/ndfd/basic.json", parameters).request(apiClient, new APIProduct.Callback() {
			@Override
			public void onResponse(Object response) {
				handleResponse((JSONObject)response);
			}

			public void handleResponse(final JSONObject response) {
				try {
					// Parsed as an array. A response with "data" as an object fails here with a
					// JSONException.
					final JSONArray data = response.getJSONObject("udfd_basic").getJSONArray("data");
					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(DailyForecast.class, data)));
				} catch (final JSONException e) {
					dispatchArrayError(callback, e);
				}
			}

			@Override
			public void onError(Throwable error) {
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Request an array of {@link DailyForecast} from the Weather Service.
	 *
	 * @param coordinate   The coordinate for which the forecast has to be requested.
	 * @param utc          The date to query.
	 * @param nbDayForecast The number of day forecasts to request.
	 * @param language 	   The desired language of the descriptive {@link String}s.
	 * @param callback     Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestNDFDBasic(final LatLng coordinate, final Date utc, int nbDayForecast, final String language, final ArrayCallback<DailyForecast> callback) {
		// Unlike the other array requests, this one requires a date.
		if (callback == null) {
			Log.e("VelocityWeatherAPI", "requestNDFDBasic : Callback can't be null");
			return null;
		}

		if (coordinate == null) {
			Log.e("VelocityWeatherAPI", "requestNDFDBasic : Coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestNDFDBasic : Coordinate can't be null"));
			return null;
		}

		// A null date is reported through dispatchArrayError, so callers see it in
		// ArrayCallback.onError.
		if (utc == null) {
			Log.e("VelocityWeatherAPI", "requestNDFDBasic : Date can't be null");
			dispatchArrayError(callback, new Throwable("requestNDFDBasic : Date can't be null"));
			return null;
		}

		final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		RequestParams parameters = new RequestParams();
		parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
		parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
		parameters.put("utc", dateFormatter.format(utc));
		parameters.put("days", nbDayForecast);

		if (!TextUtils.isEmpty(language)) {
			parameters.put("text_language", language);
		}

		return new TextAPIProduct("reports/ndfd/basic.json", parameters).request(apiClient,new APIProduct.Callback() {
			@Override
			public void onResponse(Object response) {
				handleResponse((JSONObject)response);
			}

			public void handleResponse(final JSONObject response) {
				try {
					// The root key is "ndfd_basic".
					final JSONArray data = response.getJSONObject("ndfd_basic").getJSONArray("data");
					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(DailyForecast.class, data)));
				} catch (final JSONException e) {
					dispatchArrayError(callback, e);
				}
			}

			@Override
			public void onError(Throwable error) {
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Request an array of {@link HourlyForecast} from the Weather Service.
	 *
	 * @param coordinate The coordinate for which the forecast has to be requested.
	 * @param nbHours    The number of hour forecasts to request.
	 * @param callback   Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestPointForecastHourly(final LatLng coordinate, final int nbHours, final ArrayCallback<HourlyForecast> callback) {
		// A null date omits "utc", so the service picks the starting hour.
		return requestPointForecastHourly(coordinate, null, nbHours, callback);
	}

	/**
	 * Request an array of {@link HourlyForecast} from the Weather Service.
	 *
	 * @param coordinate The coordinate for which the forecast has to be requested.
	 * @param utc        The date to query.
	 * @param nbHours    The number of hour forecasts to request.
	 * @param callback   Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestPointForecastHourly(final LatLng coordinate, final Date utc, final int nbHours, final ArrayCallback<HourlyForecast> callback) {
		// "hours" is always sent. A null utc only drops the start time.
		if (callback == null) {
			Log.e("VelocityWeatherAPI", "requestPointForecastHourly : Callback can't be null");
			return null;
		}

		if (coordinate == null) {
			Log.e("VelocityWeatherAPI", "requestPointForecastHourly : Coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestPointForecastHourly : Coordinate can't be null"));
			return null;
		}

		// Same hour-precision UTC format as the single hourly request, so sub-hour parts of utc
		// are discarded.
		final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.US);
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		RequestParams parameters = new RequestParams();
		parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
		parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
		parameters.put("hours", nbHours);
		if (utc != null) {
			parameters.put("utc", dateFormatter.format(utc));
		}

		return new TextAPIProduct("reports/pointforecast/hourly.json", parameters).request(apiClient,new APIProduct.Callback() {
			@Override
			public void onResponse(Object response) {
				handleResponse((JSONObject)response);
			}

			public void handleResponse(final JSONObject response) {
				try {
					// Reads "data" as an array. The single-hour overload reads it as an object on
					// the same endpoint.
					final JSONArray data = response.getJSONObject("pointforecast_hourly").getJSONArray("data");
					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(HourlyForecast.class, data)));
				} catch (final JSONException e) {
					dispatchArrayError(callback, e);
				}
			}

			@Override
			public void onError(Throwable error) {
				dispatchArrayError(callback, error);
			}
		});
	}

	//endregion

	// ====================================================================================================
	//region Polygon Alerts
	// ====================================================================================================

	/**
	 * Request a list of {@link PolyAlert} from the Weather Service.
	 *
	 * @param callback Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestPolyAlerts(final ArrayCallback<PolyAlert> callback) {
		// Only the callback is required, since the bounds are fixed to the whole globe.
		if (callback == null) {
			Log.e("VelocityWeatherAPI", "requestPolyAlerts : Callback can't be null");
			return null;
		}

		RequestParams parameters = new RequestParams();
		// With no bounds given, the whole globe is requested. East stops at 179.999 rather than
		// 180, matching the limit the bounded overload uses when it clips a wrapping box.
		parameters.put("w_lon", Double.toString(-180.0));
		parameters.put("e_lon", Double.toString(179.999));
		parameters.put("n_lat", Double.toString(90.0));
		parameters.put("s_lat", Double.toString(-90.0));

		return new TextAPIProduct("reports/alert/poly/region.json", parameters).request(apiClient,new APIProduct.Callback() {
			@Override
			public void onResponse(Object response) {
				handleResponse((JSONObject)response);
			}

			public void handleResponse(final JSONObject response) {
				try {
					// Region alert responses use the root key "alert", as point alerts do.
					final JSONArray data = response.getJSONObject("alert").getJSONArray("data");
					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(PolyAlert.class, data)));
				} catch (final JSONException e) {
					dispatchArrayError(callback, e);
				}
			}

			@Override
			public void onError(Throwable error) {
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Request a list of {@link PolyAlert} from the Weather Service.
	 *
	 * @param northWest The North-West coordinate to query.
	 * @param southEast The South-East coordinate to query.
	 * @param callback  Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestPolyAlerts(final LatLng northWest, final LatLng southEast, final ArrayCallback<PolyAlert> callback) {
		if (callback == null) {
			Log.e("VelocityWeatherAPI", "requestPolyAlerts : Callback can't be null");
			return null;
		}

		// Both corners are checked before the seam handling, which reads their longitudes.
		if (northWest == null) {
			Log.e("VelocityWeatherAPI", "requestPolyAlerts : North-West coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestPolyAlerts : North-West coordinate can't be null"));
			return null;
		}

		if (southEast == null) {
			Log.e("VelocityWeatherAPI", "requestPolyAlerts : South-East coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestPolyAlerts : South-East coordinate can't be null"));
			return null;
		}

		// Handles a box that crosses the 180th meridian (north-west longitude east of south-east
		// longitude). Only one of the two sides of the seam is queried, the one spanning more
		// degrees. For example, with north-west at 170 and south-east at -175, the west side spans
		// 10 degrees and the east side 5. So east is set to 179.999 and the query covers 170 to
		// 179.999.
		double eastLongitude = southEast.longitude;
		double westLongitude = northWest.longitude;
		// When north-west longitude is less than or equal to south-east longitude, the box does
		// not wrap and both longitudes are sent unchanged.
		if (northWest.longitude > southEast.longitude) {
			// The left side is the width of the part east of the seam (from -180 to the south-east
			// longitude). The right side is the width west of it. When the eastern part is wider,
			// the west edge moves to -179.999 instead.
			if (Math.abs(-180.0 - southEast.longitude) > Math.abs(northWest.longitude - 180.0)) {
				westLongitude = -179.999;
			} else {
				eastLongitude = 179.999;
			}
		}

		RequestParams parameters = new RequestParams();
		parameters.put("w_lon", Double.toString(westLongitude));
		parameters.put("e_lon", Double.toString(eastLongitude));
		// Latitudes are passed through without clamping or reordering. North must be the
		// north-west point's latitude and south the south-east point's.
		parameters.put("n_lat", Double.toString(northWest.latitude));
		parameters.put("s_lat", Double.toString(southEast.latitude));

		return new TextAPIProduct("reports/alert/poly/region.json", parameters).request(apiClient,new APIProduct.Callback() {
			@Override
			public void onResponse(Object response) {
				handleResponse((JSONObject)response);
			}

			public void handleResponse(final JSONObject response) {
				try {
					final JSONArray data = response.getJSONObject("alert").getJSONArray("data");
					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(PolyAlert.class, data)));
				} catch (final JSONException e) {
					dispatchArrayError(callback, e);
				}
			}

			@Override
			public void onError(Throwable error) {
				dispatchArrayError(callback, error);
			}
		});
	}
	//endregion

	// ====================================================================================================
	//region Alerts
	// ====================================================================================================

	/**
	 * Request a list of {@link Alert} from the Weather Service.
	 *
	 * @param type     The type of {@link Alert} to query.
	 * @param location The location from which the {@link Alert} are applicable.
	 * @param callback Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestAlerts(final String type, final LatLng location, final ArrayCallback<Alert> callback) {
		if (callback == null) {
			Log.e("VelocityWeatherAPI", "requestAlerts : Callback can't be null");
			return null;
		}

		if (location == null) {
			Log.e("VelocityWeatherAPI", "requestAlerts : Coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestAlerts : Coordinate can't be null"));
			return null;
		}

		// Type is checked after location. When both are null, the callback receives the coordinate
		// error.
		if (type == null) {
			Log.e("VelocityWeatherAPI", "requestAlerts : Type can't be null");
			dispatchArrayError(callback, new Throwable("requestAlerts : Type can't be null"));
			return null;
		}

		RequestParams parameters = new RequestParams();
		parameters.put("lon", String.format(Locale.US, "%.5f", location.longitude));
		parameters.put("lat", String.format(Locale.US, "%.5f", location.latitude));

		// The type is placed into the request path as given, so it must be a path segment the
		// service recognises. requestAlerts(LatLng, ArrayCallback) passes "all-poly".
		return new TextAPIProduct("reports/alert/" + type + "/point.json", parameters).request(apiClient, new APIProduct.Callback() {
			@Override
			public void onResponse(Object response) {
				handleResponse((JSONObject)response);
			}

			public void handleResponse(final JSONObject response) {
				try {
					final JSONArray data = response.getJSONObject("alert").getJSONArray("data");
					List<Alert> alertProduct = Collections.unmodifiableList(ProductParser.parse(Alert.class, data));
					// An empty alert list is reported through onError rather than as an empty
					// onResponse. Callers must treat that error as "no alerts here".
					if (alertProduct == null || alertProduct.isEmpty()) {
						dispatchArrayError(callback, new Error("Alert collection is empty after parsing"));
					} else {
						// The list is parsed again from the same data for dispatch.
						dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Alert.class, data)));
					}
				} catch (final JSONException e) {
					dispatchArrayError(callback, e);
				}
			}

			@Override
			public void onError(Throwable error) {
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Request a list of {@link Alert} from the Weather Service.
	 *
	 * @param location The location from which the {@link Alert} are applicable.
	 * @param callback Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestAlerts(final LatLng location, final ArrayCallback<Alert> callback) {
		// Queries every polygon alert type at the location.
		return requestAlerts("all-poly", location, callback);
	}
	//endregion

	//region Buoys
	/**
	 * Request a list of {@link Buoy} from the Weather Service.
	 *
	 * @param northWest The North-West coordinate to query.
	 * @param southEast The South-East coordinate to query.
	 * @param callback  Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestBuoys(final LatLng northWest, final LatLng southEast, final ArrayCallback<Buoy> callback) {
		if (callback == null) {
			Log.e("VelocityWeatherAPI", "requestBuoys : Callback can't be null");
			return null;
		}

		if (northWest == null) {
			Log.e("VelocityWeatherAPI", "requestBuoys : North-West coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestBuoys : North-West coordinate can't be null"));
			return null;
		}

		if (southEast == null) {
			Log.e("VelocityWeatherAPI", "requestBuoys : South-East coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestBuoys : South-East coordinate can't be null"));
			return null;
		}

		// Same seam handling as in requestPolyAlerts. A box wrapping past 180 is cut to its wider
		// side, e.g. north-west -170 after south-east 175 gives a west span of 5 and an east span
		// of 10, so west becomes -179.999.
		double eastLongitude = southEast.longitude;
		double westLongitude = northWest.longitude;
		// Only a wrapping box, where north-west longitude exceeds south-east longitude, changes
		// either edge.
		if (northWest.longitude > southEast.longitude) {
			if (Math.abs(-180.0 - southEast.longitude) > Math.abs(northWest.longitude - 180.0)) {
				westLongitude = -179.999;
			} else {
				eastLongitude = 179.999;
			}
		}

		RequestParams parameters = new RequestParams();
		parameters.put("w_lon", Double.toString(westLongitude));
		parameters.put("e_lon", Double.toString(eastLongitude));
		// Latitudes are sent as given. Double.toString keeps full precision, unlike the
		// five-decimal point requests.
		parameters.put("n_lat", Double.toString(northWest.latitude));
		parameters.put("s_lat", Double.toString(southEast.latitude));

		return new TextAPIProduct("reports/buoy/region", parameters).request(apiClient,new APIProduct.Callback() {
			@Override
			public void onResponse(Object response) {
				handleResponse((JSONObject)response);
			}

			public void handleResponse(final JSONObject response) {
				try {
					// Buoy responses use the root key "buoys".
					final JSONArray data = response.getJSONObject("buoys").getJSONArray("data");
					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Buoy.class, data)));
				} catch (final JSONException e) {
					dispatchArrayError(callback, e);
				}
			}

			@Override
			public void onError(Throwable error) {
				dispatchArrayError(callback, error);
			}
		});
	}
	//endregion
}
