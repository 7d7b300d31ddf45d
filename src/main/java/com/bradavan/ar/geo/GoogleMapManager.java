/*
 * Shows a set of GeoElements as markers on a Google Map and tracks which one is selected. A map
 * comes from createMap, or from createMapFragment or createSupportMapFragment followed by the
 * matching get...Async call, and each path registers this object as the map callback. onMapReady
 * installs click listeners, shows a position-search dialog and location alerts, replays a stored
 * location, builds markers for elements set earlier and notifies the IArMapListener. updateUI
 * turns each new element set into marker removals and additions. Selection swaps a marker's icon
 * between the adapter's normal and selected bitmaps, and onLocationChanged recenters the camera.
 */
package com.bradavan.ar.geo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bradavan.geo.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

/**
 * Keeps Google Map markers in step with a set of GeoElements. _geoElementIdByMarkerId maps marker
 * id to GeoElement id, so every marker in _customMarkerList should have an entry there.
 */
class GoogleMapManager implements OnMapReadyCallback{

    private Context _context;
    private Set<GeoElement> _geoElements;
    private HashMap<String,String> _geoElementIdByMarkerId;
    private Set<Marker> _customMarkerList;
    private MarkerViewAdapter _markerViewAdapter;
    private boolean _createdMap = false;

    private int _height, _width;

    /**
     * Scratch values reused by createMarkers for each marker it adds.
     */
    private LatLng _markerLatLng;
    private Marker _customMarker;
    private String TAG = "GoogleMapManager";
    private IArMapListener _arMapListener;
    /**
     * Stay at -1.0 until the first onLocationChanged call.
     */
    private Double _userLatitude = -1.0, _userLongitude = -1.0;
    private Location _userLocation=null;
    private LocationManager _locationManager;
    /**
     * _isFirstTime makes setGeoElements resize the id map only on its first call.
     */
    private Boolean _gpsEnabled, _networkEnabled, _isFirstTime = true;
    private MapFragment _mapFragment = null;
    private SupportMapFragment _supportMapFragment;
    private MapView _mapView;
    private ProgressDialog _progress;
    private GoogleMap _googleMapToReturn;
    private boolean _thereIsAMarkerClicked = false;

    /**
     * The selected marker and its GeoElement id; the id is kept separately so resetSelected can
     * find the marker again by element.
     */
    private Marker _lastPressedMarker;
    private String _lastPressedMarkerGeoId;

    private Timer _timer;
    private long _minTime = 0;
    private float _minDistance = 0;
    /**
     * Set once the camera has been centered on the user while automatic zoom is off, so later
     * fixes leave the camera alone.
     */
    private boolean _zoomed  = false;
    private boolean _autoZoomOnUser = false;
    /**
     * True only after onMapReady has run, and false again after getMapFragmentAsync or onDestroy.
     */
    private boolean _isReady = false;

    public static final int REQUEST_CODE_LOCATION = 2;

    /**
     * The marker set and id map exist from construction, so updateUI and selectMarker can run
     * before the map is ready.
     */
    GoogleMapManager(Context context, MarkerViewAdapter markerViewAdapter, IArMapListener mapListener) {
        _context = context;
        _arMapListener = mapListener;
        _markerViewAdapter = markerViewAdapter;
        _customMarkerList = new HashSet<Marker>();
        _geoElementIdByMarkerId = new HashMap<String,String>();
        getDisplayDimensions();
        _isReady = false;
    }

    public boolean isReady(){
        return _isReady;
    }

    private Context getContext() {
        return _context;
    }

    /**
     * Picks the adapter's selected or normal view for the element and turns it into a bitmap
     * through createBitmapFromView.
     */
    public Bitmap getBitmapFromCache(GeoElement geoElement, boolean theMarkerIsClicked){
        View view = theMarkerIsClicked?
                _markerViewAdapter.getSelectedView(geoElement) :
                _markerViewAdapter.getView(geoElement);
        return createBitmapFromView(_context, view);
    }

