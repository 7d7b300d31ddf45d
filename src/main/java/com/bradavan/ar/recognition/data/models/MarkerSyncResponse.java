/*
 * Holds the server's sync verdict as three arrays of marker IDs: markers to delete, to download
 * and to update.
 */
package com.bradavan.ar.recognition.data.models;

public class MarkerSyncResponse {

    private String[] _markersToDelete;

    private String[] _markersToDownload;

    private String[] _markersToUpdate;

    public String[] getMarkersToDelete() {
        return _markersToDelete;
    }

    public String[] getMarkersToDownload() {
        return _markersToDownload;
    }

    public String[] getMarkersToUpdate() {
        return _markersToUpdate;
    }

    /**
     * The arguments come as delete, update, download, unlike the field order. A null array becomes
     * an empty one, so callers can loop over each getter without a null check.
     */
    public MarkerSyncResponse(String[] markersToDelete, String[] markersToUpdate, String[] markersToDownload){
        this._markersToDelete = markersToDelete;
        if(markersToDelete==null){
            this._markersToDelete = new String[0];
        }
        this._markersToDownload = markersToDownload;
        if(markersToDownload==null){
            this._markersToDownload = new String[0];
        }
        this._markersToUpdate = markersToUpdate;
        if(markersToUpdate==null){
            this._markersToUpdate = new String[0];
        }
    }
}
