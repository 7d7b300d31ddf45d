/*
 * Pairs a marker ID with its update date and an int id. All three have plain getters and setters
 * and no other logic.
 */
package com.bradavan.ar.recognition.data.models;

import java.util.Date;

public class MarkerUpdateInfo {

    private String _markerId;
    private Date _updateDate;
    private int _id;

    /**
     * Leaves markerId and updateDate null and the int at 0 until the setters fill them.
     */
    public MarkerUpdateInfo(){}

    public MarkerUpdateInfo(String markerId, Date updateDate, int id) {
        this._markerId = markerId;
        this._updateDate = updateDate;
        this._id = id;
    }

    public String getMarkerId() {
        return _markerId;
    }

    public void setMarkerId(String markerId) {
        this._markerId = markerId;
    }

    public Date getUpdateDate() {
        return _updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this._updateDate = updateDate;
    }

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        this._id = id;
    }
}
