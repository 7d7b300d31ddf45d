package com.bradavan.ar.rendering.data.models;

import java.util.Date;

/**
 * Implements a scene associated with a specific marker
 */
public class MarkerScene {

    private String _markerId;
    private String _language;
    private String _sceneId;
    private String _sceneJSON;
    private int _patternCode;
    private boolean _cacheEnabled;
    private Date _downloadDate;
    private Date _updateDate;

    public String getMarkerId() {
        return _markerId;
    }
    /**
     * Writes the same field that getMarkerId reads, despite the different setter name.
     */
    public void setMarkerPhysicalId(String markerId) {
        this._markerId = markerId;
    }
    public String getSceneId() {
        return _sceneId;
    }
    public void setSceneId(String sceneId) {
        this._sceneId = sceneId;
    }
    public String getSceneJSON() {
        return _sceneJSON;
    }
    public void setSceneJSON(String sceneJSON) {
        this._sceneJSON = sceneJSON;
    }
    public Date getDownloadDate() {
        return _downloadDate;
    }

    /**
     * Creates a new scene entity
     * @param markerId marker being part of this scene
     * @param patternCode pattern code of this scene
     * @param sceneId scene ID
     * @param sceneJSON scene JSON structure
     * @param updateDate last update date of scene content
     * @param downloadDate date when this scene was downloaded locally
     * @param cacheEnabled flag indicating whether to use caching or not
     * @param language scene language
     */
    public MarkerScene(String markerId, int patternCode, String sceneId, String sceneJSON, Date updateDate, Date downloadDate, boolean cacheEnabled, String language) {
        this._markerId = markerId;
        this._sceneId = sceneId;
        this._sceneJSON = sceneJSON;
        this._updateDate = updateDate;
        this._downloadDate = downloadDate;
        this._patternCode = patternCode;
        this._cacheEnabled = cacheEnabled;
        this._language = language;
    }

    public Date getUpdateDate() {
        return _updateDate;
    }
    public void setUpdateDate(Date updateDate) {
        this._updateDate = updateDate;
    }
    public int getPatternCode() {
        return _patternCode;
    }
    public void setPatternCode(int patternCode) {
        this._patternCode = patternCode;
    }
    public boolean isCacheEnabled() {
        return _cacheEnabled;
    }
    public void setCacheEnabled(boolean cacheEnabled) {
        this._cacheEnabled = cacheEnabled;
    }
    public String getLanguage() {
        return _language;
    }
    public void setLanguage(String language) {
        this._language = language;
    }
    /**
     * Compares the current time with the download date in milliseconds; throws a
     * NullPointerException when the download date is null, which is the case whenever the
     * constructor was given null.
     */
    public boolean isObsolete() {
        Date date = new Date();
        // A download date in the future gives a negative difference, so such a scene never ages
        // past the limit and only turns obsolete when caching is off.
        long diff = date.getTime() - getDownloadDate().getTime();

        // obsolete when caching is off or the download is older than one day
        return ((!this.isCacheEnabled()) || (diff > 24 * 60 * 60 * 1000));
    }
}
