package com.bradanor.velocityweather.Core.Products.Aviation;

import com.bradanor.velocityweather.Core.DataValue;
import com.google.android.gms.maps.model.LatLng;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.List;

/**
 * Container for Airep/Pirep data.
 * <p>
 * It is built with the {@link Builder} class.
 */
public final class AircraftReport {

  /**
   * Report kind: AIREP, PIREP or UrgentPIREP. NO_DATA (-1) is the builder default. The annotation
   * is kept only in source.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface Type{}

  /**
   * Airep product type.
   * It is expressed with the numerical value 0.
   */
  public static final int AIREP = 0;
  
  /**
   * Pirep product type.
   * It is expressed with the numerical value 1.
   */
  public static final int PIREP = 1;

  /**
   * UrgentPIREP product type.
   * It is expressed with the numerical value 2.
   */
  public static final int UrgentPIREP = 2;

  /**
   * Invalid report type value
   * It is expressed with the numerical value -1
   */
  public static final int NO_DATA = -1;

  /**
   * Aircraft report - Sky condition container.
   * It is built with the {@link Builder} class.
   */
  public static final class SkyCondition {

    /**
     * Sky cover codes run 0 to 11. The annotation is kept only in source, so any int is accepted
     * at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SkyCover{}

    /**
     * Type of Sky condition.
     * It is expressed with the numerical value 0.
     * Aviation term: Visual Meterological Conditions
     */
    public static final int VMC = 0;
    /**
     * Type of Sky condition.
     * It is expressed with the numerical value 1.
     * Aviaton term: Visual Flight Rules/Visibility
     */
    public static final int VFR = 1;
    /**
     * Type of Sky condition.
     * It is expressed with the numerical value 2.
     * Aviaton term: SKy Clear
     */
    public static final int SKC = 2;
    /**
     * Type of Sky condition.
     * It is expressed with the numerical value 3.
     * Aviation term: Clear
     */
    public static final int CLR = 3;
    /**
     * Type of Sky condition.
     * It is expressed with the numerical value 4.
     * Aviation term: Ceiling and Visibility OK
     */
    public static final int CAVOC = 4;
    /**
     * Type of Sky condition.
     * It is expressed with the numerical value 5.
     * Aviation term: Few (1/8 to 2/8)
     */
    public static final int FEW = 5;
    /**
     * Type of Sky condition.
     * It is expressed with the numerical value 6.
     * Aviation term: Scattered (3/8 to 4/8)
     */
    public static final int SCT = 6;
    /**
     * Type of Sky condition.
     * It is expressed with the numerical value 7.
     * Aviation term: Broken (5/8 to 7/8)
     */
    public static final int BKN = 7;
    /**
     * Type of Sky condition.
     * It is expressed with the numerical value 8.
     * Aviation term: Overcast (8/8)
     */
    public static final int OVC = 8;
    /**
     * Type of Sky condition.
     * It is expressed with the numerical value 9.
     * Aviation term: Obstructed vision
     */
    public static final int OVX = 9;
    /**
     * Type of Sky condition.
     * It is expressed with the numerical value 10.
     * Aviation term: Instrument Flight Rules/Visibility
     */
    public static final int IFR = 10;
    /**
     * Type of Sky condition.
     * It is expressed with the numerical value 11.
     * Aviation term: Instrument Meterological Conditions
     */
    public static final int IMC = 11;

    /**
     * Required: set through the Builder constructor, never defaulted.
     */
    @SkyCover
    public final int skyCover;
    /**
     * base and top may be null when not reported.
     */
    public final DataValue base;
    public final DataValue top;

    private SkyCondition(Builder builder) {
      this.skyCover = builder.skyCover;
      this.base = builder.base;
      this.top = builder.top;
    }

    /**
     * Same as new Builder(skyCover).
     */
    public static Builder builder(@SkyCover int skyCover) {
      return new Builder(skyCover);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      SkyCondition that = (SkyCondition) o;

      if (skyCover != that.skyCover) return false;
      if (base != null ? !base.equals(that.base) : that.base != null) return false;
      return top != null ? top.equals(that.top) : that.top == null;

    }

