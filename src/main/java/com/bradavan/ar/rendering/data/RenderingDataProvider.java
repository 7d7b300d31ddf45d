package com.bradavan.ar.rendering.data;

import android.content.Context;
import android.util.Log;

import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.data.CloudRecognitionService;
import com.bradavan.ar.recognition.data.IDownloadCallback;
import com.bradavan.ar.recognition.data.RecognitionDataProvider;
import com.bradavan.ar.recognition.data.models.CloudResponse;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;
import com.bradavan.net.DownloadManager;
import com.bradavan.net.DownloadRequestInfo;
import com.bradavan.net.DownloadResponseInfo;
import com.bradavan.net.IDownloadManagerCallback;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Serves scene and media requests from the local store first and goes to the cloud only when a
 * connection exists and the cached copy is missing or obsolete. Results always go back through the
 * listener, never as return values.
 */
public class RenderingDataProvider extends RecognitionDataProvider {

    /**
     * Set when a SceneInfoRequest is constructed and cleared on every path that ends it. It is
     * only exposed as a flag; executeSceneInfoRequest does not check it before starting another
     * request.
     */
    boolean _getSceneInfoRequestRunning = false;
    /**
     * Guards executeGetMediaElement so only one media lookup or download runs at a time. Every
     * terminal path of GetMediaElement and DownloadMediaElement must reset it, or all later media
     * requests are silently dropped.
     */
    private boolean _executeGetMediaElementRequestRunning = false;

	/* Constructor */

    public RenderingDataProvider(Context context,
                                 CloudRecognitionInfo cloudInfo,
                                 IRenderingDataProviderListener listener,
                                 String deviceId) {
        super();
        _context = context;
        _dataProviderListener = listener;
        _cloudRecognitionService = new CloudRenderingService(cloudInfo, deviceId, context);
        _localRecognitionService = new LocalRenderingService(context);
        _cachedMarker = null;
    }


    public boolean isGetSceneInfoRequestRunning() {
        return _getSceneInfoRequestRunning;
    }

    /***
     * execute a getSceneInfoRequest, this will ask to the cloud recognition service all
     * marker scenes belonging to the marker with this id if no valid cached scenes exist,
     * otherwise the previous request's results will be restored and returned (locally)
     *
     * @param markerId           the id of the (recognized) marker we need info about the scene
     * @param patternCode        the patternCode
     * @param sceneId            the id of the scene
     */

    public void executeSceneInfoRequest(String markerId, int patternCode, String sceneId) {
        (new SceneInfoRequest(markerId, patternCode, sceneId)).execute();
    }

    /***
     * return the scene JSON of the given marker scene
     */
    public static JSONObject sceneJSONFromMarkerScenes(MarkerScene markerScene) {

        // Stays null when the scene is null, its JSON is null or empty, or parsing fails, so
        // callers must handle a null scene object.
        JSONObject serializedScene = null;
        if (markerScene != null) {
            String sceneJSON = markerScene.getSceneJSON();
            if (sceneJSON != null && !sceneJSON.isEmpty()) {
                try {
                    serializedScene = new JSONObject(sceneJSON);
                } catch (Exception e) {
                    Log.e("findMarkerCallback", "Imposslbile parsare il sceneJSON");
                }
            }
        }

        return serializedScene;
    }

    /**
     * A call made while another media request is running is ignored, with no callback and no
     * error, so the caller gets no answer for that id.
     */
    public void executeGetMediaElement(String mediaId, String markerSceneId, SceneInfo sceneInfo) {
        if (_executeGetMediaElementRequestRunning)
            return;
        _executeGetMediaElementRequestRunning = true;
        (new GetMediaElement(mediaId, markerSceneId, sceneInfo)).execute();
    }

	/* private classes */

    /***
     * this class implements the get media by client-id operation,
     * first it looks in local data for an existing media, if connection
     * is available and the local copy is missing or obsolete we ask the cloud for the media's info,
     * in order to decide if to get the entire media again or use the local cached copy
     */

    private class GetMediaElement implements IDownloadCallback {

        private String _mediaId;
        private SceneInfo _sceneInfo;
        private String _sceneMarkerId;
        private boolean downloadMediaFile = true;

        GetMediaElement(String mediaId, String sceneMarkerId, SceneInfo sceneInfo) {
            _mediaId = mediaId;
            _sceneMarkerId = sceneMarkerId;
            _sceneInfo = sceneInfo;
        }

