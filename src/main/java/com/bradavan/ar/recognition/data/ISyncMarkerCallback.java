/*
 * Reports the outcome of syncing one marker: the resulting Marker or an error text.
 */
package com.bradavan.ar.recognition.data;

import com.bradavan.ar.recognition.data.models.Marker;

public interface ISyncMarkerCallback {

    void onSyncMarkerSuccess(Marker result);

    void onSyncMarkerError(String error);
}