    /**
     * Example: skyCover OVC (8) with null base and top gives 8, then 31*8 = 248, then 31*248 =
     * 7688.
     */
    @Override
    public int hashCode() {
      int result = skyCover;
      result = 31 * result + (base != null ? base.hashCode() : 0);
      result = 31 * result + (top != null ? top.hashCode() : 0);
      return result;
    }

    /**
     * skyCover is fixed at construction; base and top are optional and may be set in any order.
     */
    public static final class Builder {

      @SkyCover
      private final int skyCover;
      private DataValue base;
      private DataValue top;

      public Builder(@SkyCover int skyCover) {
        this.skyCover = skyCover;
      }

      public Builder base(DataValue base) {
        this.base = base;
        return this;
      }

      public Builder top(DataValue top) {
        this.top = top;
        return this;
      }

      public SkyCondition build() {
        return new SkyCondition(this);
      }
    }
  }

  /**
   * Aircraft report - Turbulence condition container.
   * It is built with the {@link Builder} class.
   */
  public static final class TurbulenceCondition {

    /**
     * Missing frequency, intensity or type value.
     * It is expressed with the numerical value -1.
     */
    public static final int NO_DATA = -1;

    /**
     * Frequency values run 0 to 2. The builder defaults to this class's NO_DATA (-1), so -1 means
     * not reported.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Frequency{}
    /**
     * Type of Turbuelence frequency.
     * It is expressed with the numerical value 0.
     */
    public static final int ISOLATED = 0;
    /**
     * Type of Turbuelence frequency.
     * It is expressed with the numerical value 1.
     */
    public static final int OCCASIONAL = 1;
    /**
     * Type of Turbuelence frequency.
     * It is expressed with the numerical value 2.
     */
    public static final int CONTINUOUS = 2;

    /**
     * Intensity values run 0 to 8, with -1 (NO_DATA) as the builder default.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Intensity{}
    /**
     * Type of Turbuelence intensity.
     * It is expressed with the numerical value 0.
     */
    public static final int NEG = 0;
    /**
     * Type of Turbuelence intensity.
     * It is expressed with the numerical value 1.
     * Aviation term: Smooth To Light
     */
    public static final int SMTH_LGT = 1;
    /**
     * Type of Turbuelence intensity.
     * It is expressed with the numerical value 2.
     * Aviation term: Light
     */
    public static final int LGT = 2;
    /**
     * Type of Turbuelence intensity.
     * It is expressed with the numerical value 3.
     * Aviation term: Light To Moderate
     */
    public static final int LGT_MOD = 3;
    /**
     * Type of Turbuelence intensity.
     * It is expressed with the numerical value 4.
     * Aviation term: Moderate
     */
    public static final int MOD = 4;
    /**
     * Type of Turbuelence intensity.
     * It is expressed with the numerical value 5.
     * Aviation term: Moderate To Severe
     */
    public static final int MOD_SEV = 5;
    /**
     * Type of Turbuelence intensity.
     * It is expressed with the numerical value 6.
     * Aviation term: Severe
     */
    public static final int SEV = 6;
    /**
     * Type of Turbuelence intensity.
     * It is expressed with the numerical value 7.
     * Aviation term: Severe To Extreme
     */
    public static final int SEV_EXTM = 7;
    /**
     * Type of Turbuelence intensity.
     * It is expressed with the numerical value 8.
     * Aviation term: Extreme Turbulence
     */
    public static final int EXTM = 8;

