/*
 * A saved map location that extends Android's Location with an id, display name, enabled flag,
 * list position, state and country. It can be built from a LatLng, from raw coordinates, or from a
 * Gson JsonObject. toJSON writes the same keys that the JSON constructor reads, so its output can
 * be turned back into an object. compareTo orders locations by position alone. The timezone field
 * is kept out of Gson Expose handling and out of toJSON.
 */
package com.sybemex.forecastsdk.models.Legacy;

import android.location.Location;
import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.util.TimeZone;

/**
 * <p/>
 * This model represents an object that holds local variables associated to a location on the map.
 */
public class BSLocationModel_v1 extends Location
    implements Comparable<BSLocationModel_v1>
{
    /**
     * Id used when none is supplied: the two-double constructor passes it, and the JSON
     * constructor falls back to it when the id key is missing. A location with this id, compared
     * case-insensitively, gets a default display name when read from JSON.
     */
    public static transient String Default_LocationID = "device";
    /**
     * These keys are shared by toJSON and the JSON constructor; renaming one stops previously
     * written JSON from reading back that field.
     */
    private static transient String Key_DisplayName = "DisplayName";
    private static transient String Key_Latitude = "Lat";
    private static transient String Key_Longitude = "Lon";
    private static transient String Key_LocationID = "LocationId";
    private static transient String Key_Enabled = "Enabled";
    private static transient String Key_Position = "Position";
    private static transient String Key_State = "State";
    private static transient String Key_Country = "Country";
    //---------------------------------------------
    // Transient
    //---------------------------------------------
    private static transient String Key_TimeZone = "Timezone";
    /**
     * State and country start as empty strings rather than null, and the JSON constructor keeps
     * that default when a key is absent.
     */
    @Expose
    public String state = "";
    @Expose
    public String country = "";

    @Expose
    public String displayName;

    @Expose
    public String locationId;

    //---------------------------------------------
    // Public
    //---------------------------------------------
    @Expose( deserialize = false, serialize = false )
    public TimeZone timezone = TimeZone.getDefault();
    @Expose
    public Boolean enabled;
    @Expose
    public int position;

    /**
     * Constructor
     *
     * @param latLng a coordinate
     * @param locationID a locationID
     * @param displayName a display name.
     */
    public
    BSLocationModel_v1( LatLng latLng, String locationID, String displayName )
    {
        // The id also becomes the Location provider name.
        super( locationID );
        setLatitude( latLng.latitude );
        setLongitude( latLng.longitude );
        this.locationId = locationID;
        this.displayName = displayName;
        enabled = true;
        position = 0;
    }

    //---------------------------------------------

    /**
     * @param jsonObject Create object from JSON.
     */
    public
    BSLocationModel_v1( JsonObject jsonObject )
    {
        // The provider starts empty and is set only when the JSON has no id key. A missing Lat or
        // Lon leaves that coordinate at Location's default of 0.0.
        super( "" );
        JsonElement lat = jsonObject.get( Key_Latitude );
        if( lat != null )
            this.setLatitude( lat.getAsDouble( ) );
        JsonElement lon = jsonObject.get( Key_Longitude );
        if( lon != null )
            this.setLongitude( lon.getAsDouble( ) );
        JsonElement name = jsonObject.get( Key_DisplayName );
        // A missing name and a JSON null name both give null, which lets the default-name check
        // below apply.
        displayName = ( name == null || name.isJsonNull( ) ) ? null : name.getAsString( );
        JsonElement locationId = jsonObject.get( Key_LocationID );
        if( locationId != null )
        {
            this.locationId = locationId.getAsString( );
        }
        else
        {
            this.locationId = Default_LocationID;
            // Provider and id are both set to "device" in this branch only.
            this.setProvider( this.locationId );
        }
        JsonElement enabled = jsonObject.get( Key_Enabled );
        // A missing Enabled key defaults to true, matching the LatLng constructor.
        this.enabled = ( enabled == null ) ? true : enabled.getAsBoolean( );
        JsonElement position = jsonObject.get( Key_Position );
        this.position = ( position != null ) ? position.getAsInt( ) : 0;
        // -- Other
        JsonElement state = jsonObject.get( Key_State );
        this.state = ( state != null ) ? state.getAsString( ) : "";
        JsonElement country = jsonObject.get( Key_Country );
        this.country = ( country != null ) ? country.getAsString( ) : "";
        // -- Defaults
        if( this.locationId.equalsIgnoreCase( Default_LocationID ) )
        {
            // A name is filled in only when none was read, so an explicit name for the device
            // location is kept.
            if( displayName == null ) this.displayName = "Current Location";
        }
        // This overrides the Position value read above, so every object built from JSON has
        // position 0.
        this.position = 0;
    }

    //---------------------------------------------

    /**
     * Constructor
     *
     * @param latitude  a lat
     * @param lonitutde a lon
     */
    public
    BSLocationModel_v1( double latitude, double lonitutde )
    {
        // Example: (40.0, -75.0) gives a location with id and provider "device" and a null display
        // name.
        this( latitude, lonitutde, Default_LocationID, null );
    }

    //---------------------------------------------

    /**
     * Constructor
     *
     * @param latitude  a lat
     * @param longitude a lon
     * @param name a display name
     * @param locationID a location id
     */
    public
    BSLocationModel_v1( double latitude, double longitude, String locationID, String name )
    {
        // Wraps the coordinates in a LatLng and delegates, so all coordinate constructors share
        // one path that sets enabled to true and position to 0.
        this( new LatLng( latitude, longitude ), locationID, name );
    }

    //---------------------------------------------

    public
    void setDisplayName( String name )
    {
        displayName = name;
    }

    //---------------------------------------------

    /**
     * Return the coordinate of this object
     *
     * @return A LatLng
     */
    public
    LatLng getCoordinate( )
    {
        // Builds a new LatLng on each call from the current Location coordinates.
        return new LatLng( getLatitude( ), getLongitude( ) );
    }

    //---------------------------------------------

    //* Returns a JSON representation of this object
    public
    JsonObject toJSON( )
    {
        JsonObject obj = new JsonObject( );
        // Gson's addProperty stores a null String or Boolean as JSON null, which the JSON
        // constructor reads back as a null name.
        obj.addProperty( Key_LocationID, locationId );
        obj.addProperty( Key_DisplayName, displayName );
        obj.addProperty( Key_Latitude, getLatitude( ) );
        obj.addProperty( Key_Longitude, getLongitude( ) );
        obj.addProperty( Key_Enabled, enabled );
        obj.addProperty( Key_Position, position );
        obj.addProperty( Key_State, state );
        obj.addProperty( Key_Country, country);
        //---------------------------------------------
        return obj;
    }

    //---------------------------------------------

    // Sort by position
    @Override
    public
    int compareTo( @NonNull BSLocationModel_v1 another )
    {
        // Three-way comparison on position only; for example, positions 2 and 5 give -1, and equal
        // positions give 0 whatever the coordinates.
        return (position < another.position) ? -1 : (position > another.position) ? 1 : 0;
    }
}
