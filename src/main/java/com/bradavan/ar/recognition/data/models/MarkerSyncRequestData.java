/*
 * Carries the per-marker values a sync request reports: the last update date, the last access date
 * and the geolocation flag. All three are set only through the constructor and have no setters.
 */
package com.bradavan.ar.recognition.data.models;

import java.util.Date;

public class MarkerSyncRequestData {
    private Date _updateDate;
    private Date _lastAccessDate;
    private boolean _isGeolocalized;

    public Date getUpdateDate() {
        return _updateDate;
    }

    public Date getLastAccessDate() {
        return _lastAccessDate;
    }

    public boolean isGeolocalized() {
        return _isGeolocalized;
    }

    public MarkerSyncRequestData(Date updateDate, Date lastAccessDate, boolean isGeolocalized) {
        this._updateDate = updateDate;
        this._lastAccessDate = lastAccessDate;
        this._isGeolocalized = isGeolocalized;
    }
}
