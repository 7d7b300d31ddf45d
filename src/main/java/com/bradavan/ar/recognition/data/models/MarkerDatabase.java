/*
 * Holds one MarkersDatabases row. Its cloud flag decides whether its markers follow the publishing
 * and cache rules in Marker, and isObsolete ages the database itself from its download date.
 */
package com.bradavan.ar.recognition.data.models;

import java.util.Date;

/**
 * The local 'MarkersDatabases' table record raw representation
 */
public class MarkerDatabase {

    private String _id;
    private String _code;
    private String _customData;
    /**
     * Read by Marker.isObsolete and Marker.isPublished. When it is false, both treat every marker
     * of this database as current and published.
     */
    private boolean _cloud;
    private Date _updateDate;
    private Date _downloadDate;

    public MarkerDatabase(){}

    public MarkerDatabase(String id, String code, String customData, boolean cloud, Date updateDate, Date downloadDate) {
        this._id = id;
        this._code = code;
        this._customData = customData;
        this._cloud = cloud;
        this._updateDate = updateDate;
        this._downloadDate = downloadDate;
    }


    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
    }

    public String getCode() {
        return _code;
    }

    public void setCode(String code) {
        this._code = code;
    }

    public String getCustomData() {
        return _customData;
    }

    public void setCustomData(String customData) {
        this._customData = customData;
    }

    public boolean getCloud() {
        return _cloud;
    }

    public void setCloud(boolean cloud) {
        this._cloud = cloud;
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

    /**
     * Uses a long product because 180 days is 15,552,000,000 ms, past the int range. A database
     * downloaded 181 days ago is obsolete; at exactly 180 days it is not. downloadDate must be
     * non-null.
     */
    public boolean isObsolete() {
        Date now = new Date();
        // obsolete 180 days after its download
        if ((now.getTime() - getDownloadDate().getTime()) > 180L * 24 * 60 * 60 * 1000) {
            return true;
        }
        return false;
    }

}
