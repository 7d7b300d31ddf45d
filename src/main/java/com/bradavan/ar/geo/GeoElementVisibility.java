/*
 * Lists where a geo element may be shown, each with a fixed integer code.
 */
package com.bradavan.ar.geo;

public enum GeoElementVisibility {
    ON_MAP(0),
    ON_AUGMENTED_REALITY(1),
    ON_NEITHER(2),
    ON_ALL(3);

    private int value;
    GeoElementVisibility(int value) {
        this.value = value;
    }
}
