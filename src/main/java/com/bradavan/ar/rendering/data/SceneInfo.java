/*
 * Holds a scene's metadata through getters and setters, and decides whether a cached copy must be
 * refreshed. The setters for the script content and the linked content table turn null into an
 * empty string, so those two getters never return null. isObsolete combines the cache flag with
 * the age of the download date.
 */
package com.bradavan.ar.rendering.data;

import java.util.Date;

public class SceneInfo {

    public enum SceneInfoLinkedContentType {
        GENERIC, ECARD, BUSINESSCARD
    }

    private String _sceneId;
    private String _sceneScriptContent = "";
    private int _engineVersion;
    private int _recognitionLinkedContentId;
    private String _recognitionLinkedContentTable = "";
    /**
     * Starts as GENERIC, but the setter does not replace null, so a caller can still set it to
     * null.
     */
    private SceneInfoLinkedContentType _recognitionLinkedContentType = SceneInfoLinkedContentType.GENERIC;
    private boolean _recognitionOnly;
    private boolean _cacheEnabled;
    /**
     * Stays null until setDownloadDate is called. isObsolete reads it whenever caching is enabled,
     * so it must be set before that call.
     */
    private Date _downloadDate;

    public SceneInfo() {
    }

    public String getSceneId() {
        return _sceneId;
    }

    public void setSceneId(String sceneId) {
        this._sceneId = sceneId;
    }

    public String getSceneScriptContent() {
        return _sceneScriptContent;
    }

    public void setSceneScriptContent(String sceneScriptContent) {
        this._sceneScriptContent = sceneScriptContent != null ? sceneScriptContent : "";
    }

    public int getRecognitionLinkedContentId() {
        return _recognitionLinkedContentId;
    }

    public void setRecognitionLinkedContentId(int recognitionLinkedContentId) {
        this._recognitionLinkedContentId = recognitionLinkedContentId;
    }

    public String getRecognitionLinkedContentTable() {
        return _recognitionLinkedContentTable;
    }

    public void setRecognitionLinkedContentTable(String recognitionLinkedContentTable) {
        this._recognitionLinkedContentTable = recognitionLinkedContentTable != null ? recognitionLinkedContentTable : "";
    }

    public SceneInfoLinkedContentType getRecognitionLinkedContentType() {
        return _recognitionLinkedContentType;
    }

    public void setRecognitionLinkedContentType(SceneInfoLinkedContentType recognitionLinkedContentType) {
        this._recognitionLinkedContentType = recognitionLinkedContentType;
    }

    public boolean isRecognitionOnly()  {
        return _recognitionOnly;
    }

    public void setRecognitionOnly(boolean recognitionOnly) {
        this._recognitionOnly = recognitionOnly;
    }

    public int getEngineVersion() {
        return _engineVersion;
    }

    public void setEngineVersion(int engineVersion) {
        this._engineVersion = engineVersion;
    }

    public boolean isCacheEnabled() {
        return _cacheEnabled;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this._cacheEnabled = cacheEnabled;
    }

    public Date getDownloadDate() {
        return _downloadDate;
    }

    public void setDownloadDate(Date date) {
        this._downloadDate = date;
    }

    public boolean isObsolete() {
        long now = (new Date()).getTime();
        // 86400000 ms is 24 hours. With caching off the result is always true and the date is not
        // read. With caching on, a scene downloaded 25 hours ago gives 90000000 > 86400000, so it
        // is obsolete, while one downloaded 23 hours ago gives 82800000, so it is not.
        return !isCacheEnabled() || now - getDownloadDate().getTime() > 86400000;
    }
}
