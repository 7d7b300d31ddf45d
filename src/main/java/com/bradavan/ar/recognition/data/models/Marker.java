/*
 * Holds one Markers row with its parent MarkerDatabase, and judges from dates and flags whether
 * the local copy still matches what the cloud publishes. isObsolete and isPublished read the
 * current clock and apply their rules only when the parent database is a cloud one. needToSync
 * combines both results with the geolocation flag.
 */
package com.bradavan.ar.recognition.data.models;

import java.util.Date;

/**
 * The local 'Markers' table record raw representation
 */
public class Marker {

    private String _markerId;
    private String _markerDescriptor;
    private String _customData;
    private Date _updateDate;
    private Date _downloadDate;
    /**
     * Must be set before isObsolete, isPublished or needToSync is called, since each of them calls
     * getCloud on it.
     */
    private MarkerDatabase _database;
    private Date _publishedFrom;
    private Date _publishedTo;
    private boolean _cacheEnabled;
    private boolean _arLogoEnabled;
    private boolean _isGeolocalized;

    public Marker(){}

    /**
     * The argument order differs from the field order: arLogoEnabled comes second and
     * isGeolocalized last.
     */
    public Marker(String markerId, boolean arLogoEnabled, String markerDescriptor, String customData, Date publishedFrom, Date publishedTo,
                  boolean cacheEnabled, Date updateDate, Date downloadDate, MarkerDatabase database, boolean isGeolocalized) {
        this._markerId = markerId;
        this._markerDescriptor = markerDescriptor;
        this._customData = customData;
        this._updateDate = updateDate;
        this._downloadDate = downloadDate;
        this._isGeolocalized = isGeolocalized;
        this.setArLogoEnabled(arLogoEnabled);
        this.setPublishedFrom(publishedFrom);
        this.setPublishedTo(publishedTo);
        this.setCacheEnabled(cacheEnabled);
        this.setDatabase(database);
    }

    public String getMarkerId() {
        return _markerId;
    }

    public void setMarkerId(String markerId) {
        this._markerId = markerId;
    }

    public String getMarkerDescriptor() {
        return _markerDescriptor;
    }

    public void setMarkerDescriptor(String markerDescriptor) {
        this._markerDescriptor = markerDescriptor;
    }

    public String getCustomData() {
        return _customData;
    }

    public void setCustomData(String customData) {
        this._customData = customData;
    }

    public Date getUpdateDate() {
        return _updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this._updateDate = updateDate;
    }

    public Date getDownloadDate() {
        return _downloadDate;
    }

    public void setDownloadDate(Date downloadDate) {
        this._downloadDate = downloadDate;
    }

    public boolean isGeolocalized() { return _isGeolocalized; }

    public void setIsGeolocalized(boolean isGeolocalized) {
        this._isGeolocalized = isGeolocalized;
    }

    /**
     * For a cloud marker, the checks stop at the first rule that holds. publishedFrom and
     * publishedTo are read only when caching is enabled, and downloadDate only when now is inside
     * the window.
     */
    public boolean isObsolete() {
        if (_database.getCloud()) {
            Date now = new Date();
            if (!isCacheEnabled()) {
                return true;
            }
            if (now.getTime() <getPublishedFrom().getTime() || now.getTime() >getPublishedTo().getTime()) {
                return true;
            }
            // A day is 86,400,000 ms, which fits an int. A marker downloaded 25 hours ago gives
            // 90,000,000 ms, which is larger, so it is obsolete even inside its publishing window.
            if ((now.getTime() -getDownloadDate().getTime()) > (1000 * 60 * 60 * 24)) {
                return true;
            }
            return false;

        } else {
            //local markers are always up to date.
            return false;
        }
    }

    /**
     * The bounds are inclusive: a now equal to publishedFrom or publishedTo still counts as
     * published.
     */
    public boolean isPublished() {
        if (_database.getCloud()) {
            Date now = new Date();
            if (now.getTime() <getPublishedFrom().getTime() || now.getTime() >getPublishedTo().getTime()) {
                return false;
            }
            return true;

        } else {
            //local markers are always published.
            return true;
        }
    }

    /**
     * For a local-database marker, isObsolete is false and isPublished is true, so only the
     * geolocation flag can make this true. A geolocalized marker needs a sync every time.
     */
    public boolean needToSync(){
        boolean obsolete = isObsolete();
        boolean published =isPublished();
        boolean geolocalized = isGeolocalized();
        return obsolete || !published || geolocalized;
    }
    public MarkerDatabase getDatabase() {
        return _database;
    }

    public void setDatabase(MarkerDatabase database) {
        this._database = database;
    }

    public Date getPublishedFrom() {
        return _publishedFrom;
    }
    public Date getPublishedTo() {
        return _publishedTo;
    }
    public boolean isCacheEnabled() {
        return _cacheEnabled;
    }
    public void setPublishedFrom(Date publishedFrom) {
        this._publishedFrom = publishedFrom;
    }
    public void setPublishedTo(Date publishedTo) {
        this._publishedTo = publishedTo;
    }
    public void setCacheEnabled(boolean cacheEnabled) {
        this._cacheEnabled = cacheEnabled;
    }

    public boolean isArLogoEnabled() {
        return _arLogoEnabled;
    }

    public void setArLogoEnabled(boolean arLogoEnabled) {
        this._arLogoEnabled = arLogoEnabled;
    }
}
