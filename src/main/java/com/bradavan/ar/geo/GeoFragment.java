/*
 * Extends the recognition fragment with geo display on a map and in augmented reality by handing
 * its settings to a GeoLocationManager. The listener, element list and marker adapters are kept in
 * fields, so values set early can reach a manager that onCreate makes later. onStart initialises
 * the manager with the activity and the inflated view, then pushes the stored elements. Resume,
 * pause and destroy are passed on to the manager, and destroy discards it. Native geolocation is
 * started once per process through a static flag.
 */
package com.bradavan.ar.geo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradavan.ar.recognition.RecognitionFragment;
import com.bradavan.geo.R;

import java.util.List;

/**
 * A recognition fragment changed in order to support geo visualization - both mapview and geo-ar view
 */
public class GeoFragment extends RecognitionFragment {
    /**
     * Exists only from onCreate until onDestroy; most forwarding methods skip their call while it
     * is null.
     */
    private GeoLocationManager _geoLocationManager = null;
    private IArGeoListener _geoListener = null;
    private List<GeoElement> _geoElements = null;
    private MarkerViewAdapter _customAugmentedMarkerViewAdapter = null;
    private MarkerViewAdapter _customMapMarkerViewAdapter = null;
    /**
     * Static, so it is shared by every instance: StartGeolocation runs only for the first fragment
     * created in the process, and onDestroy never resets it.
     */
    private static boolean NativeWrapperInitialized = false;

    public GeoFragment() {

    }

    public GeoFragment(IArGeoListener geoListener) {
        _geoListener = geoListener;
    }

    public GeoFragment(IArGeoListener geoListener, MarkerViewAdapter augmentedMarkerAdapter, MarkerViewAdapter mapMarkerAdapter) {
        _geoListener = geoListener;
        _customAugmentedMarkerViewAdapter = augmentedMarkerAdapter;
        _customMapMarkerViewAdapter = mapMarkerAdapter;
    }

    public GeoFragment(IArGeoListener geoListener, List<GeoElement> geoElements) {
        // Reuses the one-argument constructor to store the listener before keeping the elements.
        this(geoListener);
        _geoElements = geoElements;
    }

    //----------------MAIN GEOAR/GEOMAP METHODS ----------------------

    public void setGeoListener(IArGeoListener geoListener) {
        // Kept so onCreate can hand it to a manager created later; it is also forwarded at once if
        // a manager already exists.
        this._geoListener = geoListener;
        if (_geoLocationManager != null) {
            _geoLocationManager.setGeoListener(geoListener);
        }
    }

    public void setGeoElements(List<GeoElement> elements) {
        // Kept even when no manager exists yet, because onStart pushes the stored list after init.
        this._geoElements = elements;
        if (_geoLocationManager != null) {
            _geoLocationManager.setGeoElements(elements);
        }
    }

    public void setMarkerViewAdapters(MarkerViewAdapter augmentedMarkerAdapter, MarkerViewAdapter mapMarkerAdapter) {
        _customAugmentedMarkerViewAdapter = augmentedMarkerAdapter;
        _customMapMarkerViewAdapter = mapMarkerAdapter;
        if (_geoLocationManager != null) {
            _geoLocationManager.setMarkerViewAdapters(augmentedMarkerAdapter, mapMarkerAdapter);
        }
    }

    public void setLocationUpdateParameters(long minTimeMs, float minDistance){
        // These values are not stored, so a call made before onCreate or after onDestroy is lost.
        if (_geoLocationManager != null) {
            _geoLocationManager.setLocationUpdateParameters(minTimeMs, minDistance);
        }
    }

    public void setCameraTextureView(View textureView) {
        // The view is not stored either, so it only takes effect while a manager exists.
        if (_geoLocationManager != null) {
            _geoLocationManager.SetCameraTextureView(textureView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps an existing manager rather than replacing it if onCreate runs again on the same
        // instance.
        if (_geoLocationManager == null) {
            _geoLocationManager = new GeoLocationManager();
        }
        if (_geoListener != null) {
            _geoLocationManager.setGeoListener(_geoListener);
        }
        if (!NativeWrapperInitialized) {
            GeoNativeWrapper.StartGeolocation();
            NativeWrapperInitialized = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment registers itself as the touch listener, so touches on this layout go
        // through onTouch below.
        _fragmentView = inflater.inflate(R.layout.fragment_bradavan_geo, container, false);
        _fragmentView.setOnTouchListener(this);
        return _fragmentView;
    }


    @Override
    public void onStart() {
        super.onStart();
        if (_geoLocationManager != null) {
            // Custom adapters are used only as a pair; if just one was supplied, the default init
            // runs and that adapter is not passed on.
            if (_customAugmentedMarkerViewAdapter != null && _customMapMarkerViewAdapter != null) {
                _geoLocationManager.init(this.getActivity(), _customAugmentedMarkerViewAdapter, _customMapMarkerViewAdapter, (ViewGroup) _fragmentView);
            }
            else {
                _geoLocationManager.init(this.getActivity(), (ViewGroup)_fragmentView);
            }

            // Pushed after init so the manager is set up before it receives elements.
            if (_geoElements != null) {
                _geoLocationManager.setGeoElements(_geoElements);
            }
        }
    }

    public void refreshGeoElements() {
        if (_geoLocationManager != null) {
            _geoLocationManager.refreshGeoElements();
        }
    }

    public void deselectMarkers() {
        if (_geoLocationManager != null) {
            _geoLocationManager.deselectMarkers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_geoLocationManager != null) {
            _geoLocationManager.onResume();
        }
        if (_geoListener != null) {
            // Runs on every resume, after the manager has resumed.
            _geoListener.onGeoBringInterfaceOnTop();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (_geoLocationManager != null)
            _geoLocationManager.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_geoLocationManager != null) {
            _geoLocationManager.onDestroy();
            // Clearing the field turns later guarded calls into no-ops and makes the next onCreate
            // build a fresh manager.
            _geoLocationManager = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches go to the recognition manager if it exists; otherwise the event is consumed by
        // returning true.
        if (_recognitionManager != null) {
            return _recognitionManager.onTouch(v, event);

        }
        return true;
    }

    public void DisableGeoAR() {
        // Uses the manager without a check, so call this and the five methods below only between
        // onCreate and onDestroy.
        _geoLocationManager.DisableGeoAR();
    }

    public void EnableGeoAR() {
        _geoLocationManager.EnableGeoAR();
    }

    public boolean IsGeoAREnabled() {
        return _geoLocationManager.IsGeoAREnabled();
    }

    public void DisableGeoMap() {
        _geoLocationManager.DisableGeoMap();
    }

    public void EnableGeoMap() {
        _geoLocationManager.EnableGeoMap();
    }

    public boolean IsGeoMapEnabled() {
        return _geoLocationManager.IsGeoMapEnabled();
    }

    public void setAutoZoomOnUser(boolean value){
        if (_geoLocationManager != null) {
            _geoLocationManager.setAutoZoomOnUser(value);
        }
    }

    public boolean isAutoZoomOnUser() {
        // Gives false when no manager exists.
        return _geoLocationManager != null && _geoLocationManager.isAutoZoomOnUser();
    }
}
