// Stand-in for the geo part of the native bradavan_ar engine (the native libraries can't be had
// here): a Robolectric shadow of GeoNativeWrapper. It keeps the markers, the user's position and
// the last sensor vectors, and computes from them: the distance in metres to a marker, whether
// the device looks down, and where a marker falls on screen from its bearing relative to the
// device heading (a 60 degree wide view; z below 0 when the marker is behind the user).
package com.bradavan.stubs;

import android.app.ActivityThread;
import android.hardware.SensorManager;
import android.util.DisplayMetrics;

import com.bradavan.ar.geo.GeoNativeWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(GeoNativeWrapper.class)
public class ShadowGeoNativeWrapper {
    private static final double EARTH_RADIUS = 6371000.0;
    private static final double FIELD_OF_VIEW = 60.0;

    private static final Map<String, double[]> markers = new HashMap<>();
    private static double[] user = null;
    private static final float[] accelerometer = new float[3];
    private static final float[] magnetic = new float[3];
    private static double heading = 0;

    public static synchronized void reset() {
        markers.clear();
        user = null;
        java.util.Arrays.fill(accelerometer, 0);
        java.util.Arrays.fill(magnetic, 0);
        heading = 0;
    }

    @Implementation
    protected static synchronized void AddAugmentedMarker(String key, double latitude, double longitude, double altitude) {
        markers.put(key, new double[]{latitude, longitude, altitude});
    }

    @Implementation
    protected static synchronized void DeleteAugmentedMarker(String key) {
        markers.remove(key);
    }

    /**
     * Great-circle distance from the user, now at the given position, to the marker.
     */
    @Implementation
    protected static synchronized double UpdateUserPosition(String key, double latitude, double longitude, double altitude) {
        user = new double[]{latitude, longitude, altitude};
        double[] m = markers.get(key);
        if (m == null) {
            return 0;
        }
        double dLat = Math.toRadians(m[0] - latitude);
        double dLon = Math.toRadians(m[1] - longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(m[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
    }

    @Implementation
    protected static synchronized void SetAcceleromenter(float x, float y, float z) {
        accelerometer[0] = x;
        accelerometer[1] = y;
        accelerometer[2] = z;
    }

    @Implementation
    protected static synchronized void SetMagnetic(float x, float y, float z) {
        magnetic[0] = x;
        magnetic[1] = y;
        magnetic[2] = z;
    }

    /**
     * The heading (azimuth) the camera faces, from the last accelerometer and magnetic vectors; kept
     * as it was when they give no rotation (free fall, no field).
     */
    @Implementation
    protected static synchronized void ComputeOrientation(long timestamp) {
        float[] rotation = new float[9];
        if (SensorManager.getRotationMatrix(rotation, null, accelerometer, magnetic)) {
            // The camera looks out of the back of the device, along its -z axis.
            float[] camera = new float[9];
            SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, camera);
            float[] orientation = new float[3];
            SensorManager.getOrientation(camera, orientation);
            heading = Math.toDegrees(orientation[0]);
        }
    }

    /**
     * Looking down: gravity mostly along the screen's normal (the device held flat, screen up).
     */
    @Implementation
    protected static synchronized boolean IsLookingDown() {
        double norm = Math.sqrt(accelerometer[0] * accelerometer[0] + accelerometer[1] * accelerometer[1]
                + accelerometer[2] * accelerometer[2]);
        return norm > 0 && accelerometer[2] / norm > 0.8;
    }

    /**
     * Fills x, y (screen pixels) and z (metres ahead of the user; below 0 behind) for the marker.
     */
    @Implementation
    protected static synchronized void UpdateUserOrientation(String key, float[] matrix) {
        double[] m = markers.get(key);
        if (m == null || user == null) {
            matrix[0] = matrix[1] = 0;
            matrix[2] = -1;
            return;
        }
        double lat1 = Math.toRadians(user[0]), lat2 = Math.toRadians(m[0]);
        double dLon = Math.toRadians(m[1] - user[1]);
        double bearing = Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon)));
        double relative = ((bearing - heading) % 360 + 540) % 360 - 180;
        double distance = UpdateUserPosition(key, user[0], user[1], user[2]);
        DisplayMetrics screen = ActivityThread.currentApplication().getResources().getDisplayMetrics();
        matrix[0] = (float) (screen.widthPixels / 2.0 * (1 + relative / (FIELD_OF_VIEW / 2)));
        matrix[1] = screen.heightPixels / 2f;
        matrix[2] = (float) (distance * Math.cos(Math.toRadians(relative)));
    }
}
