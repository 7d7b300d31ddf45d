package com.bradavan.ar.recognition;

import com.bradavan.ar.recognition.items.Marker;

/**
 * Callback interface by which the user of Bradavan AR library gets recognition event notifications
 */
public interface IRecognitionListener extends INetworkInfoProvider {

    /**
     * Signal that a marker has been found and recognized, giving the user a data structure with all
     * info on the item found.
     * @param marker Marker (bradavan ar item associated to the image) found
     */
    void markerFound(Marker marker);

    /**
     * Signal to the user that the camera is now pointing at no recognizable bradavan ar item.
     */
    void markerNotFound();

    /**
     * Signal to the user that no marker of the local markers db or custom markers loaded at runtime has been found
     * so the library is now executing a cloud search
     */
    void executingCloudSearch();

    /**
     * Signal to the user that marker has been lost after having it found. The user is informed also about
     * which marker he was pointing at
     * @param imageTarget the marker name
     */
    void markerTrackingLost(String imageTarget);

    /**
     * Signal that the marker pointed at is no more available in local storage
     * and that the AR Engine needs updating to be able to recognize it
     * @param imageTarget the marker name
     */
    void markerEngineToUpdate(String imageTarget);

    /**
     * Signal that the marker pointed at is not available in the current online AR database
     */
    void cloudMarkerNotFound();

    /**
     * Signal that the AR recognition mode set by the SDK user requires a working
     * internet connection but it is  not available at the moment.
     */
    void internetConnectionNeeded();

    /**
     * Signal that we detected a generic logo and not a marker.
     * @param logoName string containing info associated to the logo
     * @param textureId texture id associated to the logo found
     */
    void ARLogoFound(String logoName, int textureId);
}
