/*
 * Fixed settings for one recognition session. The storage decides which native mode
 * RecognitionManager selects, the scan mode decides whether its timeouts run, and the cloud info
 * goes to the data provider. The cloud info may be null, as forceMarkerSearch passes it.
 */
package com.bradavan.ar.recognition;

import com.bradavan.ar.recognition.data.CloudRecognitionInfo;

public class RecognitionOptions {

    public enum RecognitionStorage { LOCAL, GLOBAL, DATABASE, PUREDATABASE, DISCOVER, DEEPRECOGNITION, CALIBRATION }
    public enum RecognitionMode { TAP_TO_SCAN, CONTINUOUS_SCAN }

    private RecognitionStorage _storage;
    private RecognitionMode _mode;
    private CloudRecognitionInfo _cloudInfo;

    public RecognitionOptions(RecognitionStorage storage, RecognitionMode mode, CloudRecognitionInfo cloudInfo) {
        _storage = storage;
        _mode = mode;
        _cloudInfo = cloudInfo;
    }

    public RecognitionStorage getStorage() {
        return _storage;
    }

    public RecognitionMode getMode() {
        return _mode;
    }

    public CloudRecognitionInfo getCloudInfo() {
        return _cloudInfo;
    }
}
