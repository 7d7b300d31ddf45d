/*
 * Static bridge to the bradavan_ar native library. Callers push accelerometer, magnetic and gyro
 * readings, timestamps, the user's position and orientation, camera and preview sizes, and keyed
 * augmented markers into native code, which answers IsLookingDown and returns a double from
 * UpdateUserPosition. A settable maximum distance is kept on the Java side alongside these calls.
 */
package com.bradavan.ar.geo;

public class GeoNativeWrapper {

    /**
     * Public and static, so it can be read or changed directly as well as through the accessors;
     * the value is shared process-wide.
     */
    public static double MaxDistance = 150000;

    public static double GetMaxDistance()
    {
        return MaxDistance;
    }

    public static void SetMaxDistance(double value)
    {
        MaxDistance=value;
    }

    /**
     * The shared C++ runtime is loaded before bradavan_ar so the native library's dependency
     * resolves when it loads.
     */
    static
    {
        System.loadLibrary("c++_shared");
        System.loadLibrary("bradavan_ar");
    }

    public static native void SetAcceleromenter(float x,float y,float z);
    public static native void SetMagnetic(float x,float y,float z);
    public static native void ComputeOrientation(long timestamp);
    public static native boolean IsLookingDown();
    public static native void SetGyro(float x,float y,float z);
    public static native void StartGeolocation();
    public static native double UpdateUserPosition(String key,double latitude,double longitude,double altitude);
    public static native void UpdateProjectionCamera(int width,int height,int previewWidth,int previewHeight, int rotation);
    public static native void UpdateUserOrientation(String key,float[] matrix);
    public static native void AddAugmentedMarker(String key, double latitude, double longitude, double altitude);
    public static native void DeleteAugmentedMarker(String key);
}
