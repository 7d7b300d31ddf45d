package com.bradavan.net;

/**
 * onProgress is only called from DownloadTask.
 */
public interface IDownloadManagerCallback {
	/**
	 * Returns progress update in percentage (0-100)
	 */
	void onProgress(int percentage);
    void onSuccess(DownloadResponseInfo result);
    void onError(Exception error);
}
