// Stand-in for the native bradavan_ar engine (the native libraries can't be had here): a
// Robolectric shadow of ARNativeWrapper. It keeps what it is told (recognition mode and state,
// projection, markers it is made to see) and answers from that. It never passes the licence:
// InitRecognition returns 0 and CheckLicense false.
package com.bradavan.stubs;

import android.content.res.AssetManager;

import com.bradavan.ar.recognition.ARNativeWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(ARNativeWrapper.class)
public class ShadowARNativeWrapper {
    private static final float NEAR = 0.1f;
    private static final float FAR = 1000.0f;

    /**
     * A marker the engine has been made to see.
     */
    private static class SeenMarker {
        String name;
        float width;
        float height;
        float[] pose;
    }

    private static final Map<Integer, SeenMarker> seenMarkers = new HashMap<>();
    private static final float[] projection = new float[16];
    private static boolean running = false;
    private static int recognitionMode = -1;
    private static int licenceChecks = 0;

    /**
     * Forgets everything it was told.
     */
    public static synchronized void reset() {
        seenMarkers.clear();
        java.util.Arrays.fill(projection, 0.0f);
        running = false;
        recognitionMode = -1;
        licenceChecks = 0;
    }

    /**
     * Plays the engine seeing a marker: records it, then calls back as the native side does.
     */
    public static void seeMarker(int internalId, String name, float width, float height, float[] pose) {
        SeenMarker m = new SeenMarker();
        m.name = name;
        m.width = width;
        m.height = height;
        m.pose = pose.clone();
        synchronized (ShadowARNativeWrapper.class) {
            seenMarkers.put(internalId, m);
        }
        ARNativeWrapper.LocalMarkerFound(internalId, name);
    }

    /**
     * Plays the engine losing a marker it saw.
     */
    public static void loseMarker(int internalId) {
        SeenMarker m;
        synchronized (ShadowARNativeWrapper.class) {
            m = seenMarkers.remove(internalId);
        }
        ARNativeWrapper.MarkerTrackingLost(internalId, m.name);
    }

    public static synchronized int getRecognitionMode() {
        return recognitionMode;
    }

    /**
     * How many times the licence was checked since the last reset.
     */
    public static synchronized int getLicenceChecks() {
        return licenceChecks;
    }

    @Implementation
    protected static int InitRecognition(AssetManager assetManager, String licensePath, int processWidth, int processHeight, float processDpi, int threadsNumber, int enabledFeatures, int recognitionMode) {
        return 0;
    }

    @Implementation
    protected static synchronized boolean CheckLicense(AssetManager assetManager) {
        licenceChecks++;
        return false;
    }

    @Implementation
    protected static synchronized void SetRecognitionMode(int mode, boolean use_description, int hint) {
        recognitionMode = mode;
    }

    @Implementation
    protected static synchronized void StartRecognition() {
        running = true;
    }

    @Implementation
    protected static synchronized void StopRecognition() {
        running = false;
    }

    @Implementation
    protected static synchronized boolean RecognitionRunning() {
        return running;
    }

    @Implementation
    protected static synchronized boolean IsTrackingMarkerInternalID(int id) {
        return seenMarkers.containsKey(id);
    }

    @Implementation
    protected static synchronized int GetMarkerPoseInternalID(int id, float[] pose) {
        SeenMarker m = seenMarkers.get(id);
        if (m == null) {
            return 0;
        }
        System.arraycopy(m.pose, 0, pose, 0, 16);
        return 1;
    }

    @Implementation
    protected static synchronized float GetMarkerWidthInternalID(int id) {
        SeenMarker m = seenMarkers.get(id);
        return m == null ? 0.0f : m.width;
    }

    @Implementation
    protected static synchronized float GetMarkerHeightInternalID(int id) {
        SeenMarker m = seenMarkers.get(id);
        return m == null ? 0.0f : m.height;
    }

    /**
     * An OpenGL perspective projection (column-major) from the field-of-view angles.
     */
    @Implementation
    protected static synchronized void SetProjectionMatrixFOVs(float horizontalFovDegrees, float verticalFovDegrees) {
        float sx = (float) (1.0 / Math.tan(Math.toRadians(horizontalFovDegrees) / 2.0));
        float sy = (float) (1.0 / Math.tan(Math.toRadians(verticalFovDegrees) / 2.0));
        setPerspective(sx, sy, 0.0f, 0.0f);
    }

    /**
     * The same projection from focal lengths and principal point in pixels of the camera frame.
     */
    @Implementation
    protected static synchronized void SetProjectionMatrixFocals(float fx, float fy, float cx, float cy) {
        float w = ARNativeWrapper.CameraFrameWidth();
        float h = ARNativeWrapper.CameraFrameHeight();
        setPerspective(2.0f * fx / w, 2.0f * fy / h, 1.0f - 2.0f * cx / w, 2.0f * cy / h - 1.0f);
    }

    private static void setPerspective(float sx, float sy, float ox, float oy) {
        java.util.Arrays.fill(projection, 0.0f);
        projection[0] = sx;
        projection[5] = sy;
        projection[8] = ox;
        projection[9] = oy;
        projection[10] = -(FAR + NEAR) / (FAR - NEAR);
        projection[11] = -1.0f;
        projection[14] = -2.0f * FAR * NEAR / (FAR - NEAR);
    }

    @Implementation
    protected static synchronized int GetProjectionMatrix(float[] projectionMatrix) {
        System.arraycopy(projection, 0, projectionMatrix, 0, 16);
        return 16;
    }
}
