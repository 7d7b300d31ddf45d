/*
 * Callback contract for rendering data that adds four notifications to the recognition listener: a
 * scene for a marker and pattern code with separate plugin JSON, a media element record, a media
 * file download error, and a media file's ready local path.
 */
package com.bradavan.ar.rendering.data;

import com.bradavan.ar.recognition.data.IRecognitionDataProviderListener;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;

import org.json.JSONObject;

public interface IRenderingDataProviderListener extends IRecognitionDataProviderListener {

    public void getSceneInfoCallback(String markerId, int patternCode, MarkerScene scene, JSONObject pluginData);

    public void getMediaElementCallback(MediaElement mediaElement);

    public void downloadMediaElementFileError(MediaElement mediaElement, String errorMsg);

    public void mediaElementFileReady(MediaElement mediaElement, String filePath);

}
