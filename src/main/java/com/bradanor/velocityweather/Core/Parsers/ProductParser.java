/*
 * Sends JSON product records to per-type parsers keyed by model class, giving callers one typed
 * entry point for every supported product. A static class-to-parser map is filled once when the
 * class loads. Each parse call looks up the parser for the exact class requested, runs it, and
 * casts the result back to that class. The single-object form returns whatever the parser gives,
 * including null, while the array form walks a feature array and keeps only non-null results.
 * Asking for a class that is not in the map fails with IllegalArgumentException.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.Products.Astronomy.MoonEvent;
import com.bradanor.velocityweather.Core.Products.Astronomy.MoonPhase;
import com.bradanor.velocityweather.Core.Products.Astronomy.SunEvents;
import com.bradanor.velocityweather.Core.Products.Astronomy.SunPosition;
import com.bradanor.velocityweather.Core.Products.Aviation.AirSigMet;
import com.bradanor.velocityweather.Core.Products.Aviation.AircraftReport;
import com.bradanor.velocityweather.Core.Products.Aviation.Airport;
import com.bradanor.velocityweather.Core.Products.Aviation.AreaForecastsZone;
import com.bradanor.velocityweather.Core.Products.Aviation.NOTAMStation;
import com.bradanor.velocityweather.Core.Products.Aviation.SIGWX;
import com.bradanor.velocityweather.Core.Products.Aviation.TAF;
import com.bradanor.velocityweather.Core.Products.Aviation.TFR;
import com.bradanor.velocityweather.Core.Products.Aviation.VolcanicEruption;
import com.bradanor.velocityweather.Core.Products.Aviation.WindsAndTemperaturesAloft;
import com.bradanor.velocityweather.Core.Products.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Products.Forecasts.HourlyForecast;
import com.bradanor.velocityweather.Core.Products.MarineZone.MarineForecast;
import com.bradanor.velocityweather.Core.Products.MarineZone.MarineZone;
import com.bradanor.velocityweather.Core.Products.Miscellaneous.Placemark;
import com.bradanor.velocityweather.Core.Products.Miscellaneous.UTCOffset;
import com.bradanor.velocityweather.Core.Products.NWS.Alert;
import com.bradanor.velocityweather.Core.Products.NWS.PolyAlert;
import com.bradanor.velocityweather.Core.Products.Observation.Buoy;
import com.bradanor.velocityweather.Core.Products.Observation.Condition;
import com.bradanor.velocityweather.Core.Products.Observation.Earthquake;
import com.bradanor.velocityweather.Core.Products.Observation.LightningStrike;
import com.bradanor.velocityweather.Core.Products.Observation.LocalStormReport;
import com.bradanor.velocityweather.Core.Products.Observation.Ship;
import com.bradanor.velocityweather.Core.Products.PointQuery.PointQuery;
import com.bradanor.velocityweather.Core.Products.ShearMarker;
import com.bradanor.velocityweather.Core.Products.StormVectors.StormVector;
import com.bradanor.velocityweather.Core.Products.Tropical.HurricaneHunter;
import com.bradanor.velocityweather.Core.Products.Tropical.SpaghettiPlot;
import com.bradanor.velocityweather.Core.Products.Tropical.TropicalCyclone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Provides methods to parse Velocity Weather Server Objects
 *
 */
public final class ProductParser {

  /**
   * Only static members exist, so the private constructor keeps anyone from creating instances.
   */
  private ProductParser() {
    // Prevent instantiation
  }

  /**
   * Built by double-brace initialization, an anonymous HashMap subclass whose initializer runs the
   * puts. Lookup uses exact Class identity, so a subclass, or the outer TropicalCyclone type
   * instead of its Cone or History, finds no parser. One parser instance serves every call, so any
   * state kept in a parser would be shared across calls.
   */
  private static Map<Class, Parser> parsers = new HashMap<Class, Parser>() {{
    put(AircraftReport.class, new AircraftReportParser());
    put(Airport.class, new AirportParser());
    put(AirSigMet.class, new AirSigMetParser());
    put(Alert.class, new AlertParser());
    put(AreaForecastsZone.class, new AreaForecastsZoneParser());
    put(Buoy.class, new BuoyParser());
    put(Condition.class, new ConditionParser());
    put(DailyForecast.class, new DailyForecastParser());
    put(Earthquake.class, new EarthquakeParser());
    put(HourlyForecast.class, new HourlyForecastParser());
    put(HurricaneHunter.class, new HurricaneHunterParser());
    put(LightningStrike.class, new LightningStrikeParser());
    put(LocalStormReport.class, new LocalStormReportParser());
    put(MarineForecast.class, new MarineForecastParser());
    put(MarineZone.class, new MarineZoneParser());
    put(MoonEvent.class, new MoonEventParser());
    put(MoonPhase.class, new MoonPhaseParser());
    put(NOTAMStation.class, new NotamStationParser());
    put(Placemark.class, new PlacemarkParser());
    put(PointQuery.class, new PointQueryParser());
    put(PolyAlert.class, new PolyAlertParser());
    put(ShearMarker.class, new ShearMarkerParser());
    put(Ship.class, new ShipParser());
    put(SIGWX.class, new SigwxParser());
    put(SpaghettiPlot.class, new SpaghettiPlotParser());
    put(StormVector.class, new StormVectorParser());
    put(SunEvents.class, new SunEventsParser());
    put(SunPosition.class, new SunPositionParser());
    put(TAF.class, new TafParser());
    put(TFR.class, new TfrParser());
    // TropicalCyclone has two entries, one per nested model, and none for the outer class.
    put(TropicalCyclone.Cone.class, new TropicalConeParser());
    put(TropicalCyclone.History.class, new TropicalHistoryParser());
    put(UTCOffset.class, new UtcOffsetParser());
    put(VolcanicEruption.class, new VolcanicEruptionParser());
    put(WindsAndTemperaturesAloft.class, new WindsAndTemperaturesAloftParser());
  }};

  /**
   * Parse json into specified object.
   *
   * @param cls     type used for fetching parser and casting result
   * @param product to parse into object
   * @return product model
   */
  public static <T> T parse(Class<T> cls, JSONObject product) throws IllegalArgumentException {
    // The lookup happens before any parsing, so an unsupported class fails even for empty input.
    final Parser parser = parsers.get(cls);
    if (parser == null) {
      throw new IllegalArgumentException("This Type is not supported");
    }

    // cls.cast passes null through, so a parser that rejects the record returns null here;
    // AirSigMetParser does this for an unknown type and StormVectorParser for a missing required
    // field. A parser returning another type would throw ClassCastException.
    return cls.cast(parser.parse(product));
  }

  /**
   * Parse json into list of specified objects.
   *
   * @param cls      type used for fetching parser and casting result
   * @param features to parse into list of objects
   * @return product list
   */
  public static <T> List<T> parse(Class<T> cls, JSONArray features) throws IllegalArgumentException {
    // The parser is looked up once, outside the loop, and reused for every feature.
    final Parser parser = parsers.get(cls);
    if (parser == null) {
      throw new IllegalArgumentException("This Type is not supported");
    }
    final List<T> list = new ArrayList<>();

    // Entries that are not JSON objects are skipped and null results are filtered out, so the list
    // can be shorter than the array; for example, three AirSigMet features where one has an
    // unknown type give two items.
    for (int i = 0; i < features.length(); i++) {
      final JSONObject feature = features.optJSONObject(i);
      if (feature != null) {
        T item = cls.cast(parser.parse(feature));
        if (item != null) {
          list.add(item);
        }
      }
    }

    return list;
  }

}
