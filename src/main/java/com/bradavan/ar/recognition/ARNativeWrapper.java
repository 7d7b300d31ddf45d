/*
 * Loads the C++ runtime and the bradavan_ar library, declares the static native entry points for
 * recognition, camera imaging, marker poses and calibration, and keeps the static state that its
 * handler methods share. Handlers such as LocalMarkerFound, MarkerTrackingLost and ARLogoFound
 * update a map of active markers keyed by native internal id, then forward the database id to the
 * RecognitionManager. The most recently found marker selects which pose UpdateModelViewMatrix
 * copies into the shared modelview array under _marker_mutex. The projection matrix is computed
 * natively and copied into another shared array by InitProjectionMatrix.
 */
package com.bradavan.ar.recognition;

import android.content.res.AssetManager;
import android.util.Log;

import com.bradavan.ar.recognition.data.ICameraCalibratorCallback;
import com.bradavan.ar.recognition.items.Marker;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Bridge to the native bradavan_ar library and dispatcher of its callbacks.
 */
public class ARNativeWrapper {

    static {
        // The C++ runtime is loaded before bradavan_ar so its dependency can be resolved when
        // bradavan_ar loads.
        System.loadLibrary("c++_shared");
        System.loadLibrary("bradavan_ar");
    }

    /**
     * Every marker handler except DownloadMarker dereferences this without a null check, so
     * SetRecognitionManager must run before the native side reports any marker.
     */
    private static RecognitionManager _recognitionManager;

    /**
     * Database id of the most recently found marker, or null once that marker's tracking is lost;
     * lastMarkerInternalId is 0 before the first find and -1 after a reset.
     */
    private static String lastMarker = null;
    private static int lastMarkerInternalId;
    /**
     * The process and camera frame sizes default to 640 by 480; the camera frame setters only
     * store the values and pass nothing to native code.
     */
    private static int _processWidth = 640;
    private static int _processHeight = 480;
    private static int _cameraFrameWidth = 640;
    private static int _cameraFrameHeight = 480;

    public static int ProcessWidth() {
        return _processWidth;
    }

    public static int ProcessHeight() {
        return _processHeight;
    }

    public static int CameraFrameWidth() {
        return _cameraFrameWidth;
    }

    public static int CameraFrameHeight() {
        return _cameraFrameHeight;
    }

    public static void SetCameraFrameWidth(int val) {
        _cameraFrameWidth = val;
    }

    public static void SetCameraFrameHeight(int val) {
        _cameraFrameHeight = val;
    }

    /**
     * Guards lastMarkerModelview while UpdateModelViewMatrix rewrites it; ModelViewMatrix hands
     * out the same array without taking this lock.
     */
    protected static final Object _marker_mutex = new Object();
    /**
     * Identity until an InitProjectionMatrix overload fills it; ProjectionMatrix returns this same
     * array, so callers see later updates in place.
     */
    protected static float[] _projectionMatrix = eye4x4();

    /**
     * The native FOVs must be set before GetProjectionMatrix, because the copy reads whatever
     * matrix native code currently holds; both overloads lock on the class.
     */
    public static synchronized void InitProjectionMatrix(float horizontalFovDegrees, float verticalFovDegrees) {
        SetProjectionMatrixFOVs(horizontalFovDegrees, verticalFovDegrees);
        GetProjectionMatrix(_projectionMatrix);
    }

    public static synchronized void InitProjectionMatrix(float fx, float fy, float cx, float cy) {
        SetProjectionMatrixFocals(fx, fy, cx, cy);
        GetProjectionMatrix(_projectionMatrix);
    }

    public static void SetRecognitionManager(RecognitionManager recognitionManager) {
        _recognitionManager = recognitionManager;
    }