    /**
     * Turbulence kinds run 0 to 3. This is the one required value for a TurbulenceCondition.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type{}

    /**
     * Type of Turbulence.
     * It is expressed with the numerical value 0.
     * Aviation term: Clear Air Turbulence
     */
    public static final int CAT = 0;
    /**
     * Type of Turbulence.
     * It is expressed with the numerical value 1.
     * Aviation term: Chop
     */
    public static final int CHOP = 1;
    /**
     * Type of Turbulence.
     * It is expressed with the numerical value 2.
     * Aviation term: Low Level Wind Shear
     */
    public static final int LLWS = 2;
    /**
     * Type of Turbulence.
     * It is expressed with the numerical value 3.
     * Aviation term: Mountain Wave
     */
    public static final int MWAVE = 3;

    /**
     * frequency and intensity hold NO_DATA (-1) when the builder never set them.
     */
    @Frequency
    public final int frequency;
    @Intensity
    public final int intensity;
    public final DataValue base;
    public final DataValue top;
    @Type
    public final int type;

    private TurbulenceCondition(Builder builder) {
      this.frequency = builder.frequency;
      this.intensity = builder.intensity;
      this.base = builder.base;
      this.top = builder.top;
      this.type = builder.type;
    }

    /**
     * The only way to start a TurbulenceCondition, because the Builder constructor is private.
     */
    public static Builder builder(@Type int type) {
      return new Builder(type);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      TurbulenceCondition that = (TurbulenceCondition) o;

      if (frequency != that.frequency) return false;
      if (intensity != that.intensity) return false;
      if (type != that.type) return false;
      if (base != null ? !base.equals(that.base) : that.base != null) return false;
      return top != null ? top.equals(that.top) : that.top == null;

    }

    /**
     * Hash order is frequency, intensity, base, top, type. It follows the same fields equals
     * compares.
     */
    @Override
    public int hashCode() {
      int result = frequency;
      result = 31 * result + intensity;
      result = 31 * result + (base != null ? base.hashCode() : 0);
      result = 31 * result + (top != null ? top.hashCode() : 0);
      result = 31 * result + type;
      return result;
    }

    public static final class Builder {

      @Type
      private final int type;
      @Frequency
      private int frequency = NO_DATA;
      @Intensity
      private int intensity = NO_DATA;
      private DataValue base;
      private DataValue top;

      /**
       * Private, so callers must go through TurbulenceCondition.builder(type).
       */
      private Builder(@Type int type) {
        this.type = type;
      }

      public Builder frequency(@Frequency int frequency) {
        this.frequency = frequency;
        return this;
      }
      
      public Builder intensity(@Intensity int intensity) {
        this.intensity = intensity;
        return this;
      }
      
      public Builder base(DataValue base) {
        this.base = base;
        return this;
      }

      public Builder top(DataValue top) {
        this.top = top;
        return this;
      }

      public TurbulenceCondition build() {
        return new TurbulenceCondition(this);
      }
    }
  }

  /**
   * Aircraft report - Icing condition container.
   * It is built with the {@link Builder} class.
   */
  public static final class IcingCondition {

    /**
     * Missing intensity or type value.
     * It is expressed with the numerical value -1.
     */
    public static final int NO_DATA = -1;

