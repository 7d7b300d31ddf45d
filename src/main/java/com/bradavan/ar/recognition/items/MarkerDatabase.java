package com.bradavan.ar.recognition.items;

/**
 * The database a tracked marker belongs to, as the user sees it.
 */
public class MarkerDatabase {
    private String _code;
    private String _customData;

    public MarkerDatabase(String code, String customData) {
        _code = code;
        _customData = customData;
    }

    public String getCode() {
        return _code;
    }

    public String getCustomData() {
        return _customData;
    }
}