    public MapView createMap(){
        // Repeated calls return the same view without requesting the map again.
        if (_mapView != null) return _mapView;
        _mapView = new MapView(_context, getGoogleMapOptions());
        _mapView.getMapAsync(this);
        return _mapView;
    }

    MapFragment createMapFragment(){
        _mapFragment = MapFragment.newInstance(getGoogleMapOptions());
        return _mapFragment;
    }

    /**
     * createMapFragment must run first, since this uses the fragment it stored; readiness is
     * cleared until onMapReady fires.
     */
    MapFragment getMapFragmentAsync(){
        _isReady = false;
        _mapFragment.getMapAsync(this);
        return _mapFragment;
    }

    public SupportMapFragment createSupportMapFragment(){
        _supportMapFragment = SupportMapFragment.newInstance(getGoogleMapOptions());
        return _supportMapFragment;
    }

    /**
     * createSupportMapFragment must run first; unlike the MapFragment path, this leaves _isReady
     * unchanged.
     */
    public SupportMapFragment getSupportMapFragmentAsync(){
        _supportMapFragment.getMapAsync(this);
        return _supportMapFragment;
    }

    // Default map options: no compass, rotate and tilt gestures enabled, no zoom controls
    private GoogleMapOptions getGoogleMapOptions(){
        GoogleMapOptions options = new GoogleMapOptions();
        // useViewLifecycleInFragment ties the map's lifecycle to the fragment's view rather than
        // to the fragment.
        options.mapType(GoogleMap.MAP_TYPE_NORMAL)
                .compassEnabled(false)
                .rotateGesturesEnabled(true)
                .tiltGesturesEnabled(true)
                .zoomControlsEnabled(false)
                .useViewLifecycleInFragment(true);
        return options;
    }

    public GoogleMap getGoogleMap(){
        return _googleMapToReturn;
    }

    public void  setLocationUpdatesParameters(long updatesTime, float updatesDistance){
        _minTime = updatesTime;
        _minDistance = updatesDistance;
    }

    /**
     * Finds the element's marker id by a reverse scan of the id map, then the marker with that id.
     * An element without a marker yields a null id, nothing matches and selection is unchanged;
     * reselecting the current marker leaves the icons as they are.
     */
    void selectMarker(GeoElement geoElement){
        for (Marker m : _customMarkerList){
            if (m.getId().equals(getKeyFromValue(_geoElementIdByMarkerId,geoElement.getId()))){
                if (m != _lastPressedMarker){
                    _lastPressedMarker = updateMarkerSelectedState(m);
                    _lastPressedMarkerGeoId = geoElement.getId();
                }
                _thereIsAMarkerClicked = true;
                break;
            }
        }
    }

    /**
     * Reapplies the selected icon to whichever marker now belongs to the remembered element id. It
     * does nothing if no marker is selected, including after removeMarkers dropped the selected
     * one.
     */
    public void resetSelected(){
        if(_lastPressedMarker ==null) return;
        for (Marker m : _customMarkerList){
            if (!_geoElementIdByMarkerId.get(m.getId()).equals(_lastPressedMarkerGeoId)) continue;
            _lastPressedMarker = m;
            Bitmap bitmap = getBitmapFromCache(getGeoElementFromHashMap(m),true);
            _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
            _thereIsAMarkerClicked = true;
        }
    }

