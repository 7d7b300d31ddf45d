package com.bradavan.net;

/**
 * Only notified by DownloadManager after a non-null callback has been called.
 */
public interface IDownloadManagerListener {
	/**
	 * Returns progress update in percentage (0-100)
	 */
	void onDownloadProgress(int percentage);
    void onDownloadCompleted(DownloadResponseInfo result);
}
