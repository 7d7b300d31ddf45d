package com.bradavan.ar.rendering;

import com.bradavan.ar.recognition.IRecognitionListener;
import com.bradavan.ar.rendering.data.SceneInfo;

/**
 * Callback interface by which the user of the rendering manager gets scene and renderer events,
 * besides the recognition ones.
 */
public interface IRenderingListener extends IRecognitionListener {

    /**
     * The scene of a found marker (or of an AR logo on it) is loaded.
     */
    void sceneInfoLoaded(String markerId, SceneInfo sceneInfo);

    /**
     * The scene was made with a newer engine than this SDK knows: the app needs updating.
     */
    void sceneEngineToUpdate();

    /**
     * The renderer has set the scene up and draws it.
     */
    void sceneRenderReady();

    /**
     * The renderer uses more memory than it was given.
     */
    void tooMuchRAM(String message);

    /**
     * An event in the scene, such as a click on one of its objects.
     */
    void arEventHandler(String eventSource, RenderingManager.ArEventType eventType, String sceneElementId);

    /**
     * A text actor whose text the app fills in was created.
     */
    void DynamicTextActorCreated(String dynamicFolderID, String textActorId, int textActorHandle);
}