    /**
     * Intensity and Type constants share one numeric space in this class. A value is read by the
     * field it is stored in, intensity or type, not by its constant name.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Intensity{}
    /**
     * Type of Icing Intensity.
     * It is expressed with the numerical value 0.
     * Aviation term: No Icing
     */
    public static final int NEG = 0;
    /**
     * Type of Icing Intensity.
     * It is expressed with the numerical value 1.
     * Aviation term: No Icing, Skies Clear of Clouds
     */
    public static final int NEGclr = 1;
    /**
     * Type of Icing.
     * It is expressed with the numerical value 1.
     * Aviation term: Clear Icing
     */
    public static final int CLEAR = 1;
    /**
     * Type of Icing.
     * It is expressed with the numerical value 2.
     * Aviation term: Mixed Icing
     */
    public static final int MIXED = 2;
    /**
     * Type of Icing Intensity.
     * It is expressed with the numerical value 2.
     * Aviation term: Traces of Ice
     */
    public static final int TRC = 2;
    /**
     * Type of Icing Intensity.
     * It is expressed with the numerical value 3.
     * Aviation term: Trace of Light Rime Ice
     */
    public static final int TRC_LIGHT = 3;
    /**
     * Type of Icing Intensity.
     * It is expressed with the numerical value 4.
     * Aviation term: Light Rime Icing
     */
    public static final int LGT = 4;
    /**
     * Type of Icing Intensity.
     * It is expressed with the numerical value 5.
     * Aviation term: Light Rime to Moderate Rime Icing
     */
    public static final int LGT_MOD = 5;
    /**
     * Type of Icing Intensity.
     * It is expressed with the numerical value 6.
     * Aviation term: Moderate Rime Icing
     */
    public static final int MOD = 6;
    /**
     * Type of Icing Intensity.
     * It is expressed with the numerical value 7.
     * Aviation term: Moderate Rime to Severe Rime Icing
     */
    public static final int MOD_SEV = 7;
    /**
     * Type of Icing Intensity.
     * It is expressed with the numerical value 8.
     * Aviation term: Heavy Icing
     */
    public static final int HVY = 8;
    /**
     * Type of Icing Intensity.
     * It is expressed with the numerical value 9.
     * Aviation term: Severe Icing
     */
    public static final int SEV = 9;

    /**
     * Icing kind; the only value required to build an IcingCondition.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type{}
    /**
     * Type of Icing.
     * It is expressed with the numerical value 0.
     * Aviation term: Rime Icing
     */
    public static final int RIME = 0;

    /**
     * type and intensity are compared as plain ints in equals, so equal numbers match regardless
     * of which constant produced them.
     */
    @Type
    public final int type;
    /**
     * Defaults to NO_DATA (-1) when the builder never set it.
     */
    @Intensity
    public final int intensity;
    public final DataValue base;
    public final DataValue top;

    private IcingCondition(Builder builder) {
      this.type = builder.type;
      this.intensity = builder.intensity;
      this.base = builder.base;
      this.top = builder.top;
    }

    public static Builder builder(@Type int type) {
      return new Builder(type);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      IcingCondition that = (IcingCondition) o;

      if (type != that.type) return false;
      if (intensity != that.intensity) return false;
      if (base != null ? !base.equals(that.base) : that.base != null) return false;
      return top != null ? top.equals(that.top) : that.top == null;

    }

    /**
     * Hash order is type, intensity, base, top, matching the fields equals compares.
     */
    @Override
    public int hashCode() {
      int result = type;
      result = 31 * result + intensity;
      result = 31 * result + (base != null ? base.hashCode() : 0);
      result = 31 * result + (top != null ? top.hashCode() : 0);
      return result;
    }

    /**
     * type is fixed at construction; intensity, base and top are optional.
     */
    public static final class Builder {

      @Type
      private final int type;
      @Intensity
      private int intensity = NO_DATA;
      private DataValue base;
      private DataValue top;

      public Builder(@Type int type) {
        this.type = type;
      }

      public Builder intensity(@Intensity int intensity) {
        this.intensity = intensity;
        return this;
      }

      public Builder base(DataValue base) {
        this.base = base;
        return this;
      }

      public Builder top(DataValue top) {
        this.top = top;
        return this;
      }

      public IcingCondition build() {
        return new IcingCondition(this);
      }
    }

  }

  /**
   * Required through the Builder constructor. equals and hashCode call identifier and coordinate
   * without a null check, so both must be non-null before those methods are used.
   */
  public final String identifier;
  public final LatLng coordinate;
  public final DataValue elevation;
  /**
   * NO_DATA (-1) when reportType was never set.
   */
  @Type
  public final int reportType;
  /**
   * Plain int with no sentinel: it stays 0 when the builder never set it.
   */
  public final int flightLevel;
  public final String rawText;
  public final String weatherEncoded;
  public final String weatherDecoded;
  public final DataValue temperature;
  public final DataValue visibility;
  public final DataValue windSpeed;
  public final DataValue windDirection;
  public final DataValue windVerticalGust;
  /**
   * The three condition lists are never null after construction; a missing list becomes empty.
   */
  public final List<SkyCondition> skyConditions;
  public final List<TurbulenceCondition> turbulenceConditions;
  public final List<IcingCondition> icingConditions;

