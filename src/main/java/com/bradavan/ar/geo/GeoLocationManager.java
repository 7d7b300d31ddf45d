/*
 * Connects the phone's motion sensors and location providers to two views of the same set of geo
 * elements: an augmented camera overlay with a direction arrow, and a Google map. init gets the
 * system services once and then registers the sensors, builds the map manager and overlay views,
 * and asks for location updates; until the user dismisses the warning dialog, a sensor failure
 * holds back everything after registration. Each sensor reading is passed to GeoNativeWrapper.
 * Once every required sensor has reported, the orientation is computed, and pointing the device
 * down swaps the camera for the map. Location fixes go to both views and the listener; marker
 * clicks in one view are mirrored in the other; the activity's lifecycle calls start and stop the
 * sensors and location updates.
 */
package com.bradavan.ar.geo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.bradavan.ar.geo.math.Matrixf;
import com.bradavan.ar.geo.math.Point3F;
import com.bradavan.geo.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The class implements the sensor, location and Play services callbacks as well as IArMapListener.
 * It registers itself with SensorManager and LocationManager, and it hands itself as the listener
 * to GoogleMapManager and AugmentedView, so all events from those sources come back to this one
 * object.
 */
class GeoLocationManager  implements SensorEventListener, LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, IArMapListener
{
    //ROTATION SENSOR MATRIX
    private static Matrixf _rotationMatrix = new Matrixf();

    //FOR ARROW VIEW
    private static float _orientationAngle = 0.0f;
    /**
     * Static, so all instances and the static getters below read the same value.
     */
    private static float _orientationAngleRadians = 0.0f;
    /**
     * Set once in init to a Configuration.ORIENTATION_* constant that describes the display's
     * natural orientation.
     */
    private int _default_orientation = 0;

    //FOR FACE DOWN FACE UP GESTURE
    private IArGeoListener _geoListener = null;
    /**
     * True after a switch to the map and false after a switch to the camera. The switch runs only
     * when the look-down state differs from this value, so each transition happens once rather
     * than on every reading.
     */
    private Boolean _faceUp = false;

    //FOR MAP AND AR INTERFACE VIEWS COMMUNICATION
    private Context _context = null;
    private GoogleMapManager _googleMapManager = null;
    private ArrowView _arrowView = null;
    /**
     * The first orientation computation sets _faceUp to the opposite of the detected pose, which
     * forces exactly one initial switch to either the map or the camera.
     */
    private Boolean _isFirstTime = true;
    /**
     * Null until setGeoElements gets a non-null list. It is a HashSet, so entries that are equal
     * collapse into one. onDestroy clears it and sets it back to null.
     */
    private Set<GeoElement> _geoElements = null;
    /**
     * Static last fix. onLocationChanged stores it and refreshGeoElements replays it, so a refresh
     * reuses the fix without waiting for a new one.
     */
    private static Location _location = null;

    /**
     * These adapters are handed to AugmentedView and GoogleMapManager only when they are built in
     * createMap, so they must be set before that happens.
     */
    private MarkerViewAdapter _augmentedMarkerViewAdapter = null;
    private MarkerViewAdapter _mapMarkerViewAdapter = null;

    /**
     * Holds the fragment from getMapFragmentAsync. It is added to the container lazily on the
     * first switch to the map.
     */
    private MapFragment _mapFragment = null;
    /**
     * Parent of the arrow and augmented views. Its id is also used as the container id when the
     * map fragment is added.
     */
    private ViewGroup _viewsContainer = null;

    //FOR SMOOTHING
    private long _last_sensor_update_time = 0;
    private float[] _vLookAt = new float[4];
    /**
     * Last accelerometer, magnetometer and gyroscope readings, written in onSensorChanged as they
     * are passed on to GeoNativeWrapper.
     */
    private Point3F _vAccelerometer = new Point3F();
    private Point3F _vMagnetometer = new Point3F();
    private Point3F _vAngularVelocity = new Point3F();

