package com.bradavan.ar.recognition.items;

/**
 * A marker as the engine tracks it: its database id, the engine's internal id, its size, and the
 * data the cloud gives for it. The user gets it through IRecognitionListener.markerFound.
 */
public class Marker {
    private String _id;
    private int _internalId;
    private String _customData;
    private MarkerDatabase _database;
    private float _width;
    private float _height;
    private boolean _tracking = false;
    private boolean _arLogoEnabled = false;
    /**
     * The code of the AR logo found on the marker; -1 means no logo.
     */
    private int _patternCode = -1;

    public Marker(String id, int internalId, String customData, MarkerDatabase database, float width, float height) {
        _id = id;
        _internalId = internalId;
        _customData = customData;
        _database = database;
        _width = width;
        _height = height;
    }

    public String getId() {
        return _id;
    }


    public boolean isTracking() {
        return _tracking;
    }

    public void setTracking(boolean tracking) {
        _tracking = tracking;
    }

    public int getPatternCode() {
        return _patternCode;
    }

    public void setPatternCode(int patternCode) {
        _patternCode = patternCode;
    }

    public float getWidth() {
        return _width;
    }

    public float getHeight() {
        return _height;
    }

    public String getCustomData() {
        return _customData;
    }

    public void setCustomData(String customData) {
        _customData = customData;
    }

    public MarkerDatabase getDatabase() {
        return _database;
    }

    public void setDatabase(MarkerDatabase database) {
        _database = database;
    }

    public boolean isArLogoEnabled() {
        return _arLogoEnabled;
    }

    public void setArLogoEnabled(boolean arLogoEnabled) {
        _arLogoEnabled = arLogoEnabled;
    }
}
