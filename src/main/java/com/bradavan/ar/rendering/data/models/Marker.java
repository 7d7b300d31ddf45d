package com.bradavan.ar.rendering.data.models;

import com.bradavan.ar.recognition.data.models.MarkerDatabase;

import java.util.Date;
import java.util.List;

/**
 * Extends the Bradavan Recognition Engine class with all its fields and adds holders for the array of scenes related to this marker
 */
public class Marker extends com.bradavan.ar.recognition.data.models.Marker {
    private List<MarkerScene> _markerScenes;

    /**
     * Create a new Marker entity object
     * @param base the Bradavan Recognition Engine non-rendering Marker entity
     */
    public Marker(com.bradavan.ar.recognition.data.models.Marker base) {
        // Copies every inherited field from the base marker but leaves the scene list null;
        // callers must set it through setMarkerScenes before reading getMarkerScenes.
        super(base.getMarkerId(),
                base.isArLogoEnabled(),
                base.getMarkerDescriptor(),
                base.getCustomData(),
                base.getPublishedFrom(),
                base.getPublishedTo(),
                base.isCacheEnabled(),
                base.getUpdateDate(),
                base.getDownloadDate(),
                base.getDatabase(),
                base.isGeolocalized());
    }
    /**
     * Creates a new Marker entity object
     * @param markerId the marker ID
     * @param isArLogoEnabled has the AR logo been included into the marker?
     * @param descriptor the marker descriptor
     * @param customData custom data string
     * @param publishedFrom start of the publication period of this marker
     * @param publishedTo end of the publication period of this marker
     * @param cachingEnabled flag indicating whether to use caching or not
     * @param updateDate last update date of this marker
     * @param downloadDate date this marker was downloaded
     * @param database parent database that contains this marker
     * @param scenes array of scenes associated with this marker
     * @param geolocalized whether this marker is geolocalized
     * */
    public Marker(String markerId, boolean isArLogoEnabled, String descriptor, String customData, Date publishedFrom, Date publishedTo, boolean cachingEnabled, Date updateDate, Date downloadDate, MarkerDatabase database, List<MarkerScene> scenes, boolean geolocalized) {
        // Geolocalized is the last argument here but comes after database in the parent
        // constructor, so the order of the two lists differs only in where scenes is placed.
        super(markerId,
                isArLogoEnabled,
                descriptor,
                customData,
                publishedFrom,
                publishedTo,
                cachingEnabled,
                updateDate,
                downloadDate,
                database,
                geolocalized);
        // The list is kept by reference, so later changes made by the caller to it show up in this
        // marker.
        _markerScenes = scenes;
    }

    /**
     * Returns null when the marker was built from a base marker and no scenes were set afterwards.
     */
    public List<MarkerScene> getMarkerScenes() {
        return _markerScenes;
    }

    public void setMarkerScenes(List<MarkerScene> markerScenes) {
        this._markerScenes = markerScenes;
    }
}
