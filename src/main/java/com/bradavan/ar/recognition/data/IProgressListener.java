/*
 * Receives download events: errors with a code, progress with a byte count, and completion with a
 * duration and a path.
 */
package com.bradavan.ar.recognition.data;

/**
 * An interface for progress events handlers
 */
public interface IProgressListener {
    void onError(int errorCode, String msgError, String fileName);
    void onProgressUpdate(double percentage, int bytesDownloaded, String fileName);
    void onDownloadComplete(int duration, String path);
}
