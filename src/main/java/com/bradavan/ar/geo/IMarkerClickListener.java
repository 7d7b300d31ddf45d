/*
 * Marker selection callbacks; the Class argument identifies where the event came from.
 */
package com.bradavan.ar.geo;

public interface IMarkerClickListener {
    void onAugmentedOrMapClickListener(GeoElement geoElement, Class clazz);
    void onAugmentedOrMapMarkerDeselected(Class clazz);
}