    /**
     * Clearing the stored geo id as well keeps resetSelected from reselecting this element later.
     */
    void deselectMarker(){
        if (_lastPressedMarker !=null){
            Bitmap bitmap = getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker),false);
            _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
            _lastPressedMarker = null;
            _lastPressedMarkerGeoId = "";
        }
        _thereIsAMarkerClicked = false;
    }

    /**
     * Gives the previous selection its normal icon and the new marker its selected icon; with m
     * null only the restore happens.
     */
    private Marker updateMarkerSelectedState(Marker m){
        if (_lastPressedMarker !=null){
            // Restore icon marker to deselected state
            Bitmap bitmap = getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker),false);
            _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        }

        // Update marker pressed
        _lastPressedMarker = m;

        if (_lastPressedMarker !=null){
            // Set to selected state the pressed marker
            Bitmap bitmap = getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker),true);
            _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        }

        return _lastPressedMarker;
    }

    private void createMarkers(Set<GeoElement> listGeoElement){
        // Create a marker for each GeoElement
        if (listGeoElement==null) return;

        // Markers are added only once the map exists; elements passed earlier get their markers
        // when onMapReady calls this again.
        for (GeoElement geoElement : listGeoElement){
            // Create a bitmap for every view markers
            Bitmap bitmap = getBitmapFromCache(geoElement,false);

            // Create the markers
            _markerLatLng = new LatLng(geoElement.getGeoLocation().getLatitude(),
                    geoElement.getGeoLocation().getLongitude());

            if (_googleMapToReturn!=null){
                _customMarker = _googleMapToReturn.addMarker(new MarkerOptions().position(_markerLatLng).title(geoElement.getName()));
                _customMarkerList.add(_customMarker);
                // Map the marker id to the GeoElement id
                _geoElementIdByMarkerId.put(_customMarker.getId(), geoElement.getId());
                _customMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
            }
        }
    }

    private void removeMarkers(Set<GeoElement> listGeoElement){
        // Remove a marker for each GeoElement
        if (listGeoElement==null) return;

        // An element with no marker gives a null marker id, so the remove and the search below
        // change nothing.
        for (GeoElement geoElement : listGeoElement){
            String geoId = geoElement.getId();
            String markerId = (String) getKeyFromValue(_geoElementIdByMarkerId,geoId);
            _geoElementIdByMarkerId.remove(markerId);
            for (Marker m : _customMarkerList){
                if (m.getId().equals(markerId)){
                    // A removed marker can no longer be the selected one.
                    if (m == _lastPressedMarker) _lastPressedMarker = null;
                    m.remove();
                    _customMarkerList.remove(m);
                    // Leaving the loop straight after removing from the set avoids iterating it
                    // further after the change.
                    break;
                }
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        _googleMapToReturn = googleMap;
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Tapping empty map clears the selection; the Class passed is that of this
                // anonymous listener.
                deselectMarker();
                _arMapListener.onAugmentedOrMapMarkerDeselected(getClass());
            }
        });

        // Search your position
        _progress = new ProgressDialog(_context);

        Window window = _progress.getWindow();

        // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the map, and with dimming
        // cleared and bottom gravity the map stays visible while searching.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.BOTTOM);
        _progress.setIndeterminate(true);
        _progress.setMessage(_context.getResources().getString(R.string.searching_for_position));
        _progress.show();

        _progress.onStart();

        _locationManager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
        _gpsEnabled = _locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        _networkEnabled = _locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // setMyLocationEnabled throws SecurityException without location permission; the dialog is
        // then replaced by an alert leading to location settings, and setup goes on.
        try{ _googleMapToReturn.setMyLocationEnabled(true);} catch (SecurityException s){
            _progress.dismiss();
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle(_context.getResources().getString(R.string.location_disabled));
            alert.setMessage(_context.getResources().getString(R.string.activate_location));
            alert.setPositiveButton(_context.getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    dialog.dismiss();
                }
            });

            alert.show();
        }

        // With both GPS and network providers off, a second alert leads to system settings; both
        // alerts can appear together.
        if(!_gpsEnabled && !_networkEnabled) {
            _progress.dismiss();
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle(_context.getResources().getString(R.string.provider_disabled));
            alert.setMessage(_context.getResources().getString(R.string.activate_provider));
            alert.setPositiveButton(_context.getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                    dialog.dismiss();
                }
            });
            alert.show();
        }

        // Returning true consumes the click, so the map's default marker behavior does not run;
        // selection icons are swapped here directly.
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (_lastPressedMarker != marker){
                    if (_lastPressedMarker !=null) {
                        // Restore to deselected state when another marker is selected
                        Bitmap bitmap = getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker),false);
                        _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    }

                    // Update marker pressed
                    _lastPressedMarker = marker;
                    _lastPressedMarkerGeoId = _geoElementIdByMarkerId.get(marker.getId());

                    if (_lastPressedMarker !=null) {
                        // Put marker to selected state
                        Bitmap bitmap = getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker),true);
                       _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    }
                }

                _thereIsAMarkerClicked = true;
                _arMapListener.onAugmentedOrMapClickListener(getGeoElementFromHashMap(marker),this.getClass());

                return true;
            }
        });

        // Set before the replay below so listeners reacting to it see the manager as ready.
        _isReady = true;

        // A location that arrived before the map was ready is applied now, centering the camera.
        if (_userLocation != null)
            onLocationChanged(_userLocation);

        // Only an empty id map triggers marker creation, so elements given earlier get markers
        // while existing mappings skip it.
        if (_geoElementIdByMarkerId != null && _geoElementIdByMarkerId.size()==0)
            createMarkers(_geoElements);

        _arMapListener.onMapReady(_googleMapToReturn);
    }

    /**
     * Linear scan returning the first key whose value equals the given one, or null; e.g. {m1→g7,
     * m2→g9} with g9 gives m2. A null stored value throws.
     */
    public static Object getKeyFromValue(Map hm, Object value) {
        for (Object o : hm.keySet()) {
            if (hm.get(o).equals(value)) {
                return o;
            }
        }
        return null;
    }

    private Location convertLatLngToLocation(LatLng latLng){
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    public void setAutomaticZoomOnUser(boolean setAutoZoom){
        _autoZoomOnUser = setAutoZoom;
    }

    public boolean isAutomaticZoomOnUser(){
        return _autoZoomOnUser;
    }

    /**
     * With automatic zoom every fix recenters at zoom 15. Otherwise only the first fix does, and
     * _zoomed is set only once the map exists, so fixes before onMapReady keep retrying.
     */
    public void onLocationChanged(Location location) {
        _userLatitude = location.getLatitude();
        _userLongitude = location.getLongitude();
        _userLocation = location;

        if (_autoZoomOnUser) {
            if(_progress != null)
                _progress.dismiss();
            // Recenter camera google maps on user location
            CameraPosition cameraPosition = new CameraPosition.Builder().target(
                    new LatLng(_userLatitude, _userLongitude)).zoom(15).build();
            if (_googleMapToReturn != null){
                _googleMapToReturn.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }else{
            if (!_zoomed) {
                if (_progress != null)
                    _progress.dismiss();
                // Recenter camera google maps on user location
                CameraPosition cameraPosition = new CameraPosition.Builder().target(
                        new LatLng(_userLatitude, _userLongitude)).zoom(15).build();
                if (_googleMapToReturn != null) {
                    _googleMapToReturn.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    _zoomed = true;
                }
            }
        }
    }

    /**
     * Provider changes only dismiss the search dialog; they neither recenter nor alert.
     */
    public void onProviderDisabled(String provider) {
        if(_progress != null)
            _progress.dismiss();
    }

    public void onProviderEnabled(String provider) {
        if(_progress != null)
            _progress.dismiss();
    }

    /**
     * The marker must have an id-map entry and the element set must be set. If no element matches,
     * a placeholder GeoElement with null fields comes back; if several do, the last wins.
     */
    public GeoElement getGeoElementFromHashMap(Marker marker){
        String geoElementId = _geoElementIdByMarkerId.get(marker.getId());
        GeoElement returnElement = new GeoElement(null,null,null);

        for(GeoElement e : _geoElements){
            if (geoElementId.equals(e.getId()))
                returnElement = e;
        }

        return returnElement;
    }

    /**
     * Only the first call replaces _geoElementIdByMarkerId, with a capacity sized from the set; this
     * drops any existing mappings, so it belongs before markers are created.
     */
    public void setGeoElements(Set<GeoElement> geoElements) {
        _geoElements = geoElements;
        if (_isFirstTime) {
            // Initialize the size of map in the first time that we call this method
            _geoElementIdByMarkerId = new HashMap<String,String>(_geoElements.size());
            _isFirstTime = false;
        }
    }

    /**
     * The diff uses GeoElement equality: with {A,B} shown and {B,C} given, A's marker is removed,
     * C gets one and B is untouched. A null set is ignored.
     */
    public void updateUI(Set<GeoElement> geoElements){
        if (geoElements!=null){
            if (_geoElements!=null){
                // Update the view removing markers
                Set<GeoElement> geoElementsToRemove = new HashSet<GeoElement>(_geoElements);
                geoElementsToRemove.removeAll(geoElements);
                removeMarkers(geoElementsToRemove);

                // Update the view adding markers
                Set<GeoElement> geoElementsToAdd = new HashSet<GeoElement>(geoElements);
                geoElementsToAdd.removeAll(_geoElements);
                createMarkers(geoElementsToAdd);
            } else
                createMarkers(geoElements);

            _geoElements = geoElements;
        }
    }

    private void getDisplayDimensions(){
        DisplayMetrics displayMetrics = _context.getResources().getDisplayMetrics();
        _height = displayMetrics.heightPixels;
        _width = displayMetrics.widthPixels;
   }

    /**
     * The context must be an Activity because of the cast. A view measuring to zero size yields
     * its drawing cache; otherwise the bitmap of its ImageView with id image, which must be a
     * BitmapDrawable, is scaled to the adapter's pixel size.
     */
    private Bitmap createBitmapFromView(Context context, View view){

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        //Provide the custom size for the map Marker
        view.measure(view.getWidth(), view.getHeight());

        //Assign all the dimension to the view
        view.layout(0, 0, view.getWidth(), view.getHeight());

        if (view.getMeasuredWidth() <= 0 || view.getMeasuredHeight() <= 0)
            return view.getDrawingCache();
        else{
            ImageView markerImage = (ImageView)view.findViewById(R.id.image);
            BitmapDrawable drawable = (BitmapDrawable) markerImage.getDrawable();
            return Bitmap.createScaledBitmap(drawable.getBitmap(), _markerViewAdapter.getWidth(), _markerViewAdapter.getHeight(), false);
        }
    }

    public void setVisibility(int visibility){
        // createMap must have run, since only that path sets _mapView.
        _mapView.setVisibility(visibility);
    }

    public void bringToFront(){
        if (_mapView != null) _mapView.bringToFront();
    }

    /**
     * _geoElements holds the set passed in by the caller, so clearing it empties that set too;
     * map.clear removes the markers from the map, and afterwards most methods here would fail on
     * the nulled fields.
     */
    public void onDestroy(){
        _isReady = false;

        if (_geoElements != null) {
            _geoElements.clear();
            _geoElements = null;
        }

        if (_customMarkerList != null) {
            _customMarkerList.clear();
            _customMarkerList = null;
        }

        if (_geoElementIdByMarkerId != null) {
            _geoElementIdByMarkerId.clear();
            _geoElementIdByMarkerId = null;
        }

        if (_googleMapToReturn != null) {
            _googleMapToReturn.clear();
            _googleMapToReturn = null;
        }

        if (_markerViewAdapter != null){
            _markerViewAdapter.destroy();
            _markerViewAdapter = null;
        }

        _arMapListener = null;
    }

    public void onPause() {
        if (_progress != null && _progress.isShowing())
            _progress.dismiss();
    }
}
