package com.bradanor.velocityweather.Core;
import android.text.TextUtils;
import android.util.Log;

import com.bradanor.velocityweather.Core.Parsers.ProductParser;
import com.bradanor.velocityweather.Core.Products.StormVectors.StormVector;
import com.bradanor.velocityweather.Core.Products.Tropical.HurricaneHunter;
import com.bradanor.velocityweather.Core.Products.Tropical.SpaghettiPlot;
import com.bradanor.velocityweather.Core.Products.Tropical.TropicalCyclone;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API calls to request products.
 */
public final class VelocityWeatherAPI
{
	/**
	 * One client is shared by every request in this class, because it is created once when the
	 * class loads.
	 */
	private static final IAPIClient apiClient = APIClient.getApiClient();

	//region Tropical

	//region StormVector

	/**
	 * Requests for extended storm vector.
	 *
	 * @param northWest The upper NorthWest coordinate of the bounding box
	 * @param southEast The lower SouthEast coordinate of the bounding box
	 * @param callback  The callback to get the data
	 */
	public static Thread requestBaronStormVectors(LatLng northWest, LatLng southEast, final ArrayCallback<StormVector> callback)
	{
		// The callback is checked first because every later validation failure is reported through
		// it. With no callback there is nowhere to report, so the method only logs and returns
		// null without starting a request.
		if (callback == null)
		{
			Log.e("VelocityWeatherAPI", "requestBaronStormVectors : Callback can't be null");
			return null;
		}

		// From here on, every invalid argument is both logged and sent to callback.onError, and
		// the method returns null instead of a thread. Callers must handle a null return even when
		// they pass a callback.
		if (northWest == null)
		{
			Log.e("VelocityWeatherAPI", "requestBaronStormVectors : North-West coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestBaronStormVectors : North-West coordinate can't be null"));
			return null;
		}

