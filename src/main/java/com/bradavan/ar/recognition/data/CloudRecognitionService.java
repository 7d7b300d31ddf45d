/*
 * Builds signed requests to the recognition web API and turns its JSON replies into model objects,
 * which are handed back through IDownloadCallback. Most request methods fill a map of form fields:
 * always the device id and context type, plus the user's coordinates for marker lookups and sync
 * when location is active. They then build a URL from the configured base and pass both to
 * callWsApi along with an inner callback. callWsApi picks POST or GET, signs the request with
 * getRequestHeaders and sends it through DownloadManager. When the download ends, the inner
 * callback runs the matching process method. That method checks the result envelope with
 * processWsApiResponse, then replaces the raw JSON with parsed markers, ids or models, and turns
 * any exception into a failed CloudResponse.
 */
package com.bradavan.ar.recognition.data;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.MyLocationManager;
import com.bradavan.ar.recognition.data.models.CloudResponse;
import com.bradavan.ar.recognition.data.models.DeepModel;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerDatabase;
import com.bradavan.ar.recognition.data.models.MarkerSyncRequestData;
import com.bradavan.ar.recognition.data.models.MarkerSyncResponse;
import com.bradavan.ar.recognition.data.models.MarkerUpdateInfo;
import com.bradavan.commons.StringJoiner;
import com.bradavan.net.DownloadManager;
import com.bradavan.net.DownloadRequestInfo;
import com.bradavan.net.DownloadResponseInfo;
import com.bradavan.net.IDownloadManagerCallback;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudRecognitionService {

    /**
     * Read each time a request is built, so a value set later through SetCloudRecognitionInfo
     * affects only requests made after it.
     */
    protected CloudRecognitionInfo _authInfo;
    /**
     * Sent as the deviceId field on every request that carries form fields.
     */
    protected String _deviceId;
    /**
     * Passed to the DownloadManager that callWsApi creates for each request.
     */
    protected Context _context = null;

    public CloudRecognitionService(CloudRecognitionInfo cloudRecoInfo, String deviceId, Context context) {
        _authInfo = cloudRecoInfo;
        _deviceId = deviceId;
        _context = context;
    }

    public void SetCloudRecognitionInfo(CloudRecognitionInfo value) {
        _authInfo = value;
    }

    /**
     * Posts the descriptor to the findsimilar endpoint, and the reply reaches callback as a String
     * array of marker ids. If building the URL or starting the request throws, the error is only
     * logged and callback is never called.
     */
    public void findSimilarMarker(String markerDescriptor, IDownloadCallback callback) {


        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("descriptor", markerDescriptor);
        // All configured database codes go into a single comma-joined dbCode field, so one request
        // searches every database.
        postParams.put("dbCode", StringJoiner.join( ",", _authInfo.getDatabaseNames()));
        postParams.put("contextType", ANDROID_CONTEXT_REQUEST);
        postParams.put("deviceId", _deviceId);

        // Coordinates are added only when location is active and a fix exists; otherwise the
        // request carries no position fields.
        if(MyLocationManager.IsActivated() && MyLocationManager.getUserCurrentLocation()!=null)
        {
            Location gps=MyLocationManager.getUserCurrentLocation();
            postParams.put("user_latitude",Double.toString(gps.getLatitude()));
            postParams.put("user_longitude",Double.toString(gps.getLongitude()));
        }
        try {
            URL url = new URL(_authInfo.getWebApiUrl() + "/ar/reco/markers/?findsimilar");
            // The reply arrives in FindSimilarMarkerCallback, which parses it and passes the
            // result to callback.
            callWsApi(_context, url, postParams, new FindSimilarMarkerCallback(callback));
        }
        catch(Exception e) {
            Log.e("CloudRecognitionService", "findSimilarMarker exception:" + e.getMessage());
        }

    }
    /**
     * On success, the root JSON is replaced by the strings of its data array, e.g. data
     * ["12","40"] gives {"12","40"}. A missing or non-array data member becomes a failed response
     * carrying the JSON error message.
     */
    protected CloudResponse processSimilarMarkerResponse(DownloadResponseInfo response) {
        CloudResponse ret;
        try {
            ret = processWsApiResponse(response);
            if(ret.isSuccess()) {
                JSONObject json = (JSONObject) ret.getDataObject();
                JSONArray data = json.getJSONArray("data");
                String[] markerIds = new String[data.length()];
                for (int i = 0; i < data.length(); i++)
                    markerIds[i] = data.getString(i);
                ret.setDataObject(markerIds);
            }
        }
        catch(Exception e) {
            // A null response also ends here: processWsApiResponse returns null, so the isSuccess
            // call throws and the result is a failure.
            ret = new CloudResponse(false, e.getMessage(), null);
        }

        return ret;
    }
    /**
     * Sends the same fields as findSimilarMarker, but to the find endpoint; the reply becomes a
     * single Marker.
     */
    public void findMarker(String markerDescriptor, IDownloadCallback callback) {

        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("descriptor", markerDescriptor);
        postParams.put("dbCode", StringJoiner.join( ",", _authInfo.getDatabaseNames()));
        postParams.put("contextType", ANDROID_CONTEXT_REQUEST);
        postParams.put("deviceId", _deviceId);
        if(MyLocationManager.IsActivated() && MyLocationManager.getUserCurrentLocation()!=null)
        {
            Location gps=MyLocationManager.getUserCurrentLocation();
            postParams.put("user_latitude",Double.toString(gps.getLatitude()));
            postParams.put("user_longitude",Double.toString(gps.getLongitude()));
        }
        try {
            URL url = new URL(_authInfo.getWebApiUrl() + "/ar/reco/markers/?find");
            callWsApi(_context, url, postParams, new FindMarkerCallback(callback));
        }
        catch(Exception e) {
            Log.e("CloudRecognitionService", "findMarker exception:" + e.getMessage());
        }

    }
    protected CloudResponse processFindMarkerResponse(DownloadResponseInfo response) {
        CloudResponse ret;
        try {
            ret = processWsApiResponse(response);
            if(ret.isSuccess()) {
                JSONObject json = (JSONObject) ret.getDataObject();

                // When data is JSON null, this method returns null itself rather than a
                // CloudResponse, so the callback receives null.
                if(json.isNull("data"))
                    return null;


                // getMarkerFromJSON throws when a required key is absent, and that becomes a
                // failed response.
                ret.setDataObject(getMarkerFromJSON(json.getJSONObject("data")));



            }
        }
        catch(Exception e) {
            ret = new CloudResponse(false, e.getMessage(), null);
        }

        return ret;
    }

    /**
     * The flag only switches the query from deviceInfo to deviceCompleteInfo. The id goes into the
     * path, e.g. id 42 with the flag set gives /ar/reco/markers/42/?deviceCompleteInfo.
     */
    public void getMarker(String markerId, boolean includeDeviceCompleteInfo, IDownloadCallback callback) {
        String queryString = "deviceInfo";
        if(includeDeviceCompleteInfo)
            queryString = "deviceCompleteInfo";

        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("contextType", ANDROID_CONTEXT_REQUEST);
        postParams.put("deviceId", _deviceId);

        if(MyLocationManager.IsActivated() && MyLocationManager.getUserCurrentLocation()!=null)
        {
            Location gps=MyLocationManager.getUserCurrentLocation();
            postParams.put("user_latitude",Double.toString(gps.getLatitude()));
            postParams.put("user_longitude",Double.toString(gps.getLongitude()));
        }

        try {
            URL url = new URL(_authInfo.getWebApiUrl() + "/ar/reco/markers/" + markerId + "/?" + queryString);
            callWsApi(_context, url, postParams, new GetMarkerCallback(callback));
        }
        catch(Exception e) {
            Log.e("CloudRecognitionService", "getMarker exception:" + e.getMessage());
        }

    }
    /**
     * Unlike the find reply, a JSON null data member here makes getJSONObject throw, so it yields
     * a failed response instead of null.
     */
    protected CloudResponse processGetMarkerResponse(DownloadResponseInfo response) {
        CloudResponse ret;
        try {
            ret = processWsApiResponse(response);
            if(ret.isSuccess()) {
                JSONObject json = (JSONObject) ret.getDataObject();
                JSONObject data = json.getJSONObject("data");
                ret.setDataObject(getMarkerFromJSON(data));
            }
        }
        catch(Exception e) {
            ret = new CloudResponse(false, e.getMessage(), null);
        }

        return ret;
    }

    /**
     * All four keys are required, and both dates passed to MarkerDatabase are the parse time, not
     * values from the JSON.
     */
    private static MarkerDatabase getMarkerDatabaseFromJSON(JSONObject json) throws Exception {
        return new MarkerDatabase(json.getString("id"), json.getString("code"), json.getString("customData"), json.getBoolean("cloud") , new Date(), new Date());
    }

    /**
     * Required keys throw when absent. arLogoEnabled and isGeolocalized default to false, and the
     * database is left unset when missing. The download date is the parse time, and a literal
     * "null" date string gives a null date.
     */
    public Marker getMarkerFromJSON(JSONObject data) throws Exception {
        Marker marker = new Marker();

        JSONObject json;

        marker.setMarkerId(data.getString("markerId"));
        marker.setMarkerDescriptor(data.getString("markerDescriptor"));
        marker.setCustomData(data.getString("markerCustomData"));
        marker.setUpdateDate(getDateFromWsDateString(data.getString("markerUpdateDate")));
        marker.setDownloadDate(new Date());
        marker.setCacheEnabled(data.getBoolean("cacheEnabled"));
        if(data.has("arLogoEnabled")) marker.setArLogoEnabled(data.getBoolean("arLogoEnabled")); else marker.setArLogoEnabled(false);
        marker.setPublishedFrom(getDateFromWsDateString(data.getString("publishedFrom")));
        marker.setPublishedTo(getDateFromWsDateString(data.getString("publishedTo")));

        // Checking both has and isNull lets an explicit JSON null skip the database instead of
        // throwing in getJSONObject.
        if(data.has("markerDatabase") && !data.isNull("markerDatabase")) {
            json=data.getJSONObject("markerDatabase");
            marker.setDatabase(getMarkerDatabaseFromJSON(json));
        }
        if( data.has("isGeolocalized") && !data.isNull("isGeolocalized") )
        {
            marker.setIsGeolocalized( data.getBoolean("isGeolocalized") );
        }else{
            marker.setIsGeolocalized(false);
        }

        return marker;
    }

    /**
     * Sends the locally known marker ids with their update and last-access dates, plus
     * maxCapacity. The reply is parsed into lists of ids to delete, update and download.
     */
    public void getMarkersToSync(HashMap<String,MarkerSyncRequestData> metadatas, int maxCapacity, IDownloadCallback callback) {
        HashMap<String, String> postParams = new HashMap<String, String>();
        if(metadatas != null && metadatas.size() > 0) {

            // Arrays.toString gives "[a, b]"; dropping the first and last characters leaves "a,
            // b", so the ids are separated by a comma and a space.
            String ids = Arrays.toString(metadatas.keySet().toArray(new String[metadatas.size()]));
            ids=ids.substring(1,ids.length()-1);

            // This formatter uses the device's default time zone and locale, unlike the GMT format
            // used for the Date header.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            ArrayList<String> updateDates = new ArrayList<String>(metadatas.size());
            ArrayList<String> lastAccessDates = new ArrayList<String>(metadatas.size());
            // The dates are in the order of entrySet and the ids in the order of keySet. On the
            // same HashMap these match, so the positions line up; a missing date is sent as the
            // oldest one, so no position is skipped.
            for (Map.Entry<String, MarkerSyncRequestData> entry : metadatas.entrySet()) {
                try {
                    updateDates.add(formatter.format(entry.getValue().getUpdateDate() == null ? new Date(0) : entry.getValue().getUpdateDate()));
                    lastAccessDates.add(formatter.format(entry.getValue().getLastAccessDate() == null ? new Date(0) : entry.getValue().getLastAccessDate()));
                } catch (Exception e){e.printStackTrace();}
            }

            // The date lists are joined the same way as the ids; the dd/MM/yyyy HH:mm:ss pattern
            // has no comma, so the separator stays unambiguous.
            String updateDatesString = Arrays.toString(updateDates.toArray());
            updateDatesString=updateDatesString.substring(1,updateDatesString.length()-1);

            String lastAccessDatesString = Arrays.toString(lastAccessDates.toArray());
            lastAccessDatesString=lastAccessDatesString.substring(1,lastAccessDatesString.length()-1);

            postParams.put("ids", ids);
            postParams.put("updateDates", updateDatesString);
            postParams.put("lastAccessDates", lastAccessDatesString);
        }

        // These fields are sent even when the map is null or empty; in that case the request has
        // no ids or date fields at all.
        postParams.put("maxCapacity",String.valueOf(maxCapacity));
        postParams.put("contextType", ANDROID_CONTEXT_REQUEST);
        postParams.put("deviceId", _deviceId);

        if(MyLocationManager.IsActivated() && MyLocationManager.getUserCurrentLocation()!=null)
        {
            Location gps=MyLocationManager.getUserCurrentLocation();
            postParams.put("user_latitude",Double.toString(gps.getLatitude()));
            postParams.put("user_longitude",Double.toString(gps.getLongitude()));
        }

        try {
            URL url = new URL(_authInfo.getWebApiUrl() + "/ar/reco/markers/?sync");
            callWsApi(_context, url, postParams, new GetMarkerToSyncCallback(callback));
        }
        catch(Exception e) {
            StringWriter ret = new StringWriter();
            e.printStackTrace(new PrintWriter(ret));
            Log.e("CloudRecognitionService", "getMarker exception:" + e.getMessage());
        }
    }

    /**
     * All three arrays must be present in data, or getJSONArray throws and the result is a
     * failure. An empty array is passed to MarkerSyncResponse as null, not as a zero-length array.
     */
    public CloudResponse processGetMarkerToSyncResponse(DownloadResponseInfo response) {
        CloudResponse ret;
        try {
            ret = processWsApiResponse(response);
            if(ret.isSuccess()){
                JSONObject json = (JSONObject) ret.getDataObject();
                JSONObject data = json.getJSONObject("data");
                JSONArray to_delete = data.getJSONArray("toDelete");
                JSONArray to_download = data.getJSONArray("toDownload");
                JSONArray to_update = data.getJSONArray("toUpdate");

                int i;

                String[] array;

                String[] toDelete = null;

                if(to_delete!=null && to_delete.length()>0) {
                    array = new String[to_delete.length()];
                    for (i = 0; i < array.length; i++)
                        array[i] = to_delete.optString(i);
                    toDelete = array;
                }

                String[] toDownload = null;

                if(to_download!=null && to_download.length()>0) {
                    array = new String[to_download.length()];
                    for (i = 0; i < array.length; i++)
                        array[i] = to_download.optString(i);
                    toDownload = array;
                }

                String[] toUpdate = null;

                if(to_update!=null && to_update.length()>0) {
                    array = new String[to_update.length()];
                    for (i = 0; i < array.length; i++)
                        array[i] = to_update.optString(i);
                    toUpdate = array;
                }

                MarkerSyncResponse res = new MarkerSyncResponse(toDelete, toUpdate, toDownload);

                ret.setDataObject(res);
            }
        }
        catch(Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            // The failure message is the exception message followed directly by the full stack
            // trace text.
            ret = new CloudResponse(false, e.getMessage() + errors.toString(), null);
        }
        return ret;
    }

    /**
     * Uses POST when the map has entries and GET when it is null or empty. The method and the
     * parameter string are signed into the headers, and the reply body is requested as text.
     */
    protected static void callWsApi(Context context, URL url, HashMap<String, String> postParams, IDownloadManagerCallback callback)
            throws Exception {
        String method = "GET";
        if (postParams != null && postParams.size() > 0) {
            method = "POST";
        }
        DownloadManager downloader = new DownloadManager(context);
        DownloadRequestInfo request = new DownloadRequestInfo(url, postParams, DownloadRequestInfo.DownloadFileMode.GetTextFileContent);
        String postAsString = request.postParametersToString();
        // Replacing null with an empty string means the signature is computed over "" rather than
        // null.
        if (postAsString == null)
            postAsString = "";
        HashMap<String, String> headers = getRequestHeaders(url, method, postAsString);
        request.setHeaders(headers);
        downloader.download_volley(request, callback);
    }

    /**
     * Success requires result.success true and result.code 200; e.g. success true with code 404
     * and message "x" gives a failure with "x". On success the whole root object, not its data
     * member, becomes the data object, so each process method reads "data" itself. A failed
     * download reports its inner exception's message.
     */
    public static CloudResponse processWsApiResponse(DownloadResponseInfo response)
            throws Exception {
        if (response == null)
            return null;

        if (response.isSuccess()) {
            JSONObject root = new JSONObject(response.getDownloadFileTextContent());
            JSONObject result = root.getJSONObject("result");
            if (result.getBoolean("success"))
                if (result.getInt("code") != 200)
                    return new CloudResponse(false, result.getString("message"), null);
                else
                    return new CloudResponse(true, null, root);
            else {
                // getInt throws when code is missing or not numeric, so such a reply goes to the
                // caller's exception handling instead of returning this failure.
                result.getInt("code");
                return new CloudResponse(false, result.getString("message"), null);
            }
        } else {
            return new CloudResponse(false, response.getInnerException().getMessage(), null);
        }
    }

    /**
     * Static and synchronized, so concurrent callers build headers one at a time. The signature
     * covers the method, the URL-decoded parameters, the date string and url.getFile(), which is
     * the path plus its query.
     */
    public synchronized static HashMap<String, String> getRequestHeaders(URL url, String method, String postParamsAsString)
    {
        HashMap<String, String> headers = new HashMap<String, String>();
        Locale loc = Locale.US;
        SimpleDateFormat sdf = new SimpleDateFormat(RFC1123_PATTERN, loc);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date now = new Date();
        String nowString = sdf.format(now.getTime());
        // If the zone prints with an offset, e.g. "10:00:00 GMT+00:00", everything from the plus
        // sign is dropped, leaving "10:00:00 GMT".
        int tzSignPos = nowString.indexOf("+");
        if (tzSignPos > 0)
            nowString = nowString.substring(0, tzSignPos);
        // the signature covers the same date string that is sent in the Date header
        try {
            // If signing throws, the exception is swallowed and the headers go out without
            // Authorization.
            String signature = ARNativeWrapper.CreateServerSignature(method,
                    URLDecoder.decode(postParamsAsString, "UTF-8"), nowString, url.getFile());
            headers.put("Authorization", signature);
        }
        catch (Exception e) {
        }
        headers.put("Date", nowString);
        headers.put("User-Agent", "PkRs 1.0");
        return headers;
    }

    /**
     * The literal "null" maps to a null Date. Other values are parsed as yyyy-MM-dd'T'HH:mm:ss in
     * the default time zone, and parse ignores any text after the seconds.
     */
    protected static Date getDateFromWsDateString(String dateString) throws Exception {
        if (dateString.equals("null"))
            return null;
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return parser.parse(dateString);
    }

    /**
     * Adapts DownloadManager's callback to IDownloadCallback. A successful download is parsed by
     * processSimilarMarkerResponse, progress is ignored, and a transport error becomes a failed
     * CloudResponse with the error's message.
     */
    protected class FindSimilarMarkerCallback implements IDownloadManagerCallback {
        protected IDownloadCallback callback = null;
        public FindSimilarMarkerCallback(IDownloadCallback callback){ this.callback = callback; }

        @Override
        public void onSuccess(DownloadResponseInfo response) {
            // With a null callback, the reply is not parsed and only an error is logged.
            if(callback != null) {
                CloudResponse ret = processSimilarMarkerResponse(response);
                callback.onResponse(ret);
            }
            else
                Log.e("CloudRecognitionService", "callback is null!");
        }

        @Override
        public void onProgress(int progress){}

        @Override
        public void onError(Exception error) {
            CloudResponse ret = new CloudResponse(false, error.getMessage(), null);
            callback.onResponse(ret);
        }
    }

    /**
     * Same pattern as FindSimilarMarkerCallback, but parses with processFindMarkerResponse, which
     * can yield null.
     */
    protected class FindMarkerCallback implements IDownloadManagerCallback {
        protected IDownloadCallback callback = null;
        public FindMarkerCallback(IDownloadCallback callback){ this.callback = callback; }

        @Override
        public void onSuccess(DownloadResponseInfo response) {
            if(callback != null) {
                CloudResponse ret = processFindMarkerResponse(response);
                callback.onResponse(ret);
            }
            else
                Log.e("FindMarkerCallback", "callback is null!");
        }

        @Override
        public void onProgress(int progress){}

        @Override
        public void onError(Exception error) {
            CloudResponse ret = new CloudResponse(false, error.getMessage(), null);
            callback.onResponse(ret);
        }
    }

    /**
     * Same pattern as FindSimilarMarkerCallback, but parses with processGetMarkerResponse.
     */
    protected class GetMarkerCallback implements IDownloadManagerCallback {
        protected IDownloadCallback callback = null;
        public GetMarkerCallback(IDownloadCallback callback){ this.callback = callback; }

        @Override
        public void onSuccess(DownloadResponseInfo response) {
            if(callback != null) {
                CloudResponse ret = processGetMarkerResponse(response);
                callback.onResponse(ret);
            }
            else
                Log.e("GetMarkerCallback", "callback is null!");
        }

        @Override
        public void onProgress(int progress){}

        @Override
        public void onError(Exception error) {
            CloudResponse ret = new CloudResponse(false, error.getMessage(), null);
            callback.onResponse(ret);
        }
    }

    /**
     * Same pattern as FindSimilarMarkerCallback, but parses with processGetMarkerToSyncResponse.
     */
    protected class GetMarkerToSyncCallback implements IDownloadManagerCallback {
        protected IDownloadCallback callback = null;
        public GetMarkerToSyncCallback(IDownloadCallback callback){ this.callback = callback;}

        @Override
        public void onSuccess(DownloadResponseInfo response){
            if(callback != null){
                CloudResponse ret = processGetMarkerToSyncResponse(response);
                callback.onResponse(ret);
            }
            else
                Log.e("GetMarkerToSyncCallback", "callback is null!");
        }

        @Override
        public void onProgress(int progress){}

        @Override
        public void onError(Exception error){
            CloudResponse ret = new CloudResponse(false, error.getMessage(), null);
            callback.onResponse(ret);
        }
    }

    /**
     * Same pattern as FindSimilarMarkerCallback, but parses with processGetDeepModelResponse.
     */
    protected class GetDeepModelCallback implements IDownloadManagerCallback {
        protected IDownloadCallback callback = null;
        public GetDeepModelCallback(IDownloadCallback callback){ this.callback = callback; }

        @Override
        public void onSuccess(DownloadResponseInfo response) {
            if(callback != null) {
                CloudResponse ret = processGetDeepModelResponse(response);
                callback.onResponse(ret);
            }
            else
                Log.e("GetDeepModelCallback", "callback is null!");
        }

        @Override
        public void onProgress(int progress){}

        @Override
        public void onError(Exception error) {
            CloudResponse ret = new CloudResponse(false, error.getMessage(), null);
            callback.onResponse(ret);
        }

    }

    /**
     * Same pattern as FindSimilarMarkerCallback, but parses with
     * processGetMarkersUpdateInfoResponse.
     */
    protected class GetMarkersUpdateInfoCallback implements IDownloadManagerCallback {
        protected IDownloadCallback callback = null;
        public GetMarkersUpdateInfoCallback(IDownloadCallback callback){ this.callback = callback; }

        @Override
        public void onSuccess(DownloadResponseInfo response) {
            if(callback != null) {
                CloudResponse ret = processGetMarkersUpdateInfoResponse(response);
                callback.onResponse(ret);
            }
            else
                Log.e("CloudRecognitionService", "callback is null!");
        }

        @Override
        public void onProgress(int progress){}

        @Override
        public void onError(Exception error) {
            CloudResponse ret = new CloudResponse(false, error.getMessage(), null);
            callback.onResponse(ret);
        }
    }

    /**
     * Same pattern as FindSimilarMarkerCallback, but parses with
     * processGetCalibrationDataResponse.
     */
    protected class GetCalibrationDataCallback implements IDownloadManagerCallback {
        protected IDownloadCallback callback = null;
        public GetCalibrationDataCallback(IDownloadCallback callback){ this.callback = callback; }

        @Override
        public void onSuccess(DownloadResponseInfo response) {
            if(callback != null) {
                CloudResponse ret = processGetCalibrationDataResponse(response);
                callback.onResponse(ret);
            }
            else
                Log.e("GetCalibrationCallback", "callback is null!");
        }

        @Override
        public void onProgress(int progress){}

        @Override
        public void onError(Exception error) {
            CloudResponse ret = new CloudResponse(false, error.getMessage(), null);
            callback.onResponse(ret);
        }

    }

    /**
     * Update and download dates are both the parse time. Calling getJSONArray makes listClass
     * required to be an array, and the model stores its JSON text through getString.
     */
    public DeepModel getDeepModelFromJSON(JSONObject modelJSON) throws Exception {
        DeepModel model = new DeepModel();
        model.setId(modelJSON.getInt("id"));
        model.setCode(modelJSON.getString("code"));
        model.setServerHash(modelJSON.getString("hash"));
        model.setUpdateDate(new Date());
        model.setDownloadDate(new Date());
        model.setUrl(modelJSON.getString("url"));

        model.setQuantized(modelJSON.getBoolean("quantized"));
        model.setHeight(modelJSON.getInt("height"));
        model.setWidth(modelJSON.getInt("width"));
        model.setChannel(modelJSON.getInt("channel"));
        model.setBatch(modelJSON.getInt("batch"));

        JSONArray listClass = modelJSON.getJSONArray("listClass");

        model.setListClass(modelJSON.getString("listClass"));

        return model;
    }

    /**
     * Sent as the contextType field on every request that carries form fields.
     */
    private static final String ANDROID_CONTEXT_REQUEST = "3";
    /**
     * Formatted with Locale.US in getRequestHeaders so day and month names are always English.
     */
    private static final String RFC1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";
    /**
     * Spaces are removed before the name goes into the path, e.g. "My Phone 2" gives
     * /ar/camera/MyPhone2. With no form fields the request is a GET.
     */
    public void getCalibrationData(String deviceName, IDownloadCallback callback ) {

        try {
            String webApiUrl = _authInfo.getWebApiUrl();
            deviceName = deviceName.replaceAll(" ", "");
            URL url = new URL(webApiUrl + "/ar/camera/" + deviceName);
            callWsApi(_context, url, null, new GetCalibrationDataCallback(callback));
        }
        catch(Exception e) {
            Log.e("CloudRecognitionService", "getCalibrationData exception:" + e.getMessage());
        }

    }

    /**
     * Returns the checked envelope unchanged, so on success the data object is the whole root
     * JSON.
     */
    public CloudResponse processGetCalibrationDataResponse(DownloadResponseInfo response) {
        CloudResponse ret;
        try {
            ret = processWsApiResponse(response);
        }
        catch(Exception e) {
            ret = new CloudResponse(false, e.getMessage(), null);
        }

        return ret;
    }

    /**
     * Sends a GET for one model by its code; the reply becomes a DeepModel through
     * processGetDeepModelResponse.
     */
    public void getDeepModel(String code, IDownloadCallback callback ) {

        try {
            URL url = new URL(_authInfo.getWebApiUrl() + "/api/deep/models/" + code);
            callWsApi(_context, url, null, new GetDeepModelCallback(callback));
        }
        catch(Exception e) {
            Log.e("CloudRecognitionService", "getCalibrationData exception:" + e.getMessage());
        }

    }

    public CloudResponse processGetDeepModelResponse(DownloadResponseInfo response) {
        CloudResponse ret;
        try {
            ret = processWsApiResponse(response);
            if(ret.isSuccess()) {
                JSONObject json = (JSONObject) ret.getDataObject();
                JSONObject data = json.getJSONObject("data");
                ret.setDataObject(getDeepModelFromJSON(data));
            }
        }
        catch(Exception e) {
            ret = new CloudResponse(false, e.getMessage(), null);
        }

        return ret;
    }

    /**
     * Sends a POST with only the context type and device id, without location; the reply becomes a
     * MarkerUpdateInfo array.
     */
    public void getMarkerUpdateInfo(IDownloadCallback callback) {


        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("contextType", ANDROID_CONTEXT_REQUEST);
        postParams.put("deviceId", _deviceId);
        try {
            URL url = new URL(_authInfo.getWebApiUrl() + "/api/markers/");
            callWsApi(_context, url, postParams, new GetMarkersUpdateInfoCallback(callback));
        }
        catch(Exception e) {
            Log.e("CloudRecognitionService", "getMarkerUpdateInfo exception:" + e.getMessage());
        }

    }
    /**
     * Every element of data must be an object, so one bad element fails the whole response. An
     * empty array gives a zero-length result.
     */
    protected CloudResponse processGetMarkersUpdateInfoResponse(DownloadResponseInfo response) {
        CloudResponse ret;
        try {
            ret = processWsApiResponse(response);
            if(ret.isSuccess()) {
                JSONObject json = (JSONObject) ret.getDataObject();
                JSONArray data = json.getJSONArray("data");
                MarkerUpdateInfo[] markerUpdateInfo = new MarkerUpdateInfo[data.length()];
                for (int i = 0; i < data.length(); i++)
                    markerUpdateInfo[i] = getMarkerUpdateInfoFromJSON(data.getJSONObject(i));
                ret.setDataObject(markerUpdateInfo);
            }
        }
        catch(Exception e) {
            ret = new CloudResponse(false, e.getMessage(), null);
        }

        return ret;
    }

    /**
     * The marker id comes from crsId and the numeric id from id. An updateDate of "null" gives a
     * null date.
     */
    public MarkerUpdateInfo getMarkerUpdateInfoFromJSON(JSONObject data) throws Exception {
        MarkerUpdateInfo markerUpdateInfo = new MarkerUpdateInfo();
        markerUpdateInfo.setMarkerId(data.getString("crsId"));
        markerUpdateInfo.setUpdateDate(getDateFromWsDateString(data.getString("updateDate")));
        markerUpdateInfo.setId(data.getInt("id"));
        return markerUpdateInfo;
    }
}