        /**
         * Offline, this returns whatever local metadata exists, and may return null. Online, it
         * reuses the local element only when scene info is given and is not obsolete; otherwise it
         * asks the cloud, which answers in onResponse.
         */
        public void execute() {
            /* Check if path exists */
            String path = RecognitionManager.getAppDataPath(_context) + "media/";
            File appDir = new File(path);
            // The media directory must exist before a download writes its file under it.
            if (!appDir.exists())
                appDir.mkdirs();

            MediaElement mediaElement = ((LocalRenderingService) _localRecognitionService).getMediaElement(_mediaId);

            if (_dataProviderListener.isConnectionAvailable(_context)) {
                /* if a local media element is available and not obsolete use it,
                    otherwise ask the cloud for the media's info
                */
                if (mediaElement != null && _sceneInfo != null && !_sceneInfo.isObsolete()) {
                    /* local element is not obsolete */
                    ((IRenderingDataProviderListener) _dataProviderListener).getMediaElementCallback(mediaElement);
                    _executeGetMediaElementRequestRunning = false;
                    return;
                }
                ((CloudRenderingService) _cloudRecognitionService).getMediaElement(_mediaId, this);
            } else {
                /* No connection available, try to return local
                    cached media element info if existing, creating the meta-data if only the file exists */
                File file = new File(RecognitionManager.getAppDataPath(_context) + "media/" + _mediaId);
                if (file.exists()) {
                    if (mediaElement == null) {
                        // A file without metadata gets a placeholder element with empty hash and
                        // URL. An empty hash never matches a real cloud hash, so the next online
                        // lookup downloads the file again.
                        mediaElement = new MediaElement(_mediaId, "", "", new Date(), new Date());
                        ((LocalRenderingService) _localRecognitionService).saveMediaElement(mediaElement, false);
                    }
                }
                ((IRenderingDataProviderListener) _dataProviderListener).getMediaElementCallback(mediaElement);
                _executeGetMediaElementRequestRunning = false;
            }
        }


        @Override
        public void onResponse(CloudResponse response) {
            // The local copy is read again here because the cloud answer may arrive later than the
            // read in execute.
            MediaElement localMediaElement = ((LocalRenderingService) _localRecognitionService).getMediaElement(_mediaId);

            MediaElement mediaElement = null;

            // On a failed request the local element, possibly null, is returned unchanged and
            // nothing is downloaded.
            if (response.isSuccess()) {
                mediaElement = (MediaElement) response.getDataObject();
                // A successful answer with no data means the id is unknown to the cloud, so the
                // local metadata is removed and the callback receives null.
                if (mediaElement == null) {
                    /* no such id in cloud so should be deleted ?? */
                    if (localMediaElement != null)
                        ((LocalRenderingService) _localRecognitionService).deleteMediaElement(localMediaElement.getMediaId());
                    downloadMediaFile = false;
                } else {
                    if (localMediaElement != null) {
                        // The download is skipped only when the hashes match and the file is
                        // actually on disk; metadata alone is not enough.
                        if (localMediaElement.getFileHash().equals(mediaElement.getFileHash()) &&
                                localMediaElement.localFileExists(_context))
                            downloadMediaFile = false;
                    }
                    ((LocalRenderingService) _localRecognitionService).saveMediaElement(mediaElement, (localMediaElement != null));
                }

            } else {
                /* should try again or alert user?*/
                mediaElement = localMediaElement;
                downloadMediaFile = false;
            }

            // Metadata is saved before the download starts, so the listener is called from
            // DownloadMediaElement and not here.
            if (downloadMediaFile && mediaElement != null)
                new DownloadMediaElement(mediaElement).execute();
            else {
                ((IRenderingDataProviderListener) _dataProviderListener).getMediaElementCallback(mediaElement);
                _executeGetMediaElementRequestRunning = false;
            }
        }

    }

    /**
     * this class download the real media element file
     */

    private class DownloadMediaElement implements IDownloadManagerCallback {

        MediaElement _localMedia;

        public DownloadMediaElement(MediaElement mediaElement) {
            _localMedia = mediaElement;
        }

        public void execute() {
            URL url;
            try {
                url = new URL(_localMedia.getFileUrl());
            } catch (Exception e) {
                //cannot create url from string.. nothing to download then
                Log.w("downloadMediaFile", "url error: " + _localMedia.getFileUrl() + " error:" + e.getMessage());
                ((IRenderingDataProviderListener) _dataProviderListener).downloadMediaElementFileError(_localMedia, e.getMessage());
                // After a bad URL the element is cleared, so this object must not be executed
                // again.
                _localMedia = null;
                _executeGetMediaElementRequestRunning = false;
                return;
            }

            // The target is written through a temp file, so an interrupted download should not
            // leave a partial file at the final path.
            final DownloadRequestInfo downloadInfo = new DownloadRequestInfo(url, null, DownloadRequestInfo.DownloadFileMode.WriteTempFile, _localMedia.getLocalFilePath(_context));

            DownloadManager downloader = new DownloadManager(_context);
            // Only URLs with this query marker get the signed cloud request headers.
            if (url.toString().contains("gettype=download")) {
                downloadInfo.setHeaders(CloudRecognitionService.getRequestHeaders(url, "GET", ""));
            }
            try {
                /* start download task */
                downloader.download_volley_file(downloadInfo, this);
            } catch (Exception e) {
                //cannot download file;handleError
                Log.w("downloadMediaFile", "download error:" + e.getMessage());
                // A partial file is deleted so a later hash check cannot accept it as present.
                File mediaFile = new File(_localMedia.getLocalFilePath(_context));
                if (mediaFile.exists())
                    mediaFile.delete();

                ((IRenderingDataProviderListener) _dataProviderListener).downloadMediaElementFileError(_localMedia, e.getMessage());
                _executeGetMediaElementRequestRunning = false;
            }
        }

