/*
 * Holds the web API base URL and the database codes used by cloud recognition requests.
 * Constructors taking one name wrap it in a one-element array, and those without a URL keep the
 * built-in default.
 */
package com.bradavan.ar.recognition.data;

public class CloudRecognitionInfo {
    private String _webApiUrl = "https://ws-2-0.crs.example";
    private String[] _databaseNames;

    public CloudRecognitionInfo(String databaseName) {
        _databaseNames = new String[1];
        _databaseNames[0] = databaseName;
    }
    protected CloudRecognitionInfo(String webApiUrl, String databaseName) {
        _webApiUrl = webApiUrl;
        _databaseNames = new String[1];
        _databaseNames[0] = databaseName;
    }
    public CloudRecognitionInfo(String webApiUrl, String[] databaseNames) {
        _webApiUrl = webApiUrl;
        // The caller's array reference is stored as passed, so later changes to that array show
        // through getDatabaseNames.
        _databaseNames = databaseNames;
    }
    public CloudRecognitionInfo(String[] databaseNames) {
        _databaseNames = databaseNames;
    }

    public String getWebApiUrl() {
        return _webApiUrl;
    }
    public String[] getDatabaseNames() {
        return _databaseNames;
    }
}
