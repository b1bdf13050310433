/*
 * Holds one Airmet, Sigmet or outlook record in final fields: callers start a Builder with the
 * product type, chain setters for the optional fields, then call build, which copies every builder
 * field into a new AirSigMet. Categories such as product type, hazard type, severity and geometry
 * are plain int constants declared here, and categorical fields left unset default to NO_DATA
 * (-1). equals and hashCode cover the same sixteen fields, so equal records hash alike and can be
 * deduplicated in sets or used as map keys.
 */
package com.bradanor.velocityweather.Core.Products.Aviation;

import com.bradanor.velocityweather.Core.DataValue;
import com.google.android.gms.maps.model.LatLng;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.List;

/**
 * Container for Sigmet/Airmet data.
 * <p>
 * It is built with the {@link Builder} class.
 */
public final class AirSigMet {

  /**
   * Source-retention marker for the product-type ints AIRMET, SIGMET and OUTLOOK; it is discarded
   * at compile time and lists no allowed values, so it only records which constants belong where
   * it is applied.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface Type{}

  /**
   * Airmet product type.
   */
  public static final int AIRMET = 0;

  /**
   * Sigmet product type.
   */
  public static final int SIGMET = 1;

  /**
   * Sigmet outlook product type.
   */
  public static final int OUTLOOK = 2;
  
  /**
   * Marks hazard-type ints; NO_DATA (-1) lies outside the 0 to 13 range, so it can mean "never
   * set" without clashing with UNKNOWN (13), which is a real reported value.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface HazardType{}
  
  /**
   * AirSigMet Hazard Type - Mountain Obscuration
   */
  public static final int MTN_OBSCN = 0;
  /**
   * AirSigMet Hazard Type - Instrument Flight Rules
   */
  public static final int IFR = 1;
  /**
   * AirSigMet Hazard Type - Turbulence
   */
  public static final int TURB = 2;
  /**
   * AirSigMet Hazard Type - Icing
   */
  public static final int ICE = 3;
  /**
   * AirSigMet Hazard Type - Convective
   */
  public static final int CONVECTIVE = 4;
  /**
   * AirSigMet Hazard Type - Ash
   */
  public static final int ASH = 5;
  /**
   * AirSigMet Hazard Type - Duststorm
   */
  public static final int DS = 6;
  /**
   * AirSigMet Hazard Type - Mountain Wave
   */
  public static final int MTW = 7;
  /**
   * AirSigMet Hazard Type - Radioactive Cloud
   */
  public static final int RDOACT_CLD = 8;
  /**
   * AirSigMet Hazard Type - Sandstorm
   */
  public static final int SS = 9;
  /**
   * AirSigMet Hazard Type - Tropical Cyclone
   */
  public static final int TC = 10;
  /**
   * AirSigMet Hazard Type - Thunderstorms
   */
  public static final int TS = 11;
  /**
   * AirSigMet Hazard Type - Severe Thunderstorm
   */
  public static final int TSGR = 12;
  /**
   * AirSigMet Hazard Type - Unknown
   */
  public static final int UNKNOWN = 13;
  /**
   * AirSigMet Hazard Type - No Data
   */
  public static final int NO_DATA = -1;

  
  /**
   * Severity ints have no missing value of their own; the Builder falls back to NO_DATA (-1) from
   * the hazard-type set when no severity is given.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface HazardSeverity{}

  /**
   * AirSigMet Hazard Severity - None
   */
  public static final int NONE = 0;

  /**
   * AirSigMet Hazard Severity - Light/Moderate
   */
  public static final int LT_MOD = 1;

  /**
   * AirSigMet Hazard Severity - Moderate
   */
  public static final int MOD = 2;

  /**
   * AirSigMet Hazard Severity - Moderate/Severe
   */
  public static final int MOD_SEV = 3;

  /**
   * AirSigMet Hazard Severity - Severe
   */
  public static final int SEV = 4;

  /**
   * As with severity, an unset geometry type defaults to NO_DATA (-1) in the Builder rather than
   * to POINT (0).
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface GeometryType{}

  /**
   * AirSigMet Geometry - Point
   */
  public static final int POINT = 0;

  /**
   * AirSigMet Geometry - Linestring
   */
  public static final int LINESTRING = 1;

  /**
   * AirSigMet Geometry - Polygon
   */
  public static final int POLYGON = 2;