  /**
   * Copies builder state. New fields must also be added to equals and hashCode.
   */
  private AircraftReport(Builder builder) {
    this.identifier = builder.identifier;
    this.coordinate = builder.coordinate;
    this.elevation = builder.elevation;
    this.reportType = builder.reportType;
    this.flightLevel = builder.flightLevel;
    this.rawText = builder.rawText;
    this.weatherEncoded = builder.weatherEncoded;
    this.weatherDecoded = builder.weatherDecoded;
    this.temperature = builder.temperature;
    this.visibility = builder.visibility;
    this.windSpeed = builder.windSpeed;
    this.windDirection = builder.windDirection;
    this.windVerticalGust = builder.windVerticalGust;
    // Each list is an unmodifiable view over the caller's list, not a copy. Changes made to the
    // original afterwards are visible here.
    this.skyConditions = builder.skyConditions != null ?
            Collections.unmodifiableList(builder.skyConditions) : Collections.emptyList();
    this.turbulenceConditions = builder.turbulenceConditions != null ?
            Collections.unmodifiableList(builder.turbulenceConditions) : Collections.emptyList();
    this.icingConditions = builder.icingConditions != null ?
            Collections.unmodifiableList(builder.icingConditions) : Collections.emptyList();
  }

  /**
   * coordinate and identifier are the two required values. They are passed in this order, the
   * reverse of the field declarations.
   */
  public static Builder builder(LatLng coordinate, String identifier) {
    return new Builder(coordinate, identifier);
  }

  /**
   * Compares every field. The condition lists match only when they hold equal elements in the same
   * order.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    AircraftReport that = (AircraftReport) o;

    if (reportType != that.reportType) return false;
    if (flightLevel != that.flightLevel) return false;
    // Throws NullPointerException if identifier is null.
    if (!identifier.equals(that.identifier)) return false;
    // Throws NullPointerException if coordinate is null.
    if (!coordinate.equals(that.coordinate)) return false;
    if (elevation != null ? !elevation.equals(that.elevation) : that.elevation != null)
      return false;
    if (rawText != null ? !rawText.equals(that.rawText) : that.rawText != null) return false;
    if (weatherEncoded != null ? !weatherEncoded.equals(that.weatherEncoded) : that.weatherEncoded != null)
      return false;
    if (weatherDecoded != null ? !weatherDecoded.equals(that.weatherDecoded) : that.weatherDecoded != null)
      return false;
    if (temperature != null ? !temperature.equals(that.temperature) : that.temperature != null)
      return false;
    if (visibility != null ? !visibility.equals(that.visibility) : that.visibility != null)
      return false;
    if (windSpeed != null ? !windSpeed.equals(that.windSpeed) : that.windSpeed != null)
      return false;
    if (windDirection != null ? !windDirection.equals(that.windDirection) : that.windDirection != null)
      return false;
    if (windVerticalGust != null ? !windVerticalGust.equals(that.windVerticalGust) : that.windVerticalGust != null)
      return false;
    // The lists are never null after construction, so only the equals branch runs in practice.
    if (skyConditions != null ? !skyConditions.equals(that.skyConditions) : that.skyConditions != null)
      return false;
    if (turbulenceConditions != null ? !turbulenceConditions.equals(that.turbulenceConditions) : that.turbulenceConditions != null)
      return false;
    return icingConditions != null ? icingConditions.equals(that.icingConditions) : that.icingConditions == null;

  }

  /**
   * Uses the same fields as equals, so equal reports hash the same. It throws on a null identifier
   * or coordinate, as equals does.
   */
  @Override
  public int hashCode() {
    int result = identifier.hashCode();
    result = 31 * result + coordinate.hashCode();
    result = 31 * result + (elevation != null ? elevation.hashCode() : 0);
    result = 31 * result + reportType;
    result = 31 * result + flightLevel;
    result = 31 * result + (rawText != null ? rawText.hashCode() : 0);
    result = 31 * result + (weatherEncoded != null ? weatherEncoded.hashCode() : 0);
    result = 31 * result + (weatherDecoded != null ? weatherDecoded.hashCode() : 0);
    result = 31 * result + (temperature != null ? temperature.hashCode() : 0);
    result = 31 * result + (visibility != null ? visibility.hashCode() : 0);
    result = 31 * result + (windSpeed != null ? windSpeed.hashCode() : 0);
    result = 31 * result + (windDirection != null ? windDirection.hashCode() : 0);
    result = 31 * result + (windVerticalGust != null ? windVerticalGust.hashCode() : 0);
    result = 31 * result + (skyConditions != null ? skyConditions.hashCode() : 0);
    result = 31 * result + (turbulenceConditions != null ? turbulenceConditions.hashCode() : 0);
    result = 31 * result + (icingConditions != null ? icingConditions.hashCode() : 0);
    
    return result;
  }

