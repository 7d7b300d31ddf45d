/*
 * Receives the parsed CloudResponse at the end of each CloudRecognitionService request.
 */
package com.bradavan.ar.recognition.data;

import com.bradavan.ar.recognition.data.models.CloudResponse;

public interface IDownloadCallback {
    void onResponse(CloudResponse response);
}
