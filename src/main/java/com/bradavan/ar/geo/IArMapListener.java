/*
 * Adds a callback carrying the ready GoogleMap to the marker click callbacks.
 */
package com.bradavan.ar.geo;

import com.google.android.gms.maps.GoogleMap;

public interface IArMapListener extends IMarkerClickListener{
    void onMapReady(GoogleMap map);
}
