/*
 * Declares callbacks a host receives from the geo AR code: element clicks, location changes, map
 * readiness, compass accuracy changes and missing sensors.
 */
package com.bradavan.ar.geo;

import android.location.Location;

import java.util.List;

public interface IArGeoListener {
    void onGeoElementClicked(GeoElement element);
    void onGeoBringInterfaceOnTop();
    void onGeolocationChanged(Location location);
    void onMapReady(Object map);
    void onMapOrCameraClicked();
    void onCompassAccuracyChanged(int accuracy);
    void sensorsMissing(List<String> sensors);
}