    //TELEPHONE SENSORS
    private LocationManager _locationManager = null;
    private SensorManager _sensorManager = null;
    private Sensor _accelerometer = null;
    private Sensor _magnetometer = null;
    /**
     * Set to null, with _hasGyro set false, when the gyroscope cannot be registered. From then on
     * the orientation computation stops waiting for gyroscope readings.
     */
    private Sensor _gyroscope = null;
    private boolean _hasGyro = true;

    //FOR AUGMENTED VIEWS INTERACTION
    private AugmentedView _augmentedView = null;
    /**
     * Only the first showGeoElements call can deselect the augmented marker, and it does so only
     * if the view and a non-empty element set exist at that moment.
     */
    private boolean _firstDeselect = true;

    //USER LOCATION AND LOCATION UPDATE PARAMETERS
    private Location _userLocation = null;
    /**
     * Location update thresholds in meters and milliseconds, as LocationManager expects them:
     * 60*1000 = 60000 ms, one minute between updates.
     */
    private float _minDistance = 10;
    private long _minTime = 60*1000;

    /**
     * The two features share the same sensors and location updates, so these are released only
     * once both flags are false.
     */
    private boolean _arEnabled = true;
    private boolean _mapEnabled = true;

    static boolean _useMarkerAutoRotate = true;
    static boolean _useCollisionDetection = true;
    /**
     * Set by init. onResume checks it to decide whether to register the listeners again.
     */
    static boolean _GeoLocAugmentationActive = false;

    /**
     * These guards make setListeners and requestLocation return early when already registered, and
     * make unsetListeners and stopRequestLocation return early when not registered, so a double
     * call neither adds a second registration nor removes one that is missing.
     */
    private boolean _listenersSet = false;
    private boolean _locListenerSet = false;

    private boolean _mapFragmentAdded = false;

    /**
     * Hidden when the map appears (only on API 24 and above) and shown again when switching back
     * to the camera.
     */
    View _cameraTextureView = null;
    // array used to indicate whenever updated
    private int[] updated = {0,0,0};

    /**
     * Hides the overlay at once. Sensors and location keep running while the map is still enabled.
     */
    public void DisableGeoAR()
    {
        _arEnabled = false;
        if(_augmentedView!=null) _augmentedView.setVisibility(View.INVISIBLE);
        if(!_arEnabled && !_mapEnabled) {
            unsetListeners();
            stopRequestLocation();
        }
    }