		if (southEast == null)
		{
			Log.e("VelocityWeatherAPI", "requestBaronStormVectors : South-East coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestBaronStormVectors : South-East coordinate can't be null"));
			return null;
		}

		// A box crossing the antimeridian is clipped to the side that covers more of it
		double w = northWest.longitude;
		double e = southEast.longitude;
		// West greater than east means the box wraps past 180°. Example: north-west lon 170 and
		// south-east lon -160 give dist1 = |170 - 180| = 10 and dist2 = |-180 - (-160)| = 20. The
		// east side is larger, so w becomes -179.999 and the query spans -179.999 to -160. The
		// part from 170 to 180 is dropped.
		if (w > e)
		{
			double dist1 = Math.abs(northWest.longitude - 180);
			double dist2 = Math.abs(-180 - southEast.longitude);

			// On a tie, such as 175 and -175, this test is false, so the west side is kept and e
			// becomes 179.999.
			if (dist2 > dist1)
			{
				// The value stays just inside ±180 rather than on it, so the bound is never equal
				// to the antimeridian.
				w = -179.999;
			}
			else
			{
				e = 179.999;
			}
		}

		RequestParams urlParams = new RequestParams();
		urlParams.put("w_lon", Double.toString(w));
		urlParams.put("e_lon", Double.toString(e));
		// Latitudes are passed through unchanged and never compared, so a swapped north and south
		// reach the server as given.
		urlParams.put("n_lat", Double.toString(northWest.latitude));
		urlParams.put("s_lat", Double.toString(southEast.latitude));
		// Each storm vector request adds extended=1, including requests keyed by station or
		// radius.
		urlParams.put("extended", "1");

		TextAPIProduct product = new TextAPIProduct("reports/stormvector/baron/region", urlParams);
		return product.request(apiClient, new APIProduct.Callback()
		{
			@Override
			public void onResponse(Object response)
			{
				// The cast assumes TextAPIProduct delivers a JSONObject. Any other type throws
				// ClassCastException here rather than reaching onError.
				parseResponse((JSONObject) response);
			}

			public void parseResponse(JSONObject response)
			{
				try
				{
					// A missing "stormvectors" object or "data" array raises JSONException, which
					// becomes an onError call. The callback then gets an error instead of an empty
					// list.
					JSONObject stormvectors = response.getJSONObject("stormvectors");
					JSONArray json = stormvectors.getJSONArray("data");

					// The list is wrapped as unmodifiable, so receivers must copy it before
					// changing it.
					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(StormVector.class, json)));
				}
				catch (JSONException exception)
				{
					dispatchArrayError(callback, exception);
				}
			}

			@Override
			public void onError(Throwable error)
			{
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Requests for extended storm vector.
	 *
	 * @param stationName The station name (KDTX for instance)
	 * @param callback    The callback to get the data
	 */
	public static Thread requestBaronStormVectors(String stationName, final ArrayCallback<StormVector> callback)
	{
		if (callback == null)
		{
			Log.e("VelocityWeatherAPI", "requestBaronStormVectors : Callback can't be null");
			return null;
		}

		// An empty station name is rejected along with null, because it would build a path ending
		// in "station/.json".
		if (stationName == null || stationName.isEmpty())
		{
			Log.e("VelocityWeatherAPI", "requestBaronStormVectors : stationName == null || stationName.isEmpty()");
			dispatchArrayError(callback, new Throwable("requestBaronStormVectors : stationName == null || stationName.isEmpty()"));
			return null;
		}

		RequestParams urlParams = new RequestParams();
		urlParams.put("extended", "1");

		// The station name goes into the path unescaped by this method.
		TextAPIProduct product = new TextAPIProduct(String.format("reports/stormvector/baron/station/%s.json", stationName), urlParams);
		return product.request(apiClient, new APIProduct.Callback()
		{
			@Override
			public void onResponse(Object response)
			{
				parseResponse((JSONObject) response);
			}

			public void parseResponse(JSONObject response)
			{
				try
				{
					JSONObject stormvectors = response.getJSONObject("stormvectors");
					JSONArray json = stormvectors.getJSONArray("data");

					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(StormVector.class, json)));
				}
				catch (JSONException exception)
				{
					dispatchArrayError(callback, exception);
				}
			}

			@Override
			public void onError(Throwable error)
			{
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Requests for NWS storm vectors.
	 *
	 * @param callback The callback to get the data
	 */
	public static Thread requestNWSStormVectors(final ArrayCallback<StormVector> callback)
	{
		if (callback == null)
		{
			Log.e("VelocityWeatherAPI", "requestNWSStormVectors : Callback can't be null");
			return null;
		}

		RequestParams urlParams = new RequestParams();
		urlParams.put("extended", "1");

		TextAPIProduct product = new TextAPIProduct("reports/stormvector/nws/all.json", urlParams);
		return product.request(apiClient, new APIProduct.Callback()
		{
			@Override
			public void onResponse(Object response)
			{
				parseResponse((JSONObject) response);
			}

			public void parseResponse(JSONObject response)
			{
				try
				{
					JSONObject stormvectors = response.getJSONObject("stormvectors");
					JSONArray json = stormvectors.getJSONArray("data");

					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(StormVector.class, json)));
				}
				catch (JSONException exception)
				{
					dispatchArrayError(callback, exception);
				}
			}

			@Override
			public void onError(Throwable error)
			{
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Requests for extended storm vector.
	 *
	 * @param coordinate The coordinate.
	 * @param radiusKm   The radius of the query. Can't be less than 1.
	 * @param callback   The callback to get the data
	 */
	public static Thread requestNWSStormVectors(LatLng coordinate, int radiusKm, final ArrayCallback<StormVector> callback)
	{
		if (callback == null)
		{
			Log.e("VelocityWeatherAPI", "requestNWSStormVectors : Callback can't be null");
			return null;
		}

		// Radius is checked before the coordinate. When both are invalid, only the radius error is
		// reported.
		if (radiusKm < 1)
		{
			Log.e("VelocityWeatherAPI", "requestNWSStormVectors : radius can't be < 1");
			dispatchArrayError(callback, new Throwable("requestNWSStormVectors : radius can't be < 1"));
			return null;
		}

		if (coordinate == null)
		{
			Log.e("VelocityWeatherAPI", "requestNWSStormVectors : Coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestNWSStormVectors : Coordinate can't be null"));
			return null;
		}

		RequestParams urlParams = new RequestParams();
		urlParams.put("lat", Double.toString(coordinate.latitude));
		urlParams.put("lon", Double.toString(coordinate.longitude));
		urlParams.put("radius", Integer.toString(radiusKm));
		urlParams.put("extended", "1");

		// This radius path has no "reports/" prefix, unlike the region and station paths.
		TextAPIProduct product = new TextAPIProduct("stormvector/nws/radius", urlParams);
		return product.request(apiClient, new APIProduct.Callback()
		{
			@Override
			public void onResponse(Object response)
			{
				parseResponse((JSONObject) response);
			}

			public void parseResponse(JSONObject response)
			{
				try
				{
					JSONObject stormvectors = response.getJSONObject("stormvectors");
					JSONArray json = stormvectors.getJSONArray("data");

					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(StormVector.class, json)));
				}
				catch (JSONException exception)
				{
					dispatchArrayError(callback, exception);
				}
			}

			@Override
			public void onError(Throwable error)
			{
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Requests for NWS storm vectors.
	 *
	 * @param northWest The upper NorthWest coordinate of the bounding box
	 * @param southEast The lower SouthEast coordinate of the bounding box
	 * @param callback  The callback to get the data
	 */
	public static Thread requestNWSStormVectors(LatLng northWest, LatLng southEast, final ArrayCallback<StormVector> callback)
	{
		if (callback == null)
		{
			Log.e("VelocityWeatherAPI", "requestNWSStormVectors : Callback can't be null");
			return null;
		}

		if (northWest == null)
		{
			Log.e("VelocityWeatherAPI", "requestNWSStormVectors : North-West coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestNWSStormVectors : North-West coordinate can't be null"));
			return null;
		}

		if (southEast == null)
		{
			Log.e("VelocityWeatherAPI", "requestNWSStormVectors : South-East coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestNWSStormVectors : South-East coordinate can't be null"));
			return null;
		}

		// A box crossing the antimeridian is clipped to the side that covers more of it
		double w = northWest.longitude;
		double e = southEast.longitude;
		if (w > e)
		{
			double dist1 = Math.abs(northWest.longitude - 180);
			double dist2 = Math.abs(-180 - southEast.longitude);

			if (dist2 > dist1)
			{
				w = -179.999;
			}
			else
			{
				e = 179.999;
			}
		}

		RequestParams urlParams = new RequestParams();
		urlParams.put("w_lon", Double.toString(w));
		urlParams.put("e_lon", Double.toString(e));
		urlParams.put("n_lat", Double.toString(northWest.latitude));
		urlParams.put("s_lat", Double.toString(southEast.latitude));
		urlParams.put("extended", "1");

		TextAPIProduct product = new TextAPIProduct("reports/stormvector/nws/region", urlParams);
		return product.request(apiClient, new APIProduct.Callback()
		{
			@Override
			public void onResponse(Object response)
			{
				parseResponse((JSONObject) response);
			}

			public void parseResponse(JSONObject response)
			{
				try
				{
					JSONObject stormvectors = response.getJSONObject("stormvectors");
					JSONArray json = stormvectors.getJSONArray("data");

					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(StormVector.class, json)));
				}
				catch (JSONException exception)
				{
					dispatchArrayError(callback, exception);
				}
			}

			@Override
			public void onError(Throwable error)
			{
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Requests for extended storm vector.
	 *
	 * @param stationName The station name (KDTX for instance)
	 * @param callback    The callback to get the data
	 */
	public static Thread requestNWSStormVectors(String stationName, final ArrayCallback<StormVector> callback)
	{
		if (callback == null)
		{
			Log.e("VelocityWeatherAPI", "requestNWSStormVectors : Callback can't be null");
			return null;
		}

		if (stationName == null || stationName.isEmpty())
		{
			Log.e("VelocityWeatherAPI", "requestNWSStormVectors : stationName == null || stationName.isEmpty()");
			dispatchArrayError(callback, new Throwable("requestNWSStormVectors : stationName == null || stationName.isEmpty()"));
			return null;
		}

		RequestParams urlParams = new RequestParams();
		urlParams.put("extended", "1");

		TextAPIProduct product = new TextAPIProduct(String.format("reports/stormvector/nws/station/%s.json", stationName), urlParams);
		return product.request(apiClient, new APIProduct.Callback()
		{
			@Override
			public void onResponse(Object response)
			{
				parseResponse((JSONObject) response);
			}

			public void parseResponse(JSONObject response)
			{
				try
				{
					JSONObject stormvectors = response.getJSONObject("stormvectors");
					JSONArray json = stormvectors.getJSONArray("data");

					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(StormVector.class, json)));
				}
				catch (JSONException exception)
				{
					dispatchArrayError(callback, exception);
				}
			}

			@Override
			public void onError(Throwable error)
			{
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Requests for storm vectors.
	 *
	 * @param callback The callback to get the data
	 */
	public static Thread requestStormVectors(final ArrayCallback<StormVector> callback)
	{
		if (callback == null)
		{
			Log.e("VelocityWeatherAPI", "requestStormVectors : Callback can't be null");
			return null;
		}

		RequestParams urlParams = new RequestParams();
		urlParams.put("extended", "1");

		TextAPIProduct product = new TextAPIProduct("reports/stormvector/all", urlParams);
		return product.request(apiClient, new APIProduct.Callback()
		{
			@Override
			public void onResponse(Object response)
			{
				parseResponse((JSONObject) response);
			}

			public void parseResponse(JSONObject response)
			{
				try
				{
					JSONObject stormvectors = response.getJSONObject("stormvectors");
					JSONArray json = stormvectors.getJSONArray("data");

					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(StormVector.class, json)));
				}
				catch (JSONException exception)
				{
					dispatchArrayError(callback, exception);
				}
			}

			@Override
			public void onError(Throwable error)
			{
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Requests for extended storm vector.
	 *
	 * @param coordinate The coordinate.
	 * @param radiusKm   The radius of the query. Can't be less than 1.
	 * @param callback   The callback to get the data
	 */
	public static Thread requestStormVectors(LatLng coordinate, int radiusKm, final ArrayCallback<StormVector> callback)
	{
		if (callback == null)
		{
			Log.e("VelocityWeatherAPI", "requestStormVectors : Callback can't be null");
			return null;
		}

		if (radiusKm < 1)
		{
			Log.e("VelocityWeatherAPI", "requestStormVectors : radius can't be < 1");
			dispatchArrayError(callback, new Throwable("requestStormVectors : radius can't be < 1"));
			return null;
		}

		if (coordinate == null)
		{
			Log.e("VelocityWeatherAPI", "requestStormVectors : Coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestStormVectors : Coordinate can't be null"));
			return null;
		}

		RequestParams urlParams = new RequestParams();
		urlParams.put("lat", Double.toString(coordinate.latitude));
		urlParams.put("lon", Double.toString(coordinate.longitude));
		urlParams.put("radius", Integer.toString(radiusKm));
		urlParams.put("extended", "1");

		// Like the NWS radius request, this path has no "reports/" prefix.
		TextAPIProduct product = new TextAPIProduct("stormvector/radius", urlParams);
		return product.request(apiClient, new APIProduct.Callback()
		{
			@Override
			public void onResponse(Object response)
			{
				parseResponse((JSONObject) response);
			}

			public void parseResponse(JSONObject response)
			{
				try
				{
					JSONObject stormvectors = response.getJSONObject("stormvectors");
					JSONArray json = stormvectors.getJSONArray("data");

					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(StormVector.class, json)));
				}
				catch (JSONException exception)
				{
					dispatchArrayError(callback, exception);
				}
			}

			@Override
			public void onError(Throwable error)
			{
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Requests for storm vectors.
	 *
	 * @param northWest The upper NorthWest coordinate of the bounding box
	 * @param southEast The lower SouthEast coordinate of the bounding box
	 * @param callback  The callback to get the data
	 */
	public static Thread requestStormVectors(LatLng northWest, LatLng southEast, final ArrayCallback<StormVector> callback)
	{
		if (callback == null)
		{
			Log.e("VelocityWeatherAPI", "requestStormVectors : Callback can't be null");
			return null;
		}

		if (northWest == null)
		{
			Log.e("VelocityWeatherAPI", "requestStormVectors : North-West coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestStormVectors : North-West coordinate can't be null"));
			return null;
		}

		if (southEast == null)
		{
			Log.e("VelocityWeatherAPI", "requestStormVectors : South-East coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestStormVectors : South-East coordinate can't be null"));
			return null;
		}

		// A box crossing the antimeridian is clipped to the side that covers more of it
		double w = northWest.longitude;
		double e = southEast.longitude;
		if (w > e)
		{
			double dist1 = Math.abs(northWest.longitude - 180);
			double dist2 = Math.abs(-180 - southEast.longitude);

			if (dist2 > dist1)
			{
				w = -179.999;
			}
			else
			{
				e = 179.999;
			}
		}

		RequestParams urlParams = new RequestParams();
		urlParams.put("w_lon", Double.toString(w));
		urlParams.put("e_lon", Double.toString(e));
		urlParams.put("n_lat", Double.toString(northWest.latitude));
		urlParams.put("s_lat", Double.toString(southEast.latitude));
		urlParams.put("extended", "1");

		TextAPIProduct product = new TextAPIProduct("reports/stormvector/region", urlParams);
		return product.request(apiClient, new APIProduct.Callback()
		{
			@Override
			public void onResponse(Object response)
			{
				parseResponse((JSONObject) response);
			}

			public void parseResponse(JSONObject response)
			{
				try
				{
					JSONObject stormvectors = response.getJSONObject("stormvectors");
					JSONArray json = stormvectors.getJSONArray("data");

					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(StormVector.class, json)));
				}
				catch (JSONException exception)
				{
					dispatchArrayError(callback, exception);
				}
			}

			@Override
			public void onError(Throwable error)
			{
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Requests for storm vectors.
	 *
	 * @param stationName The station name (KDTX for instance)
	 * @param callback    The callback to get the data
	 */
	public static Thread requestStormVectors(String stationName, final ArrayCallback<StormVector> callback)
	{
		if (callback == null)
		{
			Log.e("VelocityWeatherAPI", "requestStormVectors : Callback can't be null");
			return null;
		}

		if (stationName == null || stationName.isEmpty())
		{
			Log.e("VelocityWeatherAPI", "requestStormVectors : stationName == null || stationName.isEmpty()");
			dispatchArrayError(callback, new Throwable("requestStormVectors : stationName == null || stationName.isEmpty()"));
			return null;
		}

		RequestParams urlParams = new RequestParams();
		urlParams.put("extended", "1");

		TextAPIProduct product = new TextAPIProduct(String.format("reports/stormvector/station/%s.json", stationName), urlParams);
		return product.request(apiClient, new APIProduct.Callback()
		{
			@Override
			public void onResponse(Object response)
			{
				parseResponse((JSONObject) response);
			}

			public void parseResponse(JSONObject response)
			{
				try
				{
					JSONObject stormvectors = response.getJSONObject("stormvectors");
					JSONArray json = stormvectors.getJSONArray("data");

					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(StormVector.class, json)));
				}
				catch (JSONException exception)
				{
					dispatchArrayError(callback, exception);
				}
			}

			@Override
			public void onError(Throwable error)
			{
				dispatchArrayError(callback, error);
			}
		});
	}

	//endregion

	//region Tropical

	/**
	 * Requests for a list of hurricane hunter records.
	 *
	 * @param max_age  The max age of the data. Can't be negative.
	 * @param callback The callback containing the data.
	 * @return A thread requesting the data
	 */
	public static Thread requestHurricaneHunters(int max_age, final ArrayCallback<HurricaneHunter> callback)
	{
		if (callback == null)
		{
			Log.e("VelocityWeatherAPI", "requestHurricaneHunters : Callback can't be null");
			return null;
		}

		// Zero passes this check; only negative ages are rejected.
		if (max_age < 0)
		{
			Log.e("VelocityWeatherAPI", "requestHurricaneHunters : maxAge can't be < 0");
			dispatchArrayError(callback, new Throwable("requestHurricaneHunters : maxAge can't be < 0"));
			return null;
		}

		RequestParams params = new RequestParams();
		params.put("max_age", Integer.toString(max_age));

		TextAPIProduct product = new TextAPIProduct("reports/tropical/hurricane_hunter/us/all.json", params);
		return product.request(apiClient, new APIProduct.Callback()
		{
			@Override
			public void onResponse(Object response)
			{
				parseResponse((JSONObject) response);
			}

			public void parseResponse(JSONObject response)
			{
				try
				{
					// The local name is reused from the storm vector parsers, but it holds the
					// "hurricane_hunter" object.
					JSONObject stormvectors = response.getJSONObject("hurricane_hunter");
					JSONArray json = stormvectors.getJSONArray("data");

					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(HurricaneHunter.class, json)));
				}
				catch (JSONException exception)
				{
					dispatchArrayError(callback, exception);
				}
			}

			@Override
			public void onError(Throwable error)
			{
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Requests for a list of spaghetti plot records.
	 *
	 * @param max_age  The max age of the data. Can't be negative.
	 * @param callback The callback containing the data.
	 * @return A thread requesting the data
	 */
	public static Thread requestSpaghettiPlots(int max_age, final ArrayCallback<SpaghettiPlot> callback)
	{
		if (callback == null)
		{
			Log.e("VelocityWeatherAPI", "requestSpaghettiPlots : Callback can't be null");
			return null;
		}

		if (max_age < 0)
		{
			Log.e("VelocityWeatherAPI", "requestSpaghettiPlots : maxAge can't be < 0");
			dispatchArrayError(callback, new Throwable("requestSpaghettiPlots : maxAge can't be < 0"));
			return null;
		}

		RequestParams params = new RequestParams();
		params.put("max_age", Integer.toString(max_age));

		TextAPIProduct product = new TextAPIProduct("reports/tropical/spaghetti_plot/us/all.json", params);
		return product.request(apiClient, new APIProduct.Callback()
		{
			@Override
			public void onResponse(Object response)
			{
				parseResponse((JSONObject) response);
			}

			public void parseResponse(JSONObject response)
			{
				try
				{
					// The local holds the "spaghetti_plot" object despite its name.
					JSONObject stormvectors = response.getJSONObject("spaghetti_plot");
					JSONArray json = stormvectors.getJSONArray("data");

					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(SpaghettiPlot.class, json)));
				}
				catch (JSONException exception)
				{
					dispatchArrayError(callback, exception);
				}
			}

			@Override
			public void onError(Throwable error)
			{
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Requests for tropical cyclones.
	 *
	 * @param max_age The maximum age of the data.
	 * @param callback The callback containing the data.
	 * @return A thread requesting the data
	 */
	public static Thread requestTropicalCyclones(final int max_age, final ArrayCallback<TropicalCyclone> callback)
	{
		if (callback == null)
		{
			Log.e("VelocityWeatherAPI", "requestTropicalCyclones : Callback can't be null");
			return null;
		}

		if (max_age < 0)
		{
			Log.e("VelocityWeatherAPI", "requestTropicalCyclones : maxAge can't be < 0");
			dispatchArrayError(callback, new Throwable("requestTropicalCyclones : maxAge can't be < 0"));
			return null;
		}

		// This is a local holder so both inner callbacks can write to the same state from within
		// the anonymous classes.
		class TropicalCycloneData
		{
			Throwable error;
			/**
			 * Copy-on-write lists are used because the two sub-requests may deliver their results
			 * on threads other than the one that reads them after the latch.
			 */
			final List<TropicalCyclone.History> histories = new CopyOnWriteArrayList<>();
			final List<TropicalCyclone.Cone> cones = new CopyOnWriteArrayList<>();
		}

		final TropicalCycloneData data = new TropicalCycloneData();
		// The count of 2 matches the two sub-requests. Each callback path counts down exactly
		// once, whether it gets a response or an error, so await returns only after both have
		// reported.
		final CountDownLatch latch = new CountDownLatch(2);

		// A separate thread is needed because latch.await blocks until both sub-requests finish.
		// The returned thread is this coordinator, not either network request.
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// If either sub-request fails validation, it reports through onError, which still
				// counts down. The latch cannot wait forever on that path.
				requestTropicalHistories(max_age, new ArrayCallback<TropicalCyclone.History>()
				{
					@Override
					public void onResponse(List<TropicalCyclone.History> response)
					{
						// A null list is treated as empty, but it still counts as a reply.
						if (response != null)
						{
							data.histories.addAll(response);
						}
						latch.countDown();
					}

					@Override
					public void onError(Throwable error)
					{
						// If both sub-requests fail, the error that arrives last replaces the
						// first, so only one error is dispatched.
						data.error = error;
						latch.countDown();
					}
				});

				requestTropicalCones(max_age, new ArrayCallback<TropicalCyclone.Cone>()
				{
					@Override
					public void onResponse(List<TropicalCyclone.Cone> response)
					{
						if (response != null)
						{
							data.cones.addAll(response);
						}
						latch.countDown();
					}

					@Override
					public void onError(Throwable error)
					{
						data.error = error;
						latch.countDown();
					}
				});

				try
				{
					// After an interrupt, the code goes on with whatever the two lists hold at
					// that moment, which may be partial.
					latch.await();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				List<TropicalCyclone> toReturn = new ArrayList<>();

				// Pair each history with the cone of the same name, or a placeholder when there is none
				if (!data.histories.isEmpty())
				{
					// One placeholder cone is built once and shared by every history that has no
					// cone of the same name.
					TropicalCyclone.Cone nullCone = TropicalCyclone.Cone.builder("Null Cone").build();
					for (TropicalCyclone.History history : data.histories)
					{
						TropicalCyclone.Cone cone = nullCone;
						// The first cone with an equal name wins, so later duplicates by name are
						// ignored. TextUtils.equals treats two null names as equal.
						for (TropicalCyclone.Cone c : data.cones)
						{
							if (TextUtils.equals(c.name, history.name))
							{
								cone = c;
								break;
							}
						}

						toReturn.add(new TropicalCyclone(history.name, history, cone));
					}
				}
				else
				{
					// When no histories arrived, each cone gets the same shared placeholder
					// history and keeps its own name.
					TropicalCyclone.History nullHistory = TropicalCyclone.History.builder("Null History").build();
					for (TropicalCyclone.Cone cone : data.cones)
					{
						toReturn.add(new TropicalCyclone(cone.name, nullHistory, cone));
					}
				}

				// Any error suppresses the data, even when the other request returned records.
				if (!toReturn.isEmpty() && data.error == null)
				{
					// The result list is built on this thread and wrapped as unmodifiable before
					// it is handed out.
					dispatchArrayResponse(callback, Collections.unmodifiableList(toReturn));
				}
				else if (data.error != null)
				{
					dispatchArrayError(callback, data.error);
				}
			}
		});

		// The thread starts before it is returned, so callers must not call start on it again.
		t.start();
		return t;
	}

	//endregion

	//endregion

	/**
	 * Async callback used to get VelocityWeatherAPI responses.
	 */
	public interface ArrayCallback<T>
	{
		/**
		 * Callback when data arrived.
		 *
		 * @param response The data
		 */
		void onResponse(List<T> response);
		/**
		 * Callback when an error occurred.
		 *
		 * @param error The error
		 */
		void onError(Throwable error);
	}

	/**
	 * Async callback used to get a single VelocityWeatherAPI response.
	 */
	public interface Callback<T>
	{
		/**
		 * Callback when an error occurred.
		 *
		 * @param error The error
		 */
		void onError(Throwable error);
		/**
		 * Callback when data arrived.
		 *
		 * @param response The data
		 */
		void onResponse(T response);
	}
}
