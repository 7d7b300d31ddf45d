package com.bradavan.ar.rendering;

/**
 * Receives the renderer's state changes.
 */
public interface IRenderStateListener {
    /**
     * The camera image is rendered and can be drawn over.
     */
    void onCameraRenderReady();
}
