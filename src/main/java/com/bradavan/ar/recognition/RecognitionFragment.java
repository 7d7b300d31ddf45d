package com.bradavan.ar.recognition;

import android.app.Fragment;
import android.content.Context;
import android.content.res.AssetManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradavan.ar.R;
import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.items.Marker;

/**
 * Fragment to implement in an android application that
 * embeds a Bradavan AR Scanner inside.
 */

public class RecognitionFragment extends Fragment implements View.OnTouchListener {

    /**
     * Created by the Context constructor, init or onCreate, whichever runs first; set to null in
     * onDestroy.
     */
    protected RecognitionManager _recognitionManager = null;

    protected View _fragmentView = null;

    protected AssetManager asset_manager = null;

    /**
     * Kept after a start so onResume can start recognition again with the same options and
     * callback.
     */
    protected RecognitionOptions requestedRecognitionOptions = null;
    protected IRecognitionListener requestedRecognitionCallback = null;

    /**
     * Tracks whether geolocation was started through StartGeolocation, so the lifecycle methods
     * stop and restart it.
     */
    protected boolean _geolocalizationEnabled = false;

    /**
     * Empty constructor for framework re-creation; onCreate builds the manager in that case.
     */
    public RecognitionFragment() {}

    /**
     * Builds the manager at once from the given context. When the fragment is later created,
     * onCreate keeps this manager but calls loadLocalMarkersOnStartup and its onCreate again.
     */
    public RecognitionFragment(Context cont)
    {
        asset_manager = cont.getAssets();
        _recognitionManager = new RecognitionManager(cont, this, asset_manager);
        if(RecognitionManager.NativeWrapperInitialized)
            _recognitionManager.loadLocalMarkersOnStartup(true);
        _recognitionManager.onCreate();
    }

