/*
 * Serves only as a holder for MapOverlayOption, a Parcelable value of an overlay's label text, id
 * and transparency. It is written to and read from a Parcel so it can travel in a Bundle.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Map layer choices. Only its MapOverlayOption is used: one selectable overlay of the map (from
 * productConfig.json), handed to MapLayerSelectionV2 in a Bundle.
 */
public class MapLayerSelectionDialog {

    /**
     * The outer class cannot be instantiated; only its nested type is meant to be used.
     */
    private MapLayerSelectionDialog() {}

    public static class MapOverlayOption implements Parcelable {

        public String text;
        public int id;
        public int transparency;

        public MapOverlayOption(String text, int id, int transparency) {
            this.text = text;
            this.id = id;
            this.transparency = transparency;
        }

        /**
         * Reads the fields in the order writeToParcel writes them: text, then id, then
         * transparency. Changing one order without the other would mix up the values.
         */
        protected MapOverlayOption(Parcel in) {
            this(in.readString(), in.readInt(), in.readInt());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(text);
            dest.writeInt(id);
            dest.writeInt(transparency);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Android's Parcelable contract needs this static field to rebuild options and arrays of
         * them from a Parcel.
         */
        public static final Creator<MapOverlayOption> CREATOR = new Creator<MapOverlayOption>() {
            @Override
            public MapOverlayOption createFromParcel(Parcel in) {
                return new MapOverlayOption(in);
            }

            @Override
            public MapOverlayOption[] newArray(int size) {
                return new MapOverlayOption[size];
            }
        };
    }
}