    public void EnableGeoAR()
    {
        _arEnabled = true;
        if(_augmentedView!=null) _augmentedView.setVisibility(View.VISIBLE);

        // setListeners returns true right away if the sensors are already registered. On failure,
        // location is requested only after the user presses OK on the dialog.
        if (!setListeners("")) {
            new AlertDialog.Builder(_context)
                    .setTitle(R.string.unusable_sensors_message)
                    .setMessage("")
                    .setPositiveButton(R.string.ok_sensors_message, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            requestLocation();
                        }
                    }).show();
            return;
        }else{
            requestLocation();
        }
    }

    public boolean IsGeoAREnabled() { return _arEnabled; }

    /**
     * Only clears the flag. Orientation no longer switches to the map, and listeners are released
     * only if AR is also off.
     */
    public void DisableGeoMap()
    {
        _mapEnabled = false;
        if(!_arEnabled && !_mapEnabled) {
            unsetListeners();
            stopRequestLocation();
        }
    }

    /**
     * Same registration path as EnableGeoAR, without touching view visibility.
     */
    public void EnableGeoMap()
    {
        _mapEnabled = true;
        if (!setListeners("")) {
            new AlertDialog.Builder(_context)
                    .setTitle(R.string.unusable_sensors_message)
                    .setMessage("")
                    .setPositiveButton(R.string.ok_sensors_message, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            requestLocation();
                        }
                    }).show();
            return;
        }else{
            requestLocation();
        }
    }

    public boolean IsGeoMapEnabled() { return _mapEnabled; }

    public void SetCameraTextureView(View cameraTextureView)
    {
        _cameraTextureView = cameraTextureView;
    }


    /**
     * Builds default adapters with fixed size arguments for the overlay and the map, then
     * delegates.
     */
    void init(Context context, ViewGroup viewsContainer)
    {
        MarkerViewAdapter augmentedAdapter = new MarkerViewAdapter(context, 51, 73);
        MarkerViewAdapter mapAdapter = new MarkerViewAdapter(context,30,43);
        init(context, augmentedAdapter, mapAdapter, viewsContainer);
    }


    /**
     * The context, adapters and container are replaced on every call, but the services are fetched
     * and initGeoAR runs only while _sensorManager is null. A repeated call therefore does not
     * rebuild the views, and the new adapters do not reach views that already exist.
     */
    void init(Context context, MarkerViewAdapter augmentedAdapter, MarkerViewAdapter mapAdapter, ViewGroup viewsContainer)
    {
        // reset all values to 0
        updated[0] = updated[1] = updated[2] = 0;
        _context = context;
        _augmentedMarkerViewAdapter = augmentedAdapter;
        _mapMarkerViewAdapter = mapAdapter;
        _viewsContainer = viewsContainer;

        if (_sensorManager == null)
        {
            _sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            _accelerometer = _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            _gyroscope = _sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            _magnetometer = _sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
            // Needs _context, which is assigned above, because it reads the window manager and the
            // configuration.
            _default_orientation = getDeviceDefaultOrientation();
            // Must follow the sensor lookups, because setListeners registers the sensor fields
            // fetched just above.
            initGeoAR();
        }
        _GeoLocAugmentationActive = true;
    }

    /**
     * Sends the element set to the map manager and the overlay only when it is non-empty; with
     * null or an empty set both views keep what they showed before.
     */
    private void showGeoElements()
    {
        if(_googleMapManager != null && _geoElements != null && !_geoElements.isEmpty())
            _googleMapManager.updateUI(_geoElements);
        if(_augmentedView!=null && _geoElements != null && !_geoElements.isEmpty())
        {
            _augmentedView.updateUI(_geoElements);
            if(_firstDeselect) {
                _augmentedView.deselectMarker();
            }
        }
        // Cleared even when nothing was shown, so a later first display does not deselect.
        _firstDeselect = false;
    }

    /**
     * Replays the stored fix to both views and redraws, without notifying the geo listener, unlike
     * onLocationChanged. Before any fix arrives, the value passed is null.
     */
    public void refreshGeoElements()
    {
        if(_augmentedView!= null) _augmentedView.onLocationChanged(_location);
        if(_googleMapManager!= null) _googleMapManager.onLocationChanged(_location);
        showGeoElements();
    }

    /* Deselects all markers if Google Map is ready */
    public void deselectMarkers()
    {
        // Markers are cleared only on the map, and only once it reports ready.
        if(_googleMapManager != null && _googleMapManager.isReady() ) {
            _googleMapManager.deselectMarker();
        }
    }

    /**
     * The accelerometer and magnetometer are required, and the gyroscope is optional. Example: on
     * a device without a gyroscope, sensorsError stays empty and sensorsMissing holds the
     * gyroscope name, so the listener is told about it and the call still returns true. A missing
     * accelerometer unregisters everything and returns false.
     */
    private boolean setListeners(String message)
    {
        if (_listenersSet)
            return true;
        // The flag is set before registering. The error branch below resets it through
        // unsetListeners.
        _listenersSet = true;

        _sensorManager = (SensorManager) _context.getSystemService(Context.SENSOR_SERVICE);
        if(_sensorManager == null)
            return false;

        List<String> sensorsError = new ArrayList<String>();
        List<String> sensorsMissing = new ArrayList<String>();
        // registerListener returns false when the sensor cannot be registered, for example when
        // getDefaultSensor found none.
        if (!_sensorManager.registerListener(this, _accelerometer, SensorManager.SENSOR_DELAY_GAME))
        {
            sensorsError.add(_context.getResources().getString(R.string.sensor_accelerometer));
            sensorsMissing.add(_context.getResources().getString(R.string.sensor_accelerometer));
        }
        if (!_sensorManager.registerListener(this, _magnetometer, SensorManager.SENSOR_DELAY_GAME))
        {
            sensorsError.add(_context.getResources().getString(R.string.sensor_magnetometer));
            sensorsMissing.add(_context.getResources().getString(R.string.sensor_magnetometer));
        }

        // A gyroscope failure only turns off gyroscope use and gets reported. It does not make the
        // setup fail.
        if (!_sensorManager.registerListener(this, _gyroscope, SensorManager.SENSOR_DELAY_GAME))
        {
            _hasGyro = false;
            _sensorManager.unregisterListener(this, _gyroscope);
            _gyroscope = null;
            sensorsMissing.add(_context.getResources().getString(R.string.sensor_gyroscope));
        }

        // Required sensors failed: release whatever did register and report only the required
        // sensors that failed.
        if (!sensorsError.isEmpty())
        {
            unsetListeners();
            for (String stringSensor : sensorsError)
                message += stringSensor + "\n";
            _geoListener.sensorsMissing(sensorsError);
            return false;
        }

        // This list also covers the gyroscope when it is the only sensor missing.
        if (!sensorsMissing.isEmpty())
        {
            _geoListener.sensorsMissing(sensorsMissing);
        }
        return true;
    }

    /**
     * Unregisters the three sensors individually. _gyroscope may already be null when the device
     * has none.
     */
    private void unsetListeners()
    {
        if (!_listenersSet)
            return;
        _listenersSet = false;
        _sensorManager = (SensorManager) _context.getSystemService(Context.SENSOR_SERVICE);
        if (_sensorManager == null)
            return;
        _sensorManager.unregisterListener(this, _accelerometer);
        _sensorManager.unregisterListener(this, _gyroscope);
        _sensorManager.unregisterListener(this, _magnetometer);
    }


    /**
     * Registers the network and GPS providers with the same thresholds. A missing permission is
     * logged and not rethrown, and the flag stays set either way. Then it pushes the last known
     * fix at once through getUserCurrentLocation.
     */
    private void requestLocation()
    {
        if (_locListenerSet)
            return;
        _locListenerSet = true;
        _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        if (_locationManager == null)
            return;
        try
        {
            _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, _minTime, _minDistance, this);
            _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, _minTime, _minDistance, this);
        }
        catch (SecurityException ex)
        {
            Log.e("BradavanGeo", "Privacy ERROR! Location access permission not granted!");
        }

        getUserCurrentLocation();
    }

    /**
     * One removeUpdates call drops both provider registrations, because both use this object as
     * the listener.
     */
    private void stopRequestLocation()
    {
        if (!_locListenerSet)
            return;
        _locListenerSet = false;
        _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        if (_locationManager == null)
            return;
        try
        {
            _locationManager.removeUpdates(this);
        }
        catch (SecurityException ex)
        {
            Log.e("BradavanGeo", "Privacy ERROR! Location access permission not granted!");
        }
    }

    /**
     * The map fragment is only created here; switchToMap attaches it. The arrow view is added
     * before the augmented view, so the augmented view is drawn on top of it within the container.
     */
    private void createMap()
    {
        _googleMapManager = new GoogleMapManager(_context, _mapMarkerViewAdapter, this);
        _mapFragment = _googleMapManager.createMapFragment();//Create a new map fragment

        // Replaces the fragment from the line above, so _mapFragment ends up as the one returned
        // by the async path.
        _mapFragment = _googleMapManager.getMapFragmentAsync(); //Async map init

        //MAP AND CAMERA VIEW OVERLAP HANDLING
        _arrowView = new ArrowView(_context);
        _augmentedView = new AugmentedView(_context, _augmentedMarkerViewAdapter, _arrowView, this);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if(_viewsContainer!=null)
        {
            _viewsContainer.addView(_arrowView);
            _viewsContainer.addView(_augmentedView, lp);
        }
    }

    /**
     * When sensors fail, creating the map and views waits until the dialog's OK button. Until then
     * _googleMapManager and _augmentedView stay null, which is why the other methods null-check
     * them.
     */
    private void initGeoAR()
    {
        if (!setListeners("")) {
            new AlertDialog.Builder(_context)
                    .setTitle(R.string.unusable_sensors_message)
                    .setMessage("")
                    .setPositiveButton(R.string.ok_sensors_message, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            createMap();
                            requestLocation();
                        }
                    }).show();
            return;
        }else{
            createMap();
            requestLocation();
        }

    }

    /**
     * setListeners and onAccuracyChanged call this listener without a null check, so it needs to
     * be set before init or the enable calls.
     */
    public void setGeoListener(IArGeoListener listener){
        _geoListener = listener;
    }

    /**
     * A null list is ignored and the previous set kept. The copy is not displayed until the next
     * location change or refreshGeoElements.
     */
    public void setGeoElements(List<GeoElement> geoElements) {
        if(geoElements!=null)
            _geoElements = new HashSet<GeoElement>(geoElements);
    }

    /**
     * Affects only views created after this call, since createMap passes the adapters on at
     * construction.
     */
    public void setMarkerViewAdapters(MarkerViewAdapter augmentedAdapter, MarkerViewAdapter mapAdapter) {
        _augmentedMarkerViewAdapter = augmentedAdapter;
        _mapMarkerViewAdapter = mapAdapter;
    }

    /**
     * Each reading is passed on and counted. Orientation is computed once the accelerometer and
     * magnetometer, plus the gyroscope if present, have each reported since the last computation.
     * Example with a gyroscope: the sequence accel, accel, mag gives counts 2,1,0 and nothing
     * happens; a gyroscope event makes them 2,1,1, triggers a computation, and resets them to
     * zero.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            GeoNativeWrapper.SetAcceleromenter(
                    _vAccelerometer.X = (event.values[0]),
                    _vAccelerometer.Y = (event.values[1]),
                    _vAccelerometer.Z = (event.values[2])
            );
            updated[0]++;
        }
        else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
        {
            GeoNativeWrapper.SetMagnetic(
                    _vMagnetometer.X = (event.values[0]),
                    _vMagnetometer.Y = (event.values[1]),
                    _vMagnetometer.Z = (event.values[2])
            );
            updated[1]++;

        }
        else if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            GeoNativeWrapper.SetGyro(
                    _vAngularVelocity.X = (event.values[0]),
                    _vAngularVelocity.Y = (event.values[1]),
                    _vAngularVelocity.Z = (event.values[2])
            );
            updated[2]++;
        }

        // If both AR and map are disabled, no computation runs and the counters keep growing until
        // a lifecycle reset.
        if ((updated[0] > 0 && updated[1] > 0 && (!_hasGyro || (_hasGyro && updated[2] > 0))) && (_arEnabled || _mapEnabled))
        {
            // event.timestamp is in nanoseconds. The timestamp of whichever sensor completed the
            // set is used.
            GeoNativeWrapper.ComputeOrientation(event.timestamp);

            //FACE UP DOWN GEOLOC GESTURE
            if (GeoNativeWrapper.IsLookingDown() && _mapEnabled) {
                if(_isFirstTime)
                    _faceUp = false;
                if (!_faceUp) {
                        _faceUp = true;
                    switchToMap();
                    if(_augmentedView!=null) _augmentedView.hideArrowView();
                }
            } else {
                if(_isFirstTime)
                    _faceUp = true;
                if (_faceUp) {
                        _faceUp = false;
                    switchToCam();
                    if(_augmentedView!=null) _augmentedView.showArrowView();
                }
            }

            _isFirstTime = false;

            // reset all values to 0
            updated[0] = updated[1] = updated[2] = 0;

            // The overlay and container are raised after every computation, which keeps them above
            // the map fragment and the camera view.
            if(_augmentedView != null && _arEnabled) {
                _augmentedView.invalidate();
                _augmentedView.bringToFront();
                if (_viewsContainer != null)
                    _viewsContainer.bringToFront();
                if (_geoListener != null)
                    _geoListener.onGeoBringInterfaceOnTop();
            }

        }
    }

    /**
     * minTime is in milliseconds and minDistance in meters. Both are stored for every later
     * requestLocation call.
     */
    void setLocationUpdateParameters(long minTime, float minDistance)
    {
        _minTime = minTime;
        _minDistance = minDistance;
        // Changing parameters re-registers both providers immediately while location is being
        // listened to. Otherwise the values are only used by the next requestLocation.
        if (_locationManager !=null && _locListenerSet) {
            _locationManager.removeUpdates(this);
            try{
                _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, _minTime, _minDistance, this);
                _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, _minTime, _minDistance, this);
            }catch (SecurityException ex){
                Log.e("BradavanGeo","Privacy ERROR! Location access permission not granted!");
            }
        }
    }

    /**
     * Runs only with an Activity context, and only after the caller has set _faceUp. The fragment
     * is added once. Its view is shown only when it exists and the map manager reports ready.
     */
    private void switchToMap() {

        //adds the map fragment
        if (_context instanceof Activity && _faceUp) {
            if (!_mapFragmentAdded) {
                addGoogleMapFragment();
            }

            //Fade-in animation
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            // A 600 ms fade-in from fully transparent to opaque.
            anim.setDuration(600);

            if (_mapFragment != null) {
                if (_mapFragment.getView() != null && _googleMapManager.isReady()) {
                        _mapFragment.getView().bringToFront();
                        _mapFragment.getView().setVisibility(View.VISIBLE);
					_mapFragment.getView().startAnimation(anim);

                    // On API 24 and above the camera view is also removed from layout while the
                    // map is visible.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        if (_cameraTextureView != null) {
                            _cameraTextureView.setVisibility(View.GONE);
                        } else {
                            if (_cameraTextureView != null) {
                                _cameraTextureView.setBackgroundColor(View.GONE);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Does not check _faceUp, because onSensorChanged clears it before calling. The fade-out
     * starts and the view is set GONE at once, and the camera view is shown again on every API
     * level.
     */
    private void switchToCam() {
        if (_context instanceof Activity) {
            //Fade-out animation
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(600);

            if (_mapFragment != null) {
                if (_mapFragment.getView() != null && _googleMapManager.isReady()) {
                    _mapFragment.getView().startAnimation(anim);
                    _mapFragment.getView().setVisibility(View.GONE);
                    if(_cameraTextureView != null) _cameraTextureView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Only magnetometer accuracy is passed on, since it reflects compass reliability. Changes for
     * other sensors are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        switch(sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                _geoListener.onCompassAccuracyChanged(accuracy);
        }
    }

    /**
     * Requires an Activity context and a container with an id. The flag keeps switchToMap from
     * adding the fragment twice.
     */
    private void addGoogleMapFragment() {
        ((Activity) _context).getFragmentManager().beginTransaction().add(_viewsContainer.getId(), _mapFragment).commit();
        _mapFragmentAdded = true;
    }

    /**
     * Skipped once the activity is destroyed (the check exists from API 17). The hide and remove
     * go in one transaction, and the flag is cleared so a later switch would add it again.
     */
    private void removeGoogleMapFragment() {
        if(_mapFragment!= null && _context instanceof Activity) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ((Activity)_context).isDestroyed())
                return;
            FragmentTransaction transaction = ((Activity) _context).getFragmentManager().beginTransaction();
            if(_mapFragment.isVisible()) transaction.hide(_mapFragment);
            transaction.remove(_mapFragment).commit();
            _mapFragmentAdded = false;
        }
    }
    /**
     * Called both by the location providers and directly by getUserCurrentLocation with a last
     * known fix. It stores the static fix, passes it to both views and the listener, then redraws
     * the elements.
     */
    @Override
    public void onLocationChanged(Location location) {
        _location = location;
        if(_augmentedView!= null) _augmentedView.onLocationChanged(location);
        if(_googleMapManager!= null) _googleMapManager.onLocationChanged(location);
        if(_geoListener!=null) _geoListener.onGeolocationChanged(location);
        showGeoElements();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Provider state changes go only to the map manager.
     */
    @Override
    public void onProviderEnabled(String provider) {
        _googleMapManager.onProviderEnabled(provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        _googleMapManager.onProviderDisabled(provider);
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    static float getDeviceOrientationAngleRadians() {
        return(_orientationAngleRadians);
    }

    static float getDeviceOrientationAngle() {
        return(_orientationAngle);
    }

    /**
     * Works out the natural orientation from the current rotation and the configuration. Example:
     * a device at ROTATION_0 that reports landscape gives landscape; one at ROTATION_90 that
     * reports landscape gives portrait.
     */
    private int getDeviceDefaultOrientation() {

        WindowManager windowManager =  (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
        Configuration config = _context.getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        if ( ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    //FOR AUGMENTED VIEW AND  MAP SYNC
    @Override
    public void onAugmentedOrMapClickListener(GeoElement geoElement, Class source) {

        // A click is mirrored only to the view whose class differs from the source, so the view
        // that raised the click is not told to select again. The listener is told in every case.
        if(_googleMapManager != null){
            if(!source.equals(_googleMapManager.getClass())) {
                _googleMapManager.selectMarker(geoElement);
            }
        }

        if(_augmentedView != null) {
            if(!source.equals(_augmentedView.getClass())){
                _augmentedView.selectMarker(geoElement);
            }
        }
        if(_geoListener != null)
        {
            _geoListener.onGeoElementClicked(geoElement);
        }

    }

    //FOR AUGMENTED VIEW AND GOOGLE MAP SYNC
    @Override
    public void onAugmentedOrMapMarkerDeselected(Class source) {

        // Same rule as for clicks: the view that raised the deselection is skipped, and the other
        // view clears its marker.
        if(_googleMapManager != null){
            if(!source.equals(_googleMapManager.getClass())) {
                _googleMapManager.deselectMarker();
            }
        }

        if(_augmentedView != null) {
            if(!source.equals(_augmentedView.getClass())){
                _augmentedView.deselectMarker();
            }
        }
        if(_geoListener != null)
        {
            _geoListener.onMapOrCameraClicked();
        }

    }

    /**
     * Only forwards the ready map. Map-side setup is left to the listener.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if(_geoListener != null) _geoListener.onMapReady(googleMap);
    }

    /* Android activity callbacks */
    void onResume()
    {

        // Clears counts collected before the pause, so the first computation after resuming uses
        // only fresh readings.
        updated[0] = updated[1] = updated[2] = 0;

        if(_viewsContainer != null)
        {
            // Views are re-attached only if they are detached. The augmented view is re-added
            // without the MATCH_PARENT params that createMap used.
            if(_arrowView!=null && _arrowView.getParent() == null)
                _viewsContainer.addView(_arrowView);
            if(_augmentedView!=null && _augmentedView.getParent()==null)
                _viewsContainer.addView(_augmentedView);
        }

        // Registration is restored only after init has run at least once.
        if (_GeoLocAugmentationActive)
        {
            if (!setListeners("")) {
                new AlertDialog.Builder(_context)
                        .setTitle(R.string.unusable_sensors_message)
                        .setMessage("")
                        .setPositiveButton(R.string.ok_sensors_message, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                requestLocation();
                            }
                        }).show();
                // On failure the map manager is not brought to the front.
                return;
            }else{
                requestLocation();
            }
        }

        if(_googleMapManager != null)
        {
            _googleMapManager.bringToFront();
        }
    }

    /**
     * Counters are reset, and sensors and location are released. The guard flags return to false,
     * so onResume can register again.
     */
    void onPause() {
        updated[0] = updated[1] = updated[2] = 0;
        if(_googleMapManager != null) _googleMapManager.onPause();
        unsetListeners();
        stopRequestLocation();
    }

    /**
     * Listeners stop first so that no callback reaches views being torn down. Then the container
     * is emptied, the fragment removed, and the managers destroyed and set to null. _sensorManager
     * is kept, so a later init skips initGeoAR.
     */
    void onDestroy()
    {
        updated[0] = updated[1] = updated[2] = 0;
        unsetListeners();
        stopRequestLocation();
        if(_viewsContainer!=null) _viewsContainer.removeAllViews();
        if(_geoElements!=null) {
            _geoElements.clear();
            _geoElements = null;
        }
        removeGoogleMapFragment();
        if(_googleMapManager != null) {
            _googleMapManager.onDestroy();
            _googleMapManager = null;
        }
        if(_augmentedView != null) {
            _augmentedView.onDestroy();
            _augmentedView = null;
        }
        // System.gc only requests a collection; the runtime decides whether one happens.
        System.gc();
    }

    /* Allows to access the current User Location */
    public Location getUserCurrentLocation()
    {
        // The network fix is tried first, and GPS is asked only when no network fix was found.
        // Each fix found goes through onLocationChanged. If neither provider is enabled, the
        // stored value is returned unchanged. Any exception is printed and the stored value is
        // still returned.
        try
        {
            _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = _locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = _locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            //IF Good Location
            if (isGPSEnabled || isNetworkEnabled)
            {
                if(isNetworkEnabled) {
                    try{
                        // Updates are registered only while location is being listened to, so
                        // stopRequestLocation removes them.
                        if (_locListenerSet) _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, _minTime, _minDistance, this);
                    }catch(SecurityException ex) {
                        Log.e("BradavanGeo","Privacy ERROR! Location access permission not granted!");
                    }
                    if (_locationManager != null)
                    {
                        try{
                            // getLastKnownLocation can return null, which overwrites any earlier
                            // stored fix and lets the GPS branch below run.
                            _userLocation = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }catch(SecurityException ex) {
                            Log.e("BradavanGeo","Privacy ERROR! Location access permission not granted!");
                        }
                    }
                    if (_userLocation != null)
                    {
                        onLocationChanged(_userLocation);
                    }
                }

                //Getting location from GPS
                if (isGPSEnabled && (_userLocation == null)) {
                    try{
                        if (_locListenerSet) _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, _minTime, _minDistance, this);
                    }catch(SecurityException ex) {
                        Log.e("BradavanGeo","Privacy ERROR! Location access permission not granted!");
                    }
                    if (_locationManager != null)
                    {
                        try{
                            _userLocation = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }catch(SecurityException ex) {
                            Log.e("BradavanGeo","Privacy ERROR! Location access permission not granted!");
                        }
                    }
                    if (_userLocation != null)
                    {
                        onLocationChanged(_userLocation);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // May be null if no provider yielded a last known location.
        return _userLocation;
    }

    /**
     * Does nothing until createMap has built the map manager.
     */
    public void setAutoZoomOnUser(boolean enable){
        if(_googleMapManager != null)
            _googleMapManager.setAutomaticZoomOnUser(enable);
    }

    public boolean isAutoZoomOnUser(){
        // Reports false while no map manager exists.
        return _googleMapManager != null && _googleMapManager.isAutomaticZoomOnUser();
    }
}
