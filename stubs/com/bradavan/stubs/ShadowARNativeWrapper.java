// Stand-in for the native bradavan_ar engine (the native libraries can't be had here): a
// Robolectric shadow of ARNativeWrapper. It keeps what it is told (recognition mode and state,
// projection, markers it is made to see, the descriptor of the current frame) and answers from
// that; it signs web requests as the web API stand-in checks them (Signature) and stores marker
// descriptors under the app data path. It never passes the licence: InitRecognition returns 0
// and CheckLicense false.
package com.bradavan.stubs;

import android.app.ActivityThread;
import android.content.res.AssetManager;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.RecognitionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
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
    private static final ByteBuffer serverBuffer = ByteBuffer.allocateDirect(640 * 480 * 2);
    private static int serverBufferSize = 0;

    /**
     * Forgets everything it was told.
     */
    public static synchronized void reset() {
        seenMarkers.clear();
        Arrays.fill(projection, 0.0f);
        running = false;
        recognitionMode = -1;
        licenceChecks = 0;
        serverBufferSize = 0;
    }

    /**
     * Plays the engine describing the current frame: the bytes it puts in the server buffer for
     * a cloud search.
     */
    public static synchronized void setFrameDescriptor(byte[] descriptor) {
        serverBuffer.clear();
        serverBuffer.put(descriptor);
        serverBuffer.position(0);
        serverBufferSize = descriptor.length;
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
        Arrays.fill(projection, 0.0f);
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

    @Implementation
    protected static synchronized ByteBuffer GetServerBuffer() {
        return serverBuffer;
    }

    @Implementation
    protected static synchronized int UpdateServerBuffer() {
        return serverBufferSize;
    }

    @Implementation
    protected static String CreateServerSignature(String method, String body, String date, String path) {
        return Signature.sign(Signature.DEFAULT_KEY, method, body, date, path);
    }

    @Implementation
    protected static void DecryptCalibParams(byte[] calibration, float[] output) {
        CalibrationCodec.decode(calibration, output);
    }

    private static File markerFile(String id) {
        return new File(RecognitionManager.getAppDataPath(ActivityThread.currentApplication()) + "markers/" + id + ".dat");
    }

    /**
     * The descriptor comes as Base64 text and is kept as markers/<id>.dat.
     */
    @Implementation
    protected static boolean SaveLocalMarker(String id, String descriptor) {
        File f = markerFile(id);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(Base64.getDecoder().decode(descriptor));
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    @Implementation
    protected static boolean DeleteLocalMarker(String id) {
        return markerFile(id).delete();
    }
}