    /**
     * Scans every active marker and returns the first whose database id matches; with a null id,
     * equals is false for every entry, so the result is null, as CurrentMarker gets when nothing
     * is tracked.
     */
    public static Marker GetMarkerByDatabaseId(String id) {
        for ( Map.Entry<Integer,Marker> entry : activeMarkers.entrySet() ) {
            if(entry.getValue().getId().equals(id)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Keyed by native internal id; entries are added on first find and never removed, and a loss
     * only clears the tracking flag and pattern code.
     */
    private static HashMap<Integer, Marker> activeMarkers = new HashMap<Integer, Marker>();
    private static float[] lastMarkerModelview = new float[16];

    /**
     * A repeat find for a known internal id keeps the existing Marker with its original size and
     * only sets tracking again; the log uses error level.
     */
    public static void LocalMarkerFound(int internalid, String id) {
        Log.e("BradavanSDK", "LocalMarkerFound with internal id: " + internalid + " id: " + id);
        if(!activeMarkers.containsKey(internalid))
            activeMarkers.put(internalid, new Marker(id, internalid, null, null, GetMarkerWidthInternalID(internalid), GetMarkerHeightInternalID(internalid)));
        activeMarkers.get(internalid).setTracking(true);
        _recognitionManager.localMarkerFound(id);
        lastMarker = id;
        lastMarkerInternalId = internalid;
        // Must run after lastMarker and lastMarkerInternalId are set, otherwise the pose would be
        // read for the previously tracked marker.
        UpdateModelViewMatrix();
    }

    public static void LocalMarkerNotFound() {
        _recognitionManager.localMarkerNotFound();
    }

    /**
     * Resets the entry found by internal id and then the one found by database id, which can be
     * two different Marker objects if the ids disagree.
     */
    public static void MarkerTrackingLost(int internalid, String id) {
        if(activeMarkers.containsKey(internalid)) {
            activeMarkers.get(internalid).setTracking(false);
            activeMarkers.get(internalid).setPatternCode(-1);
        }
        Marker markerLost = GetMarkerByDatabaseId(id);
        // The native side may report a loss for a marker this map never held; the manager is
        // still told.
        if (markerLost != null) markerLost.setPatternCode(-1);
        _recognitionManager.markerTrackingLost(id);
        //if this was the last marker that was tracked we reset variables here
        if(id.equals(lastMarker)) {
            // With lastMarker null, IsTracking and UpdateModelViewMatrix stop asking native code
            // for this marker's pose.
            lastMarker = null;
            lastMarkerInternalId = -1;
        }
    }

    /**
     * The internal id is ignored; only the database id reaches the manager.
     */
    public static void MarkerEngineToUpdate(int internalid, String id) {
        _recognitionManager.markerEngineToUpdate(id);
    }

    /**
     * requireNonNull turns an unknown database id into a NullPointerException, which is caught so
     * the manager below is still notified with the code.
     */
    public static void ARLogoFound(int internalid, String id, int code) {
        try {
            Objects.requireNonNull(GetMarkerByDatabaseId(id)).setPatternCode(code);
        } catch (NullPointerException e ) {
            // the marker may not be among the active ones
        }
        _recognitionManager.ARLogoFound(id, code);
    }

    /**
     * Resets the given array in place to identity, writing all 16 entries so a reused buffer
     * carries no stale values; the array must hold at least 16 floats.
     */
    private static void eye4x4(float[] matrix) {
        matrix[4] = 0.0f;
        matrix[3] = 0.0f;
        matrix[2] = 0.0f;
        matrix[1] = 0.0f;
        matrix[15] = 1.0f;
        matrix[14] = 0.0f;
        matrix[13] = 0.0f;
        matrix[12] = 0.0f;
        matrix[11] = 0.0f;
        matrix[10] = 1.0f;
        matrix[9] = 0.0f;
        matrix[8] = 0.0f;
        matrix[7] = 0.0f;
        matrix[6] = 0.0f;
        matrix[5] = 1.0f;
        matrix[0] = 1.0f;
    }

    /**
     * The reset comes first so that, when the marker is no longer tracked, the matrix reads as
     * identity instead of the last pose; the native return value is ignored.
     */
    public static void UpdateModelViewMatrix() {
        synchronized (_marker_mutex) {
            eye4x4(lastMarkerModelview);
            if (lastMarker != null && ARNativeWrapper.IsTrackingMarkerInternalID(lastMarkerInternalId)) {
                ARNativeWrapper.GetMarkerPoseInternalID(lastMarkerInternalId, lastMarkerModelview);
            }
        }
    }

    /**
     * Asks native code on every call, so it becomes false as soon as native tracking stops, even
     * before MarkerTrackingLost has run.
     */
    public static boolean IsTracking() {
        return (lastMarker != null && ARNativeWrapper.IsTrackingMarkerInternalID(lastMarkerInternalId) );
    }

    public static Marker CurrentMarker() {
        return GetMarkerByDatabaseId(lastMarker);
    }

    /**
     * Returns the live shared array, not a copy; writes by the caller change what later readers
     * see.
     */
    public static float[] ProjectionMatrix() {
        return _projectionMatrix;
    }

    /**
     * Also the live array, refreshed only when UpdateModelViewMatrix runs, for example from
     * LocalMarkerFound.
     */
    public static float[] ModelViewMatrix() {
        return lastMarkerModelview;
    }

    /**
     * These declarations are implemented in bradavan_ar; the Java side adds no argument checks
     * before calling them.
     */
    public native static int InitRecognition(AssetManager assetManager, String licensePath, int processWidth, int processHeight, float processDpi, int threadsNumber, int enabledFeatures, int recognitionMode);
    public native static int UpdateServerBuffer();

    public native static void SetCameraOriginalSize(int width, int height);
    public native static void RenderCameraGL(int srcWidth, int srcHeight, int OrientationMode);
    public native static void GetCameraImageRGBAtoGL(int textureToUse);
    public native static int GetCameraImageRGBAtoBuffer(ByteBuffer buffer);
    public native static boolean CheckLicense(AssetManager assetManager);
    public native static boolean EffectEnabled();
    public native static void StartEffect();
    public native static void StopEffect();
    public native static void StartRecognition();
    public native static void StopRecognition();
    public native static boolean RecognitionRunning();
    public native static void UpdateProcessImage(ByteBuffer image, int width, int height, int type, boolean flipV, boolean flipH);
    public native static void SetProjectionMatrixVals(float m00, float m01, float m02, float m10, float m11, float m12, float m20, float m21, float m22);
    public native static void SetProjectionMatrixFOVs(float horizontalFovDegrees, float verticalFovDegrees);
    public native static void SetProjectionMatrixFocals(float fx, float fy, float cx, float cy);
    public native static void DecryptCalibParams(byte[] calibration, float[] output);
    public native static ByteBuffer GetServerBuffer();
    public native static void CopyByteBuffer(ByteBuffer source, int sourceOffset, long destinationOffset, ByteBuffer destination);
    public native static void PrepareImageForDeep(ByteBuffer source, int sourceWidth, int sourceHeight, int sourceLongLength, int srcFormat, boolean flipV, boolean flipH, float angleDeg, ByteBuffer destination, int dstWidth, int dstHeight, boolean orientPortrait, boolean useRGB, float scale, float offset);

    public native static void SetRecognitionMode(int mode, boolean use_description, int hint);
    public native static int GetNumberOfTrackedMarkers();

    /**
     * The pose getters fill a caller-supplied array, selecting the marker by name or by internal
     * id; UpdateModelViewMatrix passes its 16-float modelview array.
     */
    public native static int GetMarkerPoseName(String id, float[] pose);
    public native static int GetMarkerPoseInternalID(int id, float[] pose);
    public native static int GetMarkerPoseWithPredictionName(String id, int predictionMillis, float[] pose);
    public native static int GetMarkerPoseWithPredictionInternalID(int id, int predictionMillis, float[] pose);
    public native static boolean IsTrackingMarkerName(String id);
    public native static boolean IsTrackingMarkerInternalID(int id);
    public native static int LatestFoundARLogoForMarkerInternalId(int id);
    public native static int LatestFoundARLogoForMarkerName(String id);
    public native static int GetMarkerInternalIdFromName(String id);
    public native static String GetMarkerNameFromInternalIDs(int id);
    public native static int[] GetTrackedMarkersInternalIDs();
    public native static float GetMarkerWidthName(String id);
    public native static float GetMarkerHeightName(String id);
    public native static float GetMarkerWidthInternalID(int id);
    public native static float GetMarkerHeightInternalID(int id);

    public native static boolean LoadGlobalDataset(String folderPath);
    /**
     * Registration calls for the native notifications whose Java handlers appear in this class.
     */
    public native static void SetInterestPointLostCallback();
    public native static void SetInterestPointFoundCallback();
    public native static void SetMarkerNotFoundCallback();
    public native static void SetMarkerFoundCallback();
    public native static void SetMarkerLostCallback();
    public native static void SetMarkerEngineToUpdateCallback();
    public native static void SetDownloadMarkerCallback();
    public native static void SetMarkerARLogoFoundCallback();
    public native static boolean SaveLocalMarker(String id, String descriptor);
    public native static boolean DeleteLocalMarker(String id);
    public native static void SyncMarkersWithFolder();
    public native static void SyncMarkersWithName(String id);
    public native static void ForceMarkerSearchInternalId(int id);
    public native static void ForceMarkerSearchName(String id);
    public native static void ForceInitCameraGL(int width, int height);
    public native static int Process();

    /**
     * Writes the current native projection into the given array; both InitProjectionMatrix
     * overloads pass _projectionMatrix.
     */
    public static native int GetProjectionMatrix(float[] projectionMatrix);

    /**
     * The request is dropped without notice when no RecognitionManager has been set.
     */
    public static void DownloadMarker(String markerId) {
        if(_recognitionManager != null) {
            _recognitionManager.getMarkerFromCloud(markerId);
        }
    }

    /**
     * Public and mutable, so it may be replaced either directly or through
     * SetCameraCalibratorCallback.
     */
    public static ICameraCalibratorCallback _cameraCalibratorCallback = null;

    public static void SetCameraCalibratorCallback(ICameraCalibratorCallback cameraCalibratorCallback) {
        _cameraCalibratorCallback = cameraCalibratorCallback;
    }

    /**
     * Results are discarded when no calibrator callback is registered.
     */
    public static void CameraCalibratorFailed(int errorCode) {
        if(_cameraCalibratorCallback != null)
            _cameraCalibratorCallback.CameraCalibratorFailed(errorCode);
    }

    /**
     * Forwards the focal lengths, principal point and the remaining distortion values unchanged,
     * in the same order.
     */
    public static void CameraCalibratorSuccess(double fx, double fy, double cx, double cy, double k1, double k2, double p1, double p2, double k3, double k4, double k5) {
        if(_cameraCalibratorCallback != null)
            _cameraCalibratorCallback.CameraCalibratorSuccess(fx, fy, cx, cy, k1, k2, p1, p2, k3, k4, k5);
    }

    public native static void CameraCalibratorReset();
    public native static void CameraCalibratorAddImage();
    public native static void CameraCalibratorCalibrate(int enabledFeatures);

    public native static String CreateServerSignature(String method, String body, String date, String path);

    /**
     * Java zero-fills new arrays, so setting the four diagonal entries (0, 5, 10 and 15) is enough
     * for identity; it provides the initial value of _projectionMatrix.
     */
    protected static float[] eye4x4() {
        float[] matrix = new float[16];
        matrix[0] = 1.0f;
        matrix[5] = 1.0f;
        matrix[10] = 1.0f;
        matrix[15] = 1.0f;
        return matrix;
    }
}