    /**
     * Init the Bradavan AR engine and SDK framework passing the application context
     * @param context app context
     */
    public void init(Context context)
    {
        // Reuses an existing manager and asset manager and creates only missing ones from the
        // passed context, so this can run before the fragment is attached.
        if(_recognitionManager == null) {
            if (asset_manager == null) {
                asset_manager = context.getAssets();
            }
            _recognitionManager = new RecognitionManager(context, this, asset_manager);
        }
        // Local markers are loaded only when the native wrapper is initialized.
        if(RecognitionManager.NativeWrapperInitialized)
            _recognitionManager.loadLocalMarkersOnStartup(true);
        _recognitionManager.onCreate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(_recognitionManager == null) {
            if (asset_manager == null) {
                // getActivity() is non-null here because onCreate runs after the fragment is
                // attached.
                asset_manager = getActivity().getAssets();
            }
            _recognitionManager = new RecognitionManager(getActivity(), this, asset_manager);
        }
        if(RecognitionManager.NativeWrapperInitialized)
            _recognitionManager.loadLocalMarkersOnStartup(true);
        _recognitionManager.onCreate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _fragmentView = inflater.inflate(R.layout.fragment_bradavan_ar, container, false);
        _fragmentView.setOnTouchListener(this);
        return _fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        _recognitionManager.onResume();
        // Recognition is restarted only if an earlier start had non-null options and callback.
        // EnableRecognition comes first because onPause disables it.
        if(requestedRecognitionOptions != null && requestedRecognitionCallback != null) {
            _recognitionManager.EnableRecognition();
            startRecognition(requestedRecognitionOptions, requestedRecognitionCallback);
        }
        if(_geolocalizationEnabled)
        {
            _recognitionManager.StartGeolocation();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops before disabling, the reverse of onResume. The requested options are kept so
        // onResume can restart.
        if(_recognitionManager.isRecognitionRunning())
            _recognitionManager.stopRecognition();
        if(_recognitionManager.IsRecognitionEnabled())
            _recognitionManager.DisableRecognition();
        _recognitionManager.onPause();
        if(_geolocalizationEnabled) {
            _recognitionManager.StopGeolocation();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(_geolocalizationEnabled)
            _recognitionManager.StopGeolocation();
        // Stops and disables without the checks onPause makes. After the manager is set to null,
        // only onTouch and loadMarkerDatabase check for null.
        _recognitionManager.stopRecognition();
        _recognitionManager.DisableRecognition();
        _recognitionManager.onDestroy();
        _recognitionManager = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(_recognitionManager!=null) {
            // With no manager the event is consumed by returning true.
            return _recognitionManager.onTouch(v, event);
        }
        else return true;
    }

    /**
     * Starts the tracking engine given recognition options.
     * The callback and the recognition options can be changed later.
     * @param recOptions recognition options
     * @param requestedRecognitionCallback callback to receive Bradavan AR framework event feedback
     */
    public void startRecognition(RecognitionOptions recOptions, IRecognitionListener requestedRecognitionCallback)
    {
        // Stored even when null. A null option or callback means the engine is not started now and
        // onResume will not restart it.
        this.requestedRecognitionOptions = recOptions;
        this.requestedRecognitionCallback = requestedRecognitionCallback;
        if(recOptions != null && requestedRecognitionCallback != null) {
            _recognitionManager.startRecognition(recOptions, requestedRecognitionCallback);
        }
    }
    /**
     * Starts the tracking engine given recognition options.
     * The callback and the recognition options can be changed later.
     * @param mode recognition mode
     * @param storage recognition storage
     * @param recCloudData extra recognition info needed for online recognition
     * @param requestedRecognitionCallback callback to receive Bradavan AR framework event feedback
     */
    public void startRecognition(RecognitionOptions.RecognitionMode mode, RecognitionOptions.RecognitionStorage storage, CloudRecognitionInfo recCloudData, IRecognitionListener requestedRecognitionCallback)
    {
        // RecognitionOptions takes storage before mode, the reverse of this method's parameter
        // order.
        startRecognition(new RecognitionOptions(storage, mode, recCloudData), requestedRecognitionCallback);
    }

    /**
     * Stops the tracking engine
     */
    public void stopRecognition()
    {
        _recognitionManager.stopRecognition();
    }

    /**
     * Changes the options for recognition
     */
    public void changeRecognitionOptions(RecognitionOptions recOptions)
    {
        _recognitionManager.changeRecognitionOptions(recOptions);
    }
    /**
     * Changes the options for recognition
     */
    public void changeRecognitionOptions(RecognitionOptions.RecognitionMode mode, RecognitionOptions.RecognitionStorage storage, CloudRecognitionInfo recCloudData)
    {
        changeRecognitionOptions(new RecognitionOptions(storage, mode, recCloudData));
    }
    /**
     * Sets how many markers can fit into the cv pipeline
     */
    public void setMarkerCacheSize(int markerCacheSize)
    {
        // Static, so the size applies to every RecognitionManager.
        RecognitionManager.MarkerCacheSize = markerCacheSize;
    }

    public boolean isRecognitionActive()
    {
        return _recognitionManager.isRecognitionRunning();
    }

    /**
     * Returns a bool telling you if the AR engine is tracking something at the moment
     */
    public static boolean isTracking()
    {
        // Static; reads the native engine state directly and needs no fragment instance or
        // manager.
        return ARNativeWrapper.IsTracking();
    }

    /**
     * Returns data associated with the marker pointed by the camera right now
     */
    public static Marker getCurrentMarker()
    {
        return ARNativeWrapper.CurrentMarker();
    }

    /**
     * Returns the projection matrix the SDK user needs to render its OpenGL geometry
     */
    public static float[] getCurrentProjectionMatrix()
    {
        return ARNativeWrapper.ProjectionMatrix();
    }

    /**
     * Returns the modelview matrix the SDK user needs to render its OpenGL geometry
     */
    public static float[] getCurrentModelViewMatrix()
    {
        return ARNativeWrapper.ModelViewMatrix();
    }

    /**
     * Renders the camera texture on screen
     */
    public static void renderCamera(int surfaceWidth, int surfaceHeight, int screenOrientation)
    {
        ARNativeWrapper.RenderCameraGL(surfaceWidth, surfaceHeight, screenOrientation);
    }

    /**
     * Enables LED torch for cameras (if available)
     */
    public boolean enableTorch()
    {
        return _recognitionManager.enableTorch();
    }

    /**
     * Disables LED torch for cameras (if available and enabled)
     */
    public boolean disableTorch()
    {
        return _recognitionManager.disableTorch();
    }

    /**
     * Sets the used camera focus mode.
     * @param mode focus mode that has to be set
     */
    public void setFocusMode(String mode)
    {
        _recognitionManager.setFocusMode(mode);
    }

    /**
     * Returns a string representing the camera focus mode actually used by the device camera.
     * @return String containing focus mode
     */
    public String getFocusMode()
    {
        return _recognitionManager.getFocusMode();
    }

    /**
     * Returns the application data path
     */
    public String GetAppPath ()
    {
        // Needs the fragment attached so that getActivity() is non-null.
        return RecognitionManager.getAppDataPath(getActivity());
    }

    /**
     * Boolean flag telling you if the Bradavan AR Engine is active or not
     */
    public boolean IsRecognitionEnabled ()
    {
        // Reads the native engine's running state, not the manager's enabled flag;
        // isRecognitionActive asks the manager instead.
        return ARNativeWrapper.RecognitionRunning();
    }

    /**
     * Returns the app set camera orientation
     */
    public int getCameraOrientation()
    {
        return _recognitionManager.getCurrentCameraOrientation();
    }

    /**
     * Returns the current screen size of the CameraView
     */
    public Size getScreenSize()
    {
        return _recognitionManager.getScreenSize();
    }

    /**
     * Returns the current size of the processing image
     */
    public Size getProcessingSize()
    {
        return _recognitionManager.getProcessingSize();
    }
    /**
     * Returns the current size of the camera image
     */
    public Size getCameraSize()
    {
        return _recognitionManager.getCameraSize();
    }

    /**
     * Loads an external marker database
     * @param markerSourcePath a String containing the path of the custom marker storage that has to be loaded by the library
     */
    public boolean loadMarkerDatabase(String markerSourcePath) {
        if(_recognitionManager != null)
            return _recognitionManager.loadMarkerDatabase(markerSourcePath);
        return false;
    }

    /**
     * Activates the Bradavan SDK geolocation feature
     */
    public void StartGeolocation()
    {
        // The flag is set first so onResume and onPause restart and stop geolocation with the
        // lifecycle.
        _geolocalizationEnabled = true;
        _recognitionManager.StartGeolocation();
    }

    /**
     * Deactivates the Bradavan SDK geolocation feature
     */
    public void StopGeolocation()
    {
        _geolocalizationEnabled = false;
        _recognitionManager.StopGeolocation();
    }

    /**
     * Sets geolocation engine refresh intervals.
     *
     * @param minTimeInterval ms interval between checks for user position
     * @param minDistanceChange meter distance between checks for user position
     */
    public void SetGeolocationParams(long minTimeInterval, float minDistanceChange)
    {
        // Changes the intervals only and leaves the geolocation flag as it is.
        _recognitionManager.SetGeolocationParams(minTimeInterval, minDistanceChange);
    }

    /**
     * Returns the user current location
     * @return Location object with current user location
     */
    public Location GetUserLocation()
    {
        return _recognitionManager.GetUserLocation();
    }

    /**
     * Enables the use of front camera device to be used by the library during scanning.
     */
    public void EnableFrontCamera() {
        // Static camera selection, shared by all fragments.
        CameraManager.EnableFrontCamera();
    }

    /**
     * Enables the use of back camera device to be used by the library during scanning.
     */
    public void EnableBackCamera() {
        CameraManager.EnableBackCamera();
    }
}
