/*
 * Subscribes to Android location updates from both the network and GPS providers and keeps the
 * newest fix in a static field shared by every instance, so getUserCurrentLocation can read it
 * without an instance. Start registers this object as the listener, Stop unregisters it, and
 * SetParameters stores new thresholds and registers again. A context must be set before Start,
 * Stop or requestUserCurrentLocation can reach the location service. requestUserCurrentLocation
 * can also refresh the shared fix on demand from the last known location.
 */
package com.bradavan.ar.recognition;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * User location manager
 */
public class MyLocationManager implements LocationListener {

    private LocationManager _locationManager = null;
    private Context _context = null;
    /**
     * Minimum movement in meters before a new update is delivered.
     */
    private float _minDistance = 10;

    private static Location _userLocation = null;

    /**
     * Only Start sets this flag, and only when no SecurityException was thrown; nothing in this
     * class sets it back to false.
     */
    private static boolean _geolocationActivated = false;

    /**
     * Minimum time between updates in milliseconds: 60*1000 is 60000 ms, one minute.
     */
    private long _minIntervalTime = 60*1000;

    MyLocationManager(Context activityContext)
    {
        SetContext(activityContext);
    }

    public static boolean IsActivated() { return _geolocationActivated; }

    public void SetContext(Context activityContext)
    {
        _context = activityContext;
    }

    public boolean Start()
    {
        if (_context == null)
            return false;
        _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        if (_locationManager == null)
            return false;
        try {
            // Network is requested before GPS. If the GPS request throws SecurityException, the
            // network registration already made stays active while Start returns false.
            _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, _minIntervalTime, _minDistance, this);
            _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, _minIntervalTime, _minDistance, this);
        } catch (SecurityException e) {
            Log.e("BradavanGeo", "Privacy ERROR! Location access permission not granted!");
            return false;
        }
        _geolocationActivated = true;
        return true;
    }

    public boolean Stop()
    {
        if (_context == null)
            return false;
        _locationManager  = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        if (_locationManager == null)
            return false;
        try {
            _locationManager.removeUpdates(this);
        } catch (SecurityException e) {
            Log.e("BradavanGeo", "Privacy ERROR! Location access permission not granted!");
            return false;
        }
        return true;
    }

    void SetParameters(long minIntervalTime, float minDistance) {
        _minIntervalTime = minIntervalTime;
        _minDistance = minDistance;
        // Stop re-fetches the manager and removes this listener. Only when that succeeds are both
        // providers registered again with the new interval and distance, and Start below then
        // requests them once more and sets the activation flag.
        if (Stop() && _locationManager != null) {
            try {
                _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, _minIntervalTime, _minDistance, this);
                _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, _minIntervalTime, _minDistance, this);
            } catch (SecurityException e) {
                Log.e("BradavanGeo", "Privacy ERROR! Location access permission not granted!");
            }
        }
        Start();
    }

    @Override
    public void onLocationChanged(Location location) {
        _userLocation = location;
    }

    @Override
    public void onProviderDisabled(String provider) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    public Location requestUserCurrentLocation()
    {
        try
        {
            _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);

            if(_locationManager == null)
                return _userLocation;

            boolean isGPSEnabled = _locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = _locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // Network is preferred: when it is enabled, GPS is not consulted even if the network's
            // last known location is null, and that null then replaces the shared fix.
            if(isNetworkEnabled)
            {
                try {
                    _userLocation = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } catch (SecurityException e) {
                    Log.e("BradavanGeo", "Privacy ERROR! Location access permission not granted!");
                }
            }
            else if(isGPSEnabled)
            {
                try {
                    _userLocation = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } catch (SecurityException e) {
                    Log.e("BradavanGeo", "Privacy ERROR! Location access permission not granted!");
                }
            }
        }
        catch (Exception e)
        {
            // A null context makes getSystemService throw above; the exception is printed and the
            // previously cached location is returned.
            e.printStackTrace();
        }

        return _userLocation;
    }

    public static Location getUserCurrentLocation()
    {
        return _userLocation;
    }
}