  /**
   * Mutable builder. Setters overwrite earlier values and return this for chaining.
   */
  public static final class Builder {

    private final String identifier;
    private final LatLng coordinate;
    private DataValue elevation;
    @Type
    private int reportType = NO_DATA;
    /**
     * No default assigned, so 0 unless flightLevel() is called.
     */
    private int flightLevel;
    private String rawText;
    private String weatherEncoded;
    private String weatherDecoded;
    private DataValue temperature;
    private DataValue visibility;
    private DataValue windSpeed;
    private DataValue windDirection;
    private DataValue windVerticalGust;
    private List<SkyCondition> skyConditions;
    private List<TurbulenceCondition> turbulenceConditions;
    private List<IcingCondition> icingConditions;

    public Builder(LatLng coordinate, String identifier) {
      this.coordinate = coordinate;
      this.identifier = identifier;
    }

    public Builder elevation(DataValue elevation) {
      this.elevation = elevation;
      return this;
    }
    
    public Builder reportType(@Type int reportType) {
      this.reportType = reportType;
      return this;
    }

    public Builder flightLevel(int flightLevel) {
      this.flightLevel = flightLevel;
      return this;
    }

    public Builder rawText(String rawText) {
      this.rawText = rawText;
      return this;
    }

    public Builder weatherEncoded(String weatherEncoded) {
      this.weatherEncoded = weatherEncoded;
      return this;
    }

    public Builder weatherDecoded(String weatherDecoded) {
      this.weatherDecoded = weatherDecoded;
      return this;
    }

    public Builder temperature(DataValue temperature) {
      this.temperature = temperature;
      return this;
    }

    public Builder visibility(DataValue visibility) {
      this.visibility = visibility;
      return this;
    }

    public Builder windSpeed(DataValue windSpeed) {
      this.windSpeed = windSpeed;
      return this;
    }

    public Builder windDirection(DataValue windDirection) {
      this.windDirection = windDirection;
      return this;
    }

    public Builder windVerticalGust(DataValue windVerticalGust) {
      this.windVerticalGust = windVerticalGust;
      return this;
    }

    /**
     * Stored by reference. null here yields an empty list on the built report.
     */
    public Builder skyConditions(List<SkyCondition> skyConditions) {
      this.skyConditions = skyConditions;
      return this;
    }

    public Builder turbulenceConditions(List<TurbulenceCondition> turbulenceConditions) {
      this.turbulenceConditions = turbulenceConditions;
      return this;
    }

    public Builder icingConditions(List<IcingCondition> icingConditions) {
      this.icingConditions = icingConditions;
      return this;
    }

    /**
     * No validation; each call creates a new report from the current builder state.
     */
    public AircraftReport build() {
      return new AircraftReport(this);
    }
  }

}