        @Override
        public void onProgress(int i) {

        }

        @Override
        public void onSuccess(DownloadResponseInfo downloadResponseInfo) {

            // The response can still report failure here. In that case the error callback runs and
            // then getMediaElementCallback runs as well, so listeners can see both for one
            // element.
            if (downloadResponseInfo != null && !downloadResponseInfo.isSuccess()) {
                /* should not happen if onSuccess called... */
                File mediaFile = new File(_localMedia.getLocalFilePath(_context));
                if (mediaFile.exists())
                    mediaFile.delete();

                ((IRenderingDataProviderListener) _dataProviderListener).downloadMediaElementFileError(_localMedia, downloadResponseInfo.getInnerException().getMessage());
            }
            else
                ((IRenderingDataProviderListener) _dataProviderListener).mediaElementFileReady(_localMedia, _localMedia.getLocalFilePath(_context));

            ((IRenderingDataProviderListener) _dataProviderListener).getMediaElementCallback(_localMedia);
            _executeGetMediaElementRequestRunning = false;
        }

        @Override
        public void onError(Exception e) {
            Log.w("downloadMediaFile", "download error:" + e.getMessage());
            File mediaFile = new File(_localMedia.getLocalFilePath(_context));
            if (mediaFile.exists())
                mediaFile.delete();

            ((IRenderingDataProviderListener) _dataProviderListener).downloadMediaElementFileError(_localMedia, e.getMessage());
            _executeGetMediaElementRequestRunning = false;
        }
    }


	/* private classes */

    /***
     * this class implements the get marker scenes by client-id operation,
     * first it looks in local data for cached scenes, but in case the connection
     * is available and the cached scenes are missing or obsolete it asks for new data
     */

    private class SceneInfoRequest implements IDownloadCallback {

        private String markerId;
        private int patternCode;
        private String sceneId;

        SceneInfoRequest(String markerId, int patternCode, String sceneId) {
            _getSceneInfoRequestRunning = true;
            this.markerId = markerId;
            this.sceneId = sceneId;
            this.patternCode = patternCode;
        }

        public void execute() {
            // Only the first scene in the list is ever used. Its obsolescence decides for the
            // whole list.
            List<MarkerScene> localScenesList = ((LocalRenderingService) _localRecognitionService).getMarkerScenes(markerId, patternCode, sceneId);

            if (_dataProviderListener.isConnectionAvailable(_context)) {
                /* connection is available , ask to cloud */
                if (localScenesList == null || localScenesList.size() == 0 || (localScenesList.size() > 0 && localScenesList.get(0).isObsolete())) {
                    /* there are no locals scenes of this marker or they are obsolete*/
                    try {
                        ((CloudRenderingService) _cloudRecognitionService).getMarkerScenes(markerId, patternCode, sceneId, this);
                    } catch (Exception e) {
                        Log.e("getSceneInfoRequest", "error: " + e.getMessage());
                        _getSceneInfoRequestRunning = false;
                    }
                    // This returns without clearing the flag; onResponse clears it once the cloud
                    // answers.
                    return;
                } else {
                    ((IRenderingDataProviderListener) _dataProviderListener).getSceneInfoCallback(markerId, patternCode, localScenesList.get(0),
                            sceneJSONFromMarkerScenes(localScenesList.get(0)));
                }
            } else {
                /* connection is NOT available, process local data before */
                if (localScenesList != null && localScenesList.size() > 0) {
                    ((IRenderingDataProviderListener) _dataProviderListener).getSceneInfoCallback(markerId, patternCode, localScenesList.get(0),
                            sceneJSONFromMarkerScenes(localScenesList.get(0)));
                }
            }
            _getSceneInfoRequestRunning = false;
        }

        @Override
        public void onResponse(CloudResponse response) {
            List<MarkerScene> cloudScenesList = null;
            if (response.isSuccess()) {
                cloudScenesList = (List<MarkerScene>) response.getDataObject();
                ((LocalRenderingService) _localRecognitionService).saveMarkerScenes(cloudScenesList, markerId);
            } else {
                //TODO: Handle error
                Log.e("SceneInfoRequest", "response error: " + response.getErrorMessage());
            }
            // With an empty or failed answer the callback is skipped, and only the running flag is
            // reset.
            if (cloudScenesList == null)
                cloudScenesList = new ArrayList<>();

            if (cloudScenesList != null && cloudScenesList.size() > 0) {
                ((IRenderingDataProviderListener) _dataProviderListener).getSceneInfoCallback(markerId, patternCode, cloudScenesList.get(0),
                        sceneJSONFromMarkerScenes(cloudScenesList.get(0)));
            }
            _getSceneInfoRequestRunning = false;
        }
    }
}