  public final int type;
  public final String regionId;
  public final String regionName;
  public final String icaoId;
  public final String validBegin;
  public final String validEnd;
  public final String rawText;
  public final DataValue altitudeMin;
  public final DataValue altitudeMax;
  /**
   * Holds NO_DATA (-1) when the builder's hazardType setter was never called.
   */
  @HazardType
  public final int hazardType;
  public final String hazardQualifier;
  @HazardSeverity
  public final int hazardSeverity;
  public final DataValue movementDirection;
  public final DataValue movementSpeed;
  @GeometryType
  public final int geometryType;
  /**
   * Never null after construction: a null builder list becomes an empty list, otherwise this is a
   * read-only view of the list passed to coordinates.
   */
  public final List<LatLng> geometryCoordinates;

  /**
   * Copies each builder field as it stands; the builder itself is not kept, so later setter calls
   * on it leave this instance unchanged, apart from edits made to the coordinate list it shares.
   */
  private AirSigMet(Builder builder) {
    this.type = builder.type;
    this.regionId = builder.regionId;
    this.regionName = builder.regionName;
    this.icaoId = builder.icaoId;
    this.validBegin = builder.validBegin;
    this.validEnd = builder.validEnd;
    this.rawText = builder.rawText;
    this.altitudeMin = builder.altitudeMin;
    this.altitudeMax = builder.altitudeMax;
    this.hazardType = builder.hazardType;
    this.hazardQualifier = builder.hazardQualifier;
    this.hazardSeverity = builder.hazardSeverity;
    this.movementDirection = builder.movementDirection;
    this.movementSpeed = builder.movementSpeed;
    this.geometryType = builder.geometryType;
    // Collections.unmodifiableList wraps rather than copies, so changes the caller makes to its
    // own list after build still show through this field.
    this.geometryCoordinates = builder.geometryCoordinates != null ?
        Collections.unmodifiableList(builder.geometryCoordinates) : Collections.emptyList();
  }

  /**
   * Same as calling new Builder(type); the product type can only be set here because the builder
   * keeps it in a final field.
   */
  public static Builder builder(@Type int type) {
    return new Builder(type);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Exact class comparison; since the class is final, this behaves like an instanceof check.
    if (o == null || getClass() != o.getClass()) return false;

    AirSigMet that = (AirSigMet) o;

    // The four int fields are compared first as cheap early exits; each nullable field after them
    // treats two nulls as equal and null against non-null as different.
    if (type != that.type) return false;
    if (hazardType != that.hazardType) return false;
    if (hazardSeverity != that.hazardSeverity) return false;
    if (geometryType != that.geometryType) return false;
    if (regionId != null ? !regionId.equals(that.regionId) : that.regionId != null) return false;
    if (regionName != null ? !regionName.equals(that.regionName) : that.regionName != null)
      return false;
    if (icaoId != null ? !icaoId.equals(that.icaoId) : that.icaoId != null) return false;
    if (validBegin != null ? !validBegin.equals(that.validBegin) : that.validBegin != null)
      return false;
    if (validEnd != null ? !validEnd.equals(that.validEnd) : that.validEnd != null) return false;
    if (rawText != null ? !rawText.equals(that.rawText) : that.rawText != null) return false;
    if (altitudeMin != null ? !altitudeMin.equals(that.altitudeMin) : that.altitudeMin != null)
      return false;
    if (altitudeMax != null ? !altitudeMax.equals(that.altitudeMax) : that.altitudeMax != null)
      return false;
    if (hazardQualifier != null ? !hazardQualifier.equals(that.hazardQualifier) : that.hazardQualifier != null)
      return false;
    if (movementDirection != null ? !movementDirection.equals(that.movementDirection) : that.movementDirection != null)
      return false;
    if (movementSpeed != null ? !movementSpeed.equals(that.movementSpeed) : that.movementSpeed != null)
      return false;
    // List.equals checks size and then elements in order, so the same points listed in a different
    // order make two records unequal.
    return geometryCoordinates != null ? geometryCoordinates.equals(that.geometryCoordinates) : that.geometryCoordinates == null;

  }

