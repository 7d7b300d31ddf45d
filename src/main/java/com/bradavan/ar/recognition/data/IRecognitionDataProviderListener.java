/*
 * Receives provider results: found or fetched markers, camera parameters and the IDs of similar
 * markers, and it also inherits the members of INetworkInfoProvider.
 */
package com.bradavan.ar.recognition.data;

import com.bradavan.ar.recognition.INetworkInfoProvider;
import com.bradavan.ar.recognition.data.models.Marker;

/**
 * An interface which retrieves provider callbacks.
 */
public interface IRecognitionDataProviderListener extends INetworkInfoProvider {
    void findMarkerCallback(Marker marker);
    void getCameraParamCallback(double[] cameraParams);
    void getMarkerCallback(Marker marker);
    void findSimilarMarkerCallback(String[] markerIds);
}
