package com.bradavan.ar.recognition.data;

/**
 * Receives the outcome of the native camera calibrator.
 */
public interface ICameraCalibratorCallback {
    void CameraCalibratorFailed(int errorCode);
    void CameraCalibratorSuccess(double fx, double fy, double cx, double cy, double k1, double k2, double p1, double p2, double k3, double k4, double k5);
}
