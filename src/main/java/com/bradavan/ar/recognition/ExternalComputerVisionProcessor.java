package com.bradavan.ar.recognition;

import java.nio.ByteBuffer;

/**
 * interface that allows the development of external processors for
 * the incoming frames from the camera device of the user.
 */
public interface ExternalComputerVisionProcessor {
    /**
     * Receives a camera frame buffer with its size, pixel format, mirroring flag and rotation.
     */
    void ProcessImage(ByteBuffer rgba,int width, int height, int format, boolean flipX, int rotation);
}
