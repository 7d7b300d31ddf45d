/*
 * Reports a bulk marker sync: progress as a float percentage, overall success or error, and
 * download errors for single markers.
 */
package com.bradavan.ar.recognition.data;

public interface ISyncMarkersCallback {

    void onSyncMarkersProgress(float progressPercentage);

    void onSyncMarkersSuccess();

    void onSyncMarkersError(String error);

    void onSyncMarkerDownloadError(String marker, String error);
}
