package com.dravotec.petnfans.activity.community;

import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;

/**
 * A shop's marker on the map with what it stands for: the title is the shop's id, the subtitle the marker's id.
 */
public class MarkerInfo {

    private final Marker marker;
    private final String title;
    private final JSONObject json;
    private final String subtitle;

    public MarkerInfo(Marker marker, String title, JSONObject json, String subtitle) {
        this.marker = marker;
        this.title = title;
        this.json = json;
        this.subtitle = subtitle;
    }

    public Marker getMarker() {
        return marker;
    }

    public String getTitle() {
        return title;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
