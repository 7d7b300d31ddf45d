/*
 * Fetches marker scenes and media element records from the web API and turns the JSON replies into
 * MarkerScene lists and MediaElement objects inside CloudResponse results. Each public request
 * builds a URL from the base API address held in _authInfo, hands it to callWsApi together with
 * one of the inner callback classes, and returns at once. The reply later reaches onSuccess or
 * onError of that callback, which calls the matching process method on this service and passes the
 * resulting CloudResponse to the caller's IDownloadCallback. Marker parsing is also extended here
 * so that markers read from JSON carry their scenes.
 */
package com.bradavan.ar.rendering.data;

import android.content.Context;
import android.util.Log;

import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.data.CloudRecognitionService;
import com.bradavan.ar.recognition.data.IDownloadCallback;
import com.bradavan.ar.recognition.data.models.CloudResponse;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;
import com.bradavan.commons.StringJoiner;
import com.bradavan.net.DownloadResponseInfo;
import com.bradavan.net.IDownloadManagerCallback;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudRenderingService extends CloudRecognitionService {

    public CloudRenderingService(CloudRecognitionInfo authInfo, String deviceId, Context context) {
        super(authInfo, deviceId, context);
    }

    /**
     * Starts an asynchronous scene request. An exception while building the URL or starting the
     * call is only logged, so in that case the callback gets no response from here. Example:
     * ("m1", -1, null, cb) on an English locale sends the query mfId=m1&pCode=0&user_language=eng,
     * because slot 1 stays null and is skipped by the join.
     */
    public void getMarkerScenes(String markerId, int patternCode, String sceneId, IDownloadCallback callback) {
        Log.e("CloudRenderingService", "getMarkerScenes(" + markerId +
                "," + patternCode + "," + sceneId + ")");
        // The service is sent 0 where the caller uses -1, and getMarkerScenesFromJSONArray maps a
        // returned 0 back to -1.
        if (patternCode == -1) {
            patternCode = 0;
        }
        // Slots are fixed as marker id, scene id, pattern code and language, so the query keeps
        // that order whichever are set. The pattern code is only set together with a marker id.
        String paramsArray[] = new String[4];
        // An empty or null id is left out of the query.
        if (markerId != null && !markerId.isEmpty()) {
            paramsArray[0] = "mfId=" + markerId;
            if (patternCode != -1) {
                paramsArray[2] = "pCode=" + Integer.toString(patternCode);
            }
        }
        if (sceneId != null && !sceneId.isEmpty()) {
            paramsArray[1] = "sceneId=" + sceneId;
        }
        // Java's three-letter ISO 639 code of the device locale, for example eng, is always added.
        paramsArray[3] = "user_language=" + Locale.getDefault().getISO3Language();
        try {
            URL url = new URL(_authInfo.getWebApiUrl() + "/ar/scenes/?" +
                    StringJoiner.join("&", paramsArray, StringJoiner.StringJoinOption.IgnoreNullValues));
            // markerId travels with the callback so that an empty scene array can still yield a
            // placeholder scene for that marker.
            callWsApi(_context, url, null, new GetMarkerScenesCallback(callback, markerId));
        } catch (Exception ex) {
            Log.e("CloudRenderingService", "getMarkerScenes exception:" + ex.getMessage());
        }
    }

    /**
     * Always returns a non-null CloudResponse. Any exception, including a failed cast of the data
     * object or a missing data array, becomes a failed response carrying the exception message. On
     * success the data object is replaced by the parsed List of MarkerScene.
     */
    protected CloudResponse processGetMarkerScenesResponse(DownloadResponseInfo responseInfo, String markerId) {
        CloudResponse response = null;
        try {
            response = processWsApiResponse(responseInfo);
            if (response.isSuccess()) {
                JSONObject jData = (JSONObject) response.getDataObject();
                response.setDataObject(getMarkerScenesFromJSONArray(jData.getJSONArray("data"),markerId));
            }
        } catch (Exception ex) {
            response = new CloudResponse(false,ex.getMessage(),null);
        }
        return response;
    }

    /**
     * Wraps the base marker in the rendering Marker type, so callers always get that subclass.
     * Scenes are attached only when markerScenes is present and not JSON null; otherwise the
     * marker is returned with no scene list set.
     */
    @Override
    public Marker getMarkerFromJSON(JSONObject markerJson) throws Exception {
        com.bradavan.ar.rendering.data.models.Marker marker = new com.bradavan.ar.rendering.data.models.Marker(super.getMarkerFromJSON(markerJson));
        if (!markerJson.has("markerScenes") || markerJson.isNull("markerScenes")) {
            return marker;
        }
        marker.setMarkerScenes(getMarkerScenesFromJSONArray(markerJson.getJSONArray("markerScenes"),marker.getMarkerId()));
        return marker;
    }

    /**
     * Each array entry must have patternCode, markerId, sceneId, sceneJSON, updateDate and
     * cacheEnabled, or org.json throws and the whole parse fails. The language field is optional
     * and defaults to en, and the download date is stamped with the current time. The result is
     * never empty, because an empty array yields one placeholder scene with pattern code -1, an
     * empty scene id and null JSON.
     */
    private static List<MarkerScene> getMarkerScenesFromJSONArray(JSONArray markerSceneJson, String markerId) throws Exception {
        List<MarkerScene> markerScenes = new ArrayList<>(1);
        if (markerSceneJson.length()>0) {
            for (int i = 0; i < markerSceneJson.length(); i++) {
                JSONObject curMarkerScene = markerSceneJson.getJSONObject(i);
                int patternCode = curMarkerScene.getInt("patternCode");
                // A patternCode of 0 from the service is kept as -1, mirroring the mapping in
                // getMarkerScenes.
                if (patternCode == 0) patternCode = -1;
                MarkerScene markerScene = new MarkerScene(curMarkerScene.getString("markerId"),
                    patternCode,
                    curMarkerScene.getString("sceneId"),
                    curMarkerScene.getString("sceneJSON"),
                    getDateFromWsDateString(curMarkerScene.getString("updateDate")),
                    new Date(),
                    curMarkerScene.getBoolean("cacheEnabled"),
                    (curMarkerScene.has("language") && !curMarkerScene.isNull("language")) ? curMarkerScene.getString("language") : "en");
                markerScenes.add(markerScene);
            }
        } else {
            //in case markerScenes is empty generate an empty placeholder scene for the marker
            markerScenes.add(new MarkerScene(markerId,-1,"",null,new Date(),new Date(),false,"en"));
        }
        return markerScenes;
    }

    /**
     * mediaElementId is appended to the path unchanged. Failures while building the URL or
     * starting the call are only logged, and no response is delivered.
     */
    public void getMediaElement(String mediaElementId, IDownloadCallback callback) {
        Log.e("CloudRenderingService", "getMediaElement(" + mediaElementId + ")");
        try {
            URL url = new URL(_authInfo.getWebApiUrl() + "/ar/media/" + mediaElementId);
            callWsApi(_context, url, null, new GetMediaElementCallback(callback));
        } catch (Exception ex) {
            Log.e("CloudRenderingService", "getMediaElement exception:" + ex.getMessage());
        }
    }

    /**
     * Like processGetMarkerScenesResponse, this always returns non-null. optString yields an empty
     * string for a missing id, fileUrl or fileHash instead of failing. Both the update and
     * download dates are set to now.
     */
    protected CloudResponse processGetMediaElementResponse(DownloadResponseInfo responseInfo) {
        CloudResponse response = null;
        try {
            response = processWsApiResponse(responseInfo);
            if (response.isSuccess()) {
                JSONObject jData = (JSONObject) response.getDataObject();
                JSONObject jMediaElement = jData.getJSONObject("data");
                response.setDataObject(new MediaElement(
                        jMediaElement.optString("id"),
                        jMediaElement.optString("fileUrl"),
                        jMediaElement.optString("fileHash"),
                        new Date(), new Date()));
            }
        } catch (Exception ex) {
            response = new CloudResponse(false,ex.getMessage(),null);
        }
        return response;
    }

    /**
     * A non-static inner class, so it can reach the outer service's
     * processGetMarkerScenesResponse. It adapts download-manager events to the caller's
     * IDownloadCallback.
     */
    protected class GetMarkerScenesCallback implements IDownloadManagerCallback {

        protected IDownloadCallback callback = null;
        protected String markerId = "";

        public GetMarkerScenesCallback(IDownloadCallback callback, String markerId) {
            this.callback = callback;
            this.markerId = markerId;
        }

        /**
         * Progress events are ignored; only the final result is forwarded.
         */
        @Override
        public void onProgress(int progress) {}

        @Override
        public void onSuccess(DownloadResponseInfo responseInfo) {
            // Without a caller callback the reply is not parsed at all, and only a log line is
            // written.
            if (callback != null) {
                CloudResponse response = processGetMarkerScenesResponse(responseInfo,markerId);
                callback.onResponse(response);
            } else {
                Log.e("GetMarkerScenesCallback", "callback is null!");
            }
        }

        @Override
        public void onError(Exception ex) {
            // Transport errors become a failed CloudResponse with the exception message and no
            // data.
            CloudResponse response = new CloudResponse(false,ex.getMessage(),null);
            callback.onResponse(response);
        }
    }

    /**
     * Same adapter as GetMarkerScenesCallback, for media element replies.
     */
    protected class GetMediaElementCallback implements IDownloadManagerCallback {

        protected IDownloadCallback callback = null;

        public GetMediaElementCallback(IDownloadCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onProgress(int progress) {}

        @Override
        public void onSuccess(DownloadResponseInfo responseInfo) {
            if (callback != null) {
                CloudResponse response = processGetMediaElementResponse(responseInfo);
                callback.onResponse(response);
            } else {
                Log.e("GetMediaElementCallback", "callback is null!");
            }
        }

        @Override
        public void onError(Exception ex) {
            CloudResponse response = new CloudResponse(false,ex.getMessage(),null);
            callback.onResponse(response);
        }
    }
}
