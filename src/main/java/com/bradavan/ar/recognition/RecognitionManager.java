/*
 * Drives marker recognition on top of the camera base class: it sets up the native engine once per
 * process, switches the engine's storage mode, and turns the engine's callbacks into listener
 * events. Native code calls localMarkerFound, localMarkerNotFound, markerTrackingLost and the
 * other callbacks on the registered manager. A marker seen for the first time is fetched through
 * the data provider, whose getMarkerCallback then records its id and reports it. When local
 * matching fails outside LOCAL storage, the engine's server buffer is copied into a shared
 * character builder and sent as a cloud search. Static fields hold native state shared by every
 * instance, and startRecognition must run before callbacks that read the options or listener.
 */
package com.bradavan.ar.recognition;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.WindowManager;

import com.bradavan.ar.R;
import com.bradavan.ar.recognition.data.IProgressListener;
import com.bradavan.ar.recognition.data.IRecognitionDataProviderListener;
import com.bradavan.ar.recognition.data.ISyncMarkersCallback;
import com.bradavan.ar.recognition.data.RecognitionDataProvider;
import com.bradavan.ar.recognition.data.models.DeepModel;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.items.MarkerDatabase;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class RecognitionManager extends CameraManager implements IRecognitionDataProviderListener {
    /**
     * Delay in milliseconds before the server-response timer stops recognition and reports that no
     * marker was found, whatever the cloud results were.
     */
    private final static int SERVER_RESPONSE_INTERVAL = 15000; //15 seconds
    /**
     * Delay in milliseconds before the main timer may stop recognition, which it does only under
     * the conditions checked in scheduleTimers.
     */
    private final static int MAIN_INTERVAL = 10000; //10 seconds
    private final static int LocalMarkerNotFoundEventMinIntervalMillisecs = 1000; //1 sec

    public static int MarkerCacheSize = 9999;

    /**
     * Ids already merged with server data by getMarkerCallback; an id in this set is reported
     * straight from the native marker instead of being fetched again. The set is cleared on each
     * start, and one id is removed when its tracking is lost.
     */
    protected HashSet<String> _markerIds = new HashSet<>();
    /**
     * Logo types reported by ARLogoFound since the last start or the last tracking loss.
     */
    protected HashSet<Integer> _logoIds = new HashSet<>();
    protected Context _context;
    protected RecognitionDataProvider _dataProvider;
    protected String _deviceId;
    protected IRecognitionListener _recognitionListener;
    protected RecognitionOptions _currentRecognitionOptions;
    private boolean _recognitionRunning;
    private Timer _mainTimer = new Timer();
    /**
     * Cloud searches that came back empty since the timers were last stopped; a positive count
     * lets the main timer end a session.
     */
    private int _cloudMarkerNotFoundCount = 0;

    /**
     * Native server buffer obtained once at init; localMarkerNotFound reads it byte by byte and
     * then rewinds it to position zero.
     */
    private static ByteBuffer CloudRecognitionFrame;
    /**
     * One builder reused for every cloud search; each byte of the server buffer becomes one char
     * here.
     */
    private static StringBuilder ImageDescriptor;
    /**
     * Set from InitRecognition's result by the first instance only; while it is false,
     * startRecognition finishes the activity instead of starting.
     */
    private static boolean LicenceChecked = false;
    public static boolean NativeWrapperInitialized = false;
    private boolean _recognitionEnabled = true;

    /**
     * API levels above 19 use the app-specific external files directory, and older ones build the
     * Android/data/<package>/ path under external storage by hand. Both results end with a slash,
     * so callers append folder names such as markers directly.
     */
    public static String getAppDataPath(Context context) {
        if(Build.VERSION.SDK_INT > 19)
        {
            return context.getExternalFilesDir("").getAbsolutePath() + "/";
        }

        return Environment.getExternalStorageDirectory().toString()+"/Android/data/"+context.getPackageName()+"/";
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Diagonal from pixel counts divided by per-axis density: for 1080x1920 at 480 dpi on both
     * axes, 2.25 and 4 inches give about 4.59 inches.
     */
    public static float getScreenInches(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        double widthInches = dm.widthPixels / dm.xdpi;
        double heightInches = dm.heightPixels / dm.ydpi;
        return (float) Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
    }

    /**
     * Same diagonal computation as the static overload, using this manager's context.
     */
    public float getScreenInches() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) this._context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        double widthInches = dm.widthPixels / dm.xdpi;
        double heightInches = dm.heightPixels / dm.ydpi;
        return (float) Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
    }

    public Size getScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) this._context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        return new Size(dm.widthPixels,dm.heightPixels);
    }

    /**
     * These native dimensions are the same processing and camera sizes passed to InitRecognition.
     */
    public Size getProcessingSize() {
        return new Size(ARNativeWrapper.ProcessWidth(), ARNativeWrapper.ProcessHeight());
    }

    public Size getCameraSize() {
        return new Size(ARNativeWrapper.CameraFrameWidth(), ARNativeWrapper.CameraFrameHeight());
    }

    /**
     * Creates the location manager, registers this instance with the native engine and creates the
     * data provider. If the first native setup reports no valid licence, the owning Activity is
     * finished and the constructor returns before the data provider is created.
     */
    public RecognitionManager(Context context, Fragment activityFragment, AssetManager assetManager, boolean chekLicence) {
        super(activityFragment);
        this._context = context;
        this._recognitionRunning = false;

        if (_locationManager == null) {
            _locationManager = new MyLocationManager(_context);
        }

        _deviceId = RecognitionManager.getDeviceId(context);

        // Native setup is process-wide and runs once. Later instances resync the native marker
        // list with the markers folder and take over the engine's callbacks.
        if(!NativeWrapperInitialized) {
            // A return value above zero counts as a valid licence and sets LicenceChecked below.
            int validLicence = ARNativeWrapper.InitRecognition(assetManager, getAppDataPath(context),
                    ARNativeWrapper.CameraFrameWidth(), ARNativeWrapper.CameraFrameHeight(),
                    getScreenInches(context), ARNativeWrapper.ProcessWidth(), ARNativeWrapper.ProcessHeight(), 1);

            //register native callbacks
            ARNativeWrapper.SetMarkerNotFoundCallback();
            ARNativeWrapper.SetMarkerFoundCallback();
            ARNativeWrapper.SetMarkerLostCallback();
            ARNativeWrapper.SetMarkerEngineToUpdateCallback();
            ARNativeWrapper.SetMarkerARLogoFoundCallback();
            ARNativeWrapper.SetDownloadMarkerCallback();
            if(validLicence > 0) {
                LicenceChecked = true;
            }
            else{
                LicenceChecked = false;
            }
            if(!LicenceChecked) {
                close();
                return;
            }
            else {
                NativeWrapperInitialized = true;
                // Creates the markers and log folders under the app data path; mkdir leaves an
                // existing folder as it is.
                File f = new File(getAppDataPath(_context) + "markers");
                f.mkdir();
                f = new File(getAppDataPath(_context) + "log");
                f.mkdir();
                CloudRecognitionFrame = ARNativeWrapper.GetServerBuffer();
                // Capacity is twice the processing pixel count: for a 640x480 processing size that
                // is 614400 chars.
                ImageDescriptor = new StringBuilder(ARNativeWrapper.ProcessWidth()*ARNativeWrapper.ProcessHeight()*2);
                // Native callbacks go to whichever manager registered last, so the else branch
                // registers the newer instance too.
                ARNativeWrapper.SetRecognitionManager(this);
            }
        }
        else {
            ARNativeWrapper.SyncMarkersWithFolder();
            ARNativeWrapper.SetRecognitionManager(this);
        }

        // Created here without cloud info; startRecognition supplies it later.
        if (_dataProvider == null) {
            _dataProvider = new RecognitionDataProvider(context, null, this,
                    RecognitionManager.getDeviceId(context));
        }
    }

    private MyLocationManager _locationManager = null;

    public void StartGeolocation() {
        if (_locationManager != null) {
            _locationManager.Start();
        }
    }

    public void StopGeolocation() {
        if (_locationManager != null) {
            _locationManager.Stop();
        }
    }

    public void SetGeolocationParams(long minTime, float minDistance) {
        if (_locationManager != null) {
            _locationManager.SetParameters(minTime, minDistance);
        }
    }

    public Location GetUserLocation() {
        if (_locationManager != null) {
            return this._locationManager.requestUserCurrentLocation();
        }
        return null;
    }

    /**
     * Pauses the native engine without touching _recognitionRunning or the timers; the flag is
     * read only by IsRecognitionEnabled.
     */
    public void DisableRecognition() {
        ARNativeWrapper.StopRecognition();
        this._recognitionEnabled = false;
    }

    public void EnableRecognition() {
        ARNativeWrapper.StartRecognition();
        this._recognitionEnabled = true;
    }

    public boolean IsRecognitionEnabled() {
        return this._recognitionEnabled;
    }

    public RecognitionManager(Context context, Fragment activityFragment, AssetManager assetManager) {
        this(context, activityFragment, assetManager, true);
    }

    /**
     * Restarts both timeouts from zero, making new Timer objects because a cancelled
     * java.util.Timer cannot schedule again. After 10 s the main timer stops recognition only if
     * storage is LOCAL or a cloud search already came back empty. After 15 s the server timer
     * stops it in every case. Both tasks run on timer threads, not the UI thread, and read
     * _currentRecognitionOptions and _recognitionListener.
     */
    public void scheduleTimers() {
        _mainTimer.cancel();
        _mainTimer = new Timer();
        _mainTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(_currentRecognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.LOCAL || _cloudMarkerNotFoundCount > 0) {
                    stopRecognition();
                    _recognitionListener.markerNotFound();
                }
            }
        }, MAIN_INTERVAL);

        _serverResponseTimer.cancel();
        _serverResponseTimer = new Timer();
        _serverResponseTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                stopRecognition();
                _recognitionListener.markerNotFound();
            }
        }, SERVER_RESPONSE_INTERVAL);
    }

    /**
     * Cancels both timeouts; localMarkerFound and stopRecognition call this, so any local match or
     * explicit stop also clears the empty-result count.
     */
    public void stopTimers() {
        _mainTimer.cancel();
        _serverResponseTimer.cancel();
        _cloudMarkerNotFoundCount = 0; //reset marker counts when one is found
    }

    /**
     * Field initializers run before the constructor body, so this timer exists when scheduleTimers
     * first cancels it.
     */
    private Timer _serverResponseTimer = new Timer();

    /**
     * Loads the cached camera parameters into the native projection matrix only if all four keys
     * exist, so the -1.0 defaults are never applied. A false result makes startRecognition ask the
     * server, and getCameraParamCallback then fills this cache.
     */
    private boolean getCameraParamsFromSharedPref() {
        SharedPreferences sp = _context.getSharedPreferences(_context.getPackageName() + "camera_pref", Context.MODE_PRIVATE);
        if (sp.contains("camParam1") && sp.contains("camParam2") && sp.contains("camParam3") && sp.contains("camParam4")) {
            ARNativeWrapper.InitProjectionMatrix(sp.getFloat("camParam1", -1.0f), sp.getFloat("camParam2", -1.0f), sp.getFloat("camParam3", -1.0f), sp.getFloat("camParam4", -1.0f));
            return true;
        }
        return false;
    }

    /**
     * A running session is stopped first, so its timers are cleared before new options apply. The
     * storage-to-mode arguments here must match those in changeRecognitionOptions. Timers are
     * armed only for TAP_TO_SCAN with GLOBAL storage; other combinations run until stopped.
     */
    public void startRecognition(RecognitionOptions options, IRecognitionListener recognitionListener) {
        if(!LicenceChecked) {
            close();
            return;
        }
        if(_recognitionRunning) {
            stopRecognition();
        }
        _recognitionRunning = true;

        _currentRecognitionOptions = options;
        _recognitionListener = recognitionListener;

        // Reuses the provider made in the constructor and only replaces its cloud info.
        if(_dataProvider == null) {
            _dataProvider = new RecognitionDataProvider(_context, options.getCloudInfo(), this,
                   _deviceId);
        }
        else {
            _dataProvider.SetCloudRecognitionInfo(options.getCloudInfo());
        }

        if (!getCameraParamsFromSharedPref()) {
            _dataProvider.executeGetCameraParamFromServer();
        }

        if(options.getStorage() == RecognitionOptions.RecognitionStorage.LOCAL) {
            ARNativeWrapper.SetRecognitionMode(0, true, 1000000);
        }
        else if(options.getStorage() == RecognitionOptions.RecognitionStorage.GLOBAL) {
            ARNativeWrapper.SetRecognitionMode(1, true, 1000);
        }
        else if(options.getStorage() == RecognitionOptions.RecognitionStorage.DATABASE) {
            ARNativeWrapper.SetRecognitionMode(2, true, 1000000);
        }
        else if(options.getStorage() == RecognitionOptions.RecognitionStorage.PUREDATABASE) {
            ARNativeWrapper.SetRecognitionMode(3, true, 1000000);
        }
        else if(options.getStorage() == RecognitionOptions.RecognitionStorage.DISCOVER) {
            ARNativeWrapper.SetRecognitionMode(4, false, 1000000);
        }
        else if(options.getStorage() == RecognitionOptions.RecognitionStorage.DEEPRECOGNITION) {
            ARNativeWrapper.SetRecognitionMode(99, false, 1000000);
        }
        else if(options.getStorage() == RecognitionOptions.RecognitionStorage.CALIBRATION) {
            ARNativeWrapper.SetRecognitionMode(6, false, 10000000);
        }

        ARNativeWrapper.StartRecognition();

        // The found-id and logo sets are cleared after the engine starts, so in a new session each
        // marker is fetched from the data provider again.
        _markerIds.clear();
        _logoIds.clear();
        if(_currentRecognitionOptions.getMode() == RecognitionOptions.RecognitionMode.TAP_TO_SCAN &&
                _currentRecognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.GLOBAL) {
            scheduleTimers();
        }
    }

    /**
     * Switches to LOCAL continuous scanning before asking the engine for one named marker; while
     * recognition runs, this changes the native mode and stops the timers.
     */
    public void forceMarkerSearch(String markerId) {
        changeRecognitionOptions(new RecognitionOptions(RecognitionOptions.RecognitionStorage.LOCAL,
                RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN,null));

        ARNativeWrapper.ForceMarkerSearchName(markerId);
    }

    /**
     * Native mode is reapplied only when storage changes, and timers are touched only when the
     * scan mode changes. Leaving tap-to-scan stops them, and entering it schedules them for any
     * storage, whereas startRecognition requires GLOBAL. When not running, the options are just
     * stored.
     */
    public void changeRecognitionOptions(RecognitionOptions options) {
        if(_recognitionRunning) {
            if(_currentRecognitionOptions.getStorage() != options.getStorage()) {
                ARNativeWrapper.StopRecognition();

                if(options.getStorage() == RecognitionOptions.RecognitionStorage.LOCAL) {
                    ARNativeWrapper.SetRecognitionMode(0, true, 1000000);
                }
                else if(options.getStorage() == RecognitionOptions.RecognitionStorage.GLOBAL) {
                    ARNativeWrapper.SetRecognitionMode(1, true, 1000);
                }
                else if(options.getStorage() == RecognitionOptions.RecognitionStorage.DATABASE) {
                    ARNativeWrapper.SetRecognitionMode(2, true, 1000000);
                }
                else if(options.getStorage() == RecognitionOptions.RecognitionStorage.PUREDATABASE) {
                    ARNativeWrapper.SetRecognitionMode(3, true, 1000000);
                }
                else if(options.getStorage() == RecognitionOptions.RecognitionStorage.DISCOVER) {
                    ARNativeWrapper.SetRecognitionMode(4, false, 1000000);
                }
                else if(options.getStorage() == RecognitionOptions.RecognitionStorage.DEEPRECOGNITION) {
                    ARNativeWrapper.SetRecognitionMode(99, false, 1000000);
                }
                else if(options.getStorage() == RecognitionOptions.RecognitionStorage.CALIBRATION) {
                    ARNativeWrapper.SetRecognitionMode(6, false, 10000000);
                }

                ARNativeWrapper.StartRecognition();
            }
            if(_currentRecognitionOptions.getMode() != options.getMode()) {
                if(options.getMode() != RecognitionOptions.RecognitionMode.TAP_TO_SCAN) {
                    stopTimers();
                }
                else {
                    scheduleTimers();
                }
            }
        }

        _currentRecognitionOptions = options;
    }

    public void stopRecognition() {
        stopTimers();
        ARNativeWrapper.StopRecognition();
        _recognitionRunning = false;
    }

    @Override
    public boolean isRecognitionRunning() {
        return _recognitionRunning;
    }

    //callbacks from AR SDK native code
    public void localMarkerFound(String markerId) {
        // Any local match cancels the timeouts. A new id is sent to the data provider, whose
        // getMarkerCallback reports it later, and in tap-to-scan the engine is switched to a
        // forced local search for it. A known id is reported right away from native data.
        stopTimers();
        if (_markerIds != null && !_markerIds.contains(markerId)) {
            if (_dataProvider != null) {
                _dataProvider.executeGetMarker(markerId, false);
            }
            if (_currentRecognitionOptions != null && _currentRecognitionOptions.getMode() == RecognitionOptions.RecognitionMode.TAP_TO_SCAN)
                forceMarkerSearch(markerId);
        } else {
            if (_recognitionListener != null) {
                _recognitionListener.markerFound(ARNativeWrapper.GetMarkerByDatabaseId(markerId));
            }
        }

        // PUREDATABASE storage reports each match from native data in addition to the branch
        // above, whether or not the id was known.
        if(_currentRecognitionOptions != null && _currentRecognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.PUREDATABASE) {
            if (_recognitionListener != null) {
                _recognitionListener.markerFound(ARNativeWrapper.GetMarkerByDatabaseId(markerId));
            }
        }

        Log.d("Bradavan","Local marker found "+markerId);
    }

    /**
     * Cloud fallback for every storage except LOCAL. Without a connection it only notifies the
     * listener. Otherwise, when no find request is pending and recognition is running, it copies
     * the server buffer into ImageDescriptor and starts a cloud search. The pending-request check
     * keeps this path to one search at a time.
     */
    public void localMarkerNotFound() {
        if(_currentRecognitionOptions != null && _currentRecognitionOptions.getStorage() != RecognitionOptions.RecognitionStorage.LOCAL) {
            if(!isConnectionAvailable(_context)) {
                if (_recognitionListener != null) {
                    _recognitionListener.internetConnectionNeeded();
                }
            }
            else {
                if (_dataProvider != null && !_dataProvider.isFindMarkerRequestRunning() && _recognitionRunning) {
                    int camBufferSize = ARNativeWrapper.UpdateServerBuffer();
                    // A zero length means the engine had nothing to send, so no request is made.
                    if (camBufferSize == 0)
                        return;
                    ImageDescriptor.setLength(camBufferSize);
                    // Each byte widens to a char through a signed cast, so byte values 0x80 to
                    // 0xFF become chars 0xFF80 to 0xFFFF.
                    for (int i = 0; i < camBufferSize; ++i)
                        ImageDescriptor.setCharAt(i, (char) CloudRecognitionFrame.get());
                    // Rewinds the buffer for the next copy, since get() has advanced its position
                    // by camBufferSize.
                    CloudRecognitionFrame.position(0);
                    _dataProvider.executeFindMarkerRequest(ImageDescriptor);
                    _recognitionListener.executingCloudSearch();
                }
            }
        }
    }

    /**
     * Forgetting the id makes the next local find fetch its data again; every logo type is
     * cleared, not just this marker's.
     */
    public void markerTrackingLost(String markerId) {
        _recognitionListener.markerTrackingLost(markerId);
        _markerIds.remove(markerId);
        _logoIds.clear();
    }

    public void markerEngineToUpdate(String markerId) {
        _recognitionListener.markerEngineToUpdate(markerId);
    }

    /**
     * Reports the logo type and records it in _logoIds.
     */
    public void ARLogoFound(String markerId, int logoType) {
        if(_recognitionListener != null) {
            _recognitionListener.ARLogoFound(markerId, logoType);
        }
        _logoIds.add(logoType);
    }
    //callbacks from data provider

    @Override
    public void getMarkerCallback(Marker marker){
        // Merges server data into the native marker object, records the id so later local finds
        // are reported directly, then reports the marker. A null marker produces no event.
        if(marker != null) {
            com.bradavan.ar.recognition.items.Marker m = ARNativeWrapper.GetMarkerByDatabaseId(marker.getMarkerId());
            m.setCustomData(marker.getCustomData());
            m.setDatabase(new MarkerDatabase(marker.getDatabase().getCode(), marker.getDatabase().getCustomData()));
            m.setArLogoEnabled(marker.isArLogoEnabled());
            _markerIds.add(marker.getMarkerId());
            _recognitionListener.markerFound(m);
        }
    }

    @Override
    public void getCameraParamCallback(double[] params) {
        // A first value of -1.0 means no parameters. Otherwise the four values are narrowed to
        // float, loaded into the native matrix and cached under the keys that
        // getCameraParamsFromSharedPref checks, so later starts skip the server request.
        if(params[0] != -1.0) {
            ARNativeWrapper.InitProjectionMatrix((float)params[0], (float)params[1], (float)params[2], (float)params[3]);
            Log.e("CAMERAMATRIX","CAMERAMATRIX: "+params[0]+","+params[1]+","+params[2]+","+params[3]);

            SharedPreferences sp = _context.getSharedPreferences(_context.getPackageName()+"camera_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor e=sp.edit();
            e.putFloat("camParam1", (float)params[0]);
            e.putFloat("camParam2", (float)params[1]);
            e.putFloat("camParam3", (float)params[2]);
            e.putFloat("camParam4", (float)params[3]);
            e.commit();
        }
    }

    @Override
    public void findMarkerCallback(Marker marker) {
        // An empty cloud result raises the count that lets the main timer end a GLOBAL tap-to-scan
        // session at 10 s instead of 15 s. A match asks the data provider to look up the marker in
        // its local cache.
        if(marker == null) {
            _cloudMarkerNotFoundCount++;
            _recognitionListener.cloudMarkerNotFound();
        }
        else {
            //now try to get marker data and load it locally
            _dataProvider.checkLocalMarkerCache(marker.getMarkerId(), true,_context);
        }
    }

    @Override
    public void findSimilarMarkerCallback(String[] markerIds) {
    }

    /**
     * Delegates to the listener, so it needs startRecognition to have set one.
     */
    @Override
    public boolean isConnectionAvailable(Context context) {
        return _recognitionListener.isConnectionAvailable(context);
    }

    /**
     * Calls the three startup loaders in this order, passing forceSync to each.
     */
    public void loadLocalMarkersOnStartup(boolean forceSync) {
        _dataProvider.loadLocalMarkersOnStartup(forceSync);
        _dataProvider.loadLocalMarkers3DOnStartup(forceSync);
        _dataProvider.loadLocalMarkerDatabaseOnStartup(forceSync);
    }

    public static void syncMarkersWithFolder() {
        ARNativeWrapper.SyncMarkersWithFolder();
    }

    /**
     * Requires the context given to the constructor to be an Activity.
     */
    public void close() {
        ((Activity)_context).finish();
    }

    /**
     * Shows the invalid-licence dialog and finishes the activity only when Ok is pressed.
     */
    public void closeWithAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_context);

        alertDialogBuilder.setTitle(R.string.invalid_licence_title);
        alertDialogBuilder.setMessage(R.string.invalid_licence_message);
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((Activity) _context).finish();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Appends .dat to the code and returns the native call's result unchanged.
     */
    public boolean loadMarkerDatabase(String databaseCode) {
        return ARNativeWrapper.LoadGlobalDataset(databaseCode + ".dat");
    }

    /**
     * Skips ids already reported with server data; unlike localMarkerFound, it passes true as the
     * second fetch argument.
     */
    public void getMarkerFromCloud(String markerId) {
        if(_markerIds != null && !_markerIds.contains(markerId)) {
            if (_dataProvider != null) {
            Log.d("Bradavan", "Get Marker From Cloud "+markerId);
            _dataProvider.executeGetMarker(markerId, true);
            }
        }
    }

    public void getDeepRecognitionModelFromCloud(String markerId, IProgressListener listener) {
        if (_dataProvider != null) {
            _dataProvider.executeGetDeepModel(markerId, listener);
        }
    }

    public DeepModel getDeepRecognitionModelData(String markerId) {
        if (_dataProvider != null) {
            return _dataProvider.getDeepRecognitionModelData(markerId);
        }
        else {
            return null;
        }
    }

    /**
     * Passes the current listener, which stays null until startRecognition sets one.
     */
    public void SyncMarkers(ISyncMarkersCallback callback) {
        _dataProvider.executeSyncMarkers(true,callback,_recognitionListener);
    }
}
