package com.bradavan.ar.rendering.data.models;

import android.content.Context;

import com.bradavan.ar.recognition.RecognitionManager;

import java.io.File;
import java.util.Date;

/**
 * Implements the entity to describe and store all the information about each marker's media elements
 */
public class MediaElement {

    private String _mediaId;
    private String _fileUrl;
    private String _fileHash;
    private Date _downloadDate;
    private Date _updateDate;

    public String getFileUrl() {
        return _fileUrl;
    }
    public void setFileUrl(String fileUrl) {
        this._fileUrl = fileUrl;
    }
    public String getMediaId() {
        return _mediaId;
    }
    public void setMediaId(String mediaId) {
        this._mediaId = mediaId;
    }
    public String getFileHash() {
        return _fileHash;
    }
    public void setFileHash(String fileHash) {
        this._fileHash = fileHash;
    }
    public Date getDownloadDate() {
        return _downloadDate;
    }

    /**
     * Create a new media element
     * @param mediaId the unique ID of this media element
     * @param fileUrl the internet URL from where the media element file should be downloaded
     * @param fileHash hash of the media element file
     * @param updateDate last update date of this media element
     * @param downloadDate date this media element was downloaded
     */
    public MediaElement(String mediaId, String fileUrl, String fileHash, Date updateDate, Date downloadDate) {
        this._mediaId = mediaId;
        this._fileUrl = fileUrl;
        this._fileHash = fileHash;
        this._updateDate = updateDate;
        this._downloadDate = downloadDate;
    }
    public boolean localFileExists(Context context) {
        // Passing a null media id gives a path ending in "null", so the file is looked up under
        // that literal name.
        return new File(getLocalFilePath(context, getMediaId())).exists();
    }
    public static boolean localFileExists(Context context, String mediaId) {
        return new File(getLocalFilePath(context, mediaId)).exists();
    }

    /**
     * Creates only the last directory level with mkdir; if the app data directory itself is
     * missing, the call does nothing, and its result is not checked.
     */
    public static void checkMediaFileDirectory(Context context) {
        // No slash is added here, so this relies on getAppDataPath ending with a separator, the
        // same as the "media/" prefix used by both getLocalFilePath methods.
        File dir = new File(RecognitionManager.getAppDataPath(context)+"media");
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    public String getLocalFilePath(Context context) {
        String localFile = RecognitionManager.getAppDataPath(context) + "media/";
        // Returns null for a missing media id, unlike the static overload, which appends the id
        // unchecked.
        if (getMediaId() != null) {
            localFile += getMediaId();
        } else return null;
        return localFile;
    }
    /**
     * With mediaId "abc" and an app data path "/data/app/", this gives "/data/app/media/abc".
     */
    public static String getLocalFilePath(Context context, String mediaId) {
        String localFile = RecognitionManager.getAppDataPath(context) + "media/";
        localFile += mediaId;
        return localFile;
    }

    public Date getUpdateDate() {
        return _updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this._updateDate = updateDate;
    }

}