  @Override
  public int hashCode() {
    // Folds every field in declaration order with multiplier 31, nulls adding 0; for SIGMET (1)
    // with regionId null, result goes 1, then 31 * 1 + 0 = 31 before regionName. Overflow simply
    // wraps as int arithmetic.
    int result = type;
    result = 31 * result + (regionId != null ? regionId.hashCode() : 0);
    result = 31 * result + (regionName != null ? regionName.hashCode() : 0);
    result = 31 * result + (icaoId != null ? icaoId.hashCode() : 0);
    result = 31 * result + (validBegin != null ? validBegin.hashCode() : 0);
    result = 31 * result + (validEnd != null ? validEnd.hashCode() : 0);
    result = 31 * result + (rawText != null ? rawText.hashCode() : 0);
    result = 31 * result + (altitudeMin != null ? altitudeMin.hashCode() : 0);
    result = 31 * result + (altitudeMax != null ? altitudeMax.hashCode() : 0);
    result = 31 * result + hazardType;
    result = 31 * result + (hazardQualifier != null ? hazardQualifier.hashCode() : 0);
    result = 31 * result + hazardSeverity;
    result = 31 * result + (movementDirection != null ? movementDirection.hashCode() : 0);
    result = 31 * result + (movementSpeed != null ? movementSpeed.hashCode() : 0);
    result = 31 * result + geometryType;
    result = 31 * result + (geometryCoordinates != null ? geometryCoordinates.hashCode() : 0);

    return result;
  }

  public static final class Builder {

    /**
     * Only the product type is fixed when the builder is created; every other field is optional
     * and stays null or NO_DATA until its setter runs.
     */
    private final int type;
    private String regionId;
    private String regionName;
    private String icaoId;
    private String validBegin;
    private String validEnd;
    private String rawText;
    private DataValue altitudeMin;
    private DataValue altitudeMax;
    @HazardType
    private int hazardType = AirSigMet.NO_DATA;
    private String hazardQualifier;
    @HazardSeverity
    private int hazardSeverity = AirSigMet.NO_DATA;
    private DataValue movementDirection;
    private DataValue movementSpeed;
    @GeometryType
    private int geometryType = AirSigMet.NO_DATA;
    private List<LatLng> geometryCoordinates;

    /**
     * Public, so callers can bypass the static builder method; both produce the same starting
     * state.
     */
    public Builder(@Type int type) {
      this.type = type;
    }

    /**
     * Each setter stores its argument without checks, accepts null, lets the last call win, and
     * returns this so calls can be chained.
     */
    public Builder regionId(String regionId) {
      this.regionId = regionId;
      return this;
    }

    public Builder regionName(String regionName) {
      this.regionName = regionName;
      return this;
    }

    public Builder icaoId(String icaoId) {
      this.icaoId = icaoId;
      return this;
    }

    public Builder validBegin(String validBegin) {
      this.validBegin = validBegin;
      return this;
    }

    public Builder validEnd(String validEnd) {
      this.validEnd = validEnd;
      return this;
    }

    public Builder rawText(String rawText) {
      this.rawText = rawText;
      return this;
    }

    public Builder altitudeMin(DataValue altitudeMin) {
      this.altitudeMin = altitudeMin;
      return this;
    }

    public Builder altitudeMax(DataValue altitudeMax) {
      this.altitudeMax = altitudeMax;
      return this;
    }

    public Builder hazardType(@HazardType int hazardType) {
      this.hazardType = hazardType;
      return this;
    }

    public Builder hazardQualifier(String hazardQualifier) {
      this.hazardQualifier = hazardQualifier;
      return this;
    }

    public Builder hazardSeverity(@HazardSeverity int hazardSeverity) {
      this.hazardSeverity = hazardSeverity;
      return this;
    }

    public Builder movementDirection(DataValue movementDirection) {
      this.movementDirection = movementDirection;
      return this;
    }

    public Builder movementSpeed(DataValue movementSpeed) {
      this.movementSpeed = movementSpeed;
      return this;
    }

    public Builder geometryType(@GeometryType int geometryType) {
      this.geometryType = geometryType;
      return this;
    }

    /**
     * Named coordinates although it fills geometryCoordinates; the list reference is kept as
     * passed, not copied, until build wraps it.
     */
    public Builder coordinates(List<LatLng> geometryCoordinates) {
      this.geometryCoordinates = geometryCoordinates;
      return this;
    }

    /**
     * Can be called more than once; each call makes a new AirSigMet from the builder's current
     * values, and instances built from one builder share the same coordinate list.
     */
    public AirSigMet build() {
      return new AirSigMet(this);
    }

  }

}
