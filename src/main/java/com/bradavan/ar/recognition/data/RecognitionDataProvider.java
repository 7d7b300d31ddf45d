/*
 * Connects a cloud recognition service, a local recognition store and the native wrapper to fetch,
 * cache and synchronise markers, deep models and camera calibration. Each public execute method
 * checks its own running flag, then builds a small inner request object. That object either
 * answers at once from memory or the local store, or calls the cloud service with itself as the
 * callback. Its onResponse saves the result locally, notifies a listener and clears the flag.
 * Multi-marker syncs fetch one marker per request and build the next request from each response,
 * so downloads run strictly one after another. Startup loaders copy bundled asset folders into the
 * app data path.
 */
package com.bradavan.ar.recognition.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.INetworkInfoProvider;
import com.bradavan.ar.recognition.IRecognitionListener;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.data.models.CloudResponse;
import com.bradavan.ar.recognition.data.models.DeepModel;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerSyncRequestData;
import com.bradavan.ar.recognition.data.models.MarkerSyncResponse;
import com.bradavan.ar.recognition.data.models.MarkerUpdateInfo;
import com.bradavan.net.DownloadRequestInfo;
import com.bradavan.net.DownloadResponseInfo;
import com.bradavan.net.DownloadTask;
import com.bradavan.net.IDownloadManagerCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one cloud service, one local service, the provider listener and in-memory copies of the
 * last marker and deep model. All inner request classes read and write these shared fields and the
 * running flags below.
 */
public class RecognitionDataProvider{


    /**
     * Leaves every service field null; the execute paths dereference them, so a subclass using
     * this constructor must set the services first.
     */
    protected RecognitionDataProvider() {
    }

    /**
     * Builds both services from the context. The marker cache starts empty, so the first getMarker
     * lookup goes to the local store or the cloud. The device id is kept so
     * SetCloudRecognitionInfo can rebuild the cloud service later.
     */
    public RecognitionDataProvider(Context ctx,CloudRecognitionInfo cloudInfo,IRecognitionDataProviderListener dataProviderListener, String deviceId) {
        _context = ctx;
        _dataProviderListener = dataProviderListener;
        _cloudRecognitionService = new CloudRecognitionService(cloudInfo,deviceId,_context);
        _localRecognitionService = new LocalRecognitionService(_context);
        _cachedMarker=null;
        _deviceId=deviceId;
    }

    /**
     * Updates the existing cloud service in place, or creates one from the stored device id and
     * context when none exists, as after the protected constructor.
     */
    public void SetCloudRecognitionInfo(CloudRecognitionInfo info)
    {
        if (_cloudRecognitionService!=null)
        {
            _cloudRecognitionService.SetCloudRecognitionInfo(info);
        }
        else
            _cloudRecognitionService = new CloudRecognitionService(info,_deviceId,_context);
    }

    /**
     * Reflects the flag set in executeFindMarkerRequest and cleared only in
     * FindMarkerRequest.onResponse.
     */
    public boolean isFindMarkerRequestRunning() {
        return _findMarkerRequestRunning;
    }

    /**
     * A call made while a search is pending is dropped, not queued; the flag is reset only when
     * the response arrives.
     */
    public void executeFindMarkerRequest(StringBuilder base64Image){
        if(_findMarkerRequestRunning)return;
        _findMarkerRequestRunning=true;
        new FindMarkerRequest(base64Image).execute();
    }

    private boolean _findMarkerRequestRunning=false;
    /**
     * Sends the image to the cloud search. A found marker is saved through the native wrapper,
     * replacing any existing copy. The listener is called on every response, with null when
     * nothing was found or the request failed.
     */
    private class FindMarkerRequest implements IDownloadCallback{

        private StringBuilder _imageBase64;

        FindMarkerRequest(StringBuilder image) {
            _imageBase64=image;
        }

        public void execute(){
            // The builder is read only here, so edits made to it after execute have no effect on
            // the request.
            _cloudRecognitionService.findMarker(_imageBase64.toString(),this);
        }
        @Override
        public void onResponse(CloudResponse response) {
            Marker foundMarker=null;
            if(response!=null && response.isSuccess()){
                foundMarker = (Marker) response.getDataObject();
                if(foundMarker!=null) {
                    // Native wrapper on and replace on: the descriptor goes through
                    // ARNativeWrapper and the database row is inserted or replaced.
                    saveLocalMarker(foundMarker,true,true);
                }
            }
            // The listener runs before the flag is cleared. A new executeFindMarkerRequest issued
            // from inside findMarkerCallback is therefore ignored.
            _dataProviderListener.findMarkerCallback(foundMarker);
            _findMarkerRequestRunning=false;
        }
    }

    public boolean isFindSimilarMarkerRequestRunning() {
        return _findSimilarMarkerRequestRunning;
    }

    public void executeFindSimilarMarkerRequest(StringBuilder base64Image){
        if(_findSimilarMarkerRequestRunning)return;
        _findSimilarMarkerRequestRunning=true;
        new FindSimilarMarkersRequest(base64Image).execute();
    }

    private boolean _findSimilarMarkerRequestRunning=false;
    /**
     * Asks the cloud for ids of markers similar to the image. The listener is called only when the
     * request succeeds and returns a non-null id array. Otherwise only the running flag is reset.
     */
    private class FindSimilarMarkersRequest implements IDownloadCallback{

        private String _imageBase64;

        FindSimilarMarkersRequest(StringBuilder image) {
            // Unlike FindMarkerRequest, the string is taken at construction time.
            _imageBase64=image.toString();
        }

        public void execute(){
            _cloudRecognitionService.findSimilarMarker(_imageBase64,this);
        }
        @Override
        public void onResponse(CloudResponse response) {
            String[] markerIds;
            if(response.isSuccess()){
                markerIds = (String[]) response.getDataObject();
                if(markerIds!=null) {
                    _dataProviderListener.findSimilarMarkerCallback(markerIds);
                }
            }
            _findSimilarMarkerRequestRunning =false;
        }
    }

    protected Context _context;
    protected LocalRecognitionService _localRecognitionService;
    protected CloudRecognitionService _cloudRecognitionService;
    protected IRecognitionDataProviderListener _dataProviderListener;
    protected Marker _cachedMarker;
    private boolean _executeGetMarkerRequestRunning=false;
    /**
     * The result reaches getMarkerCallback either synchronously from execute, on a cache hit or
     * the offline path, or later from onResponse after a cloud fetch.
     */
    public void executeGetMarker(String markerId, boolean getDescriptor){
        if(_executeGetMarkerRequestRunning)return;
        _executeGetMarkerRequestRunning =true;
        new RecognitionDataProvider.GetMarker(markerId,getDescriptor).execute();
    }
    /**
     * Lookup order is the RAM cache, then the local database, then the cloud. The cloud is used
     * only when a connection exists and the local copy is missing or needs syncing.
     */
    private class GetMarker implements IDownloadCallback {

        private String _markerId;
        //download the marker descriptor together with the marker data
        private boolean _getDescriptor;

        GetMarker(String markerId, boolean getDescriptor) {
            _markerId=markerId;
            _getDescriptor=getDescriptor;
        }

        public void execute(){

            //check first in the cached marker in ram, then in local marker database
            if(_cachedMarker!=null && _cachedMarker.getMarkerId()==_markerId) {
                _dataProviderListener.getMarkerCallback(_cachedMarker);
                _executeGetMarkerRequestRunning=false;
                return;
            }
            // The local lookup runs even offline. A null result on the offline path reaches the
            // listener as null.
            Marker localMarker = _localRecognitionService.getMarker(_markerId);

            //if we are connected and the local marker is missing or outdated we download it
            if (_dataProviderListener.isConnectionAvailable(_context) && (localMarker == null || localMarker.needToSync())) {
                // The descriptor flag is passed through, so the response carries descriptor data
                // only when the caller asked for it.
                _cloudRecognitionService.getMarker(_markerId,_getDescriptor,this);
            } else {//otherwise we take the local version
                // The cache takes the local value even when it is null, which clears any earlier
                // cached marker.
                _cachedMarker = localMarker;
                _dataProviderListener.getMarkerCallback(_cachedMarker);
                _executeGetMarkerRequestRunning=false;
            }
        }
        @Override
        public void onResponse(CloudResponse cloudResponse){
            // Re-reads the row at response time. It decides between insert and replace, and
            // whether a local copy must be deleted.
            Marker dbMarker = _localRecognitionService.getMarker(_markerId);
            Marker foundMarker;
            if (cloudResponse.isSuccess()) {
                foundMarker = (Marker) cloudResponse.getDataObject();
                if(foundMarker!=null && foundMarker.isPublished()){
                    // With the descriptor, a full save is done: file or native copy plus the row.
                    // Without it, only the row is saved, and the boolean tells saveMarker whether
                    // a row already exists.
                    if(_getDescriptor)
                        saveLocalMarker(foundMarker, true, true);
                    else
                        _localRecognitionService.saveMarker(foundMarker,(dbMarker!=null));
                }else{//marker has been removed or unpublished!
                    foundMarker=null;
                    if(dbMarker!=null) {
                        // An unpublished or missing server marker removes the local copy, and the
                        // listener receives null.
                        _localRecognitionService.deleteMarker(_context, dbMarker.getMarkerId());
                    }
                }
            } else {
                // A failed cloud request falls back to the database row read above, which may be
                // null.
                foundMarker=dbMarker;
            }
            // The cache always mirrors what the listener receives, including null.
            _cachedMarker=foundMarker;
            _dataProviderListener.getMarkerCallback(foundMarker);
            _executeGetMarkerRequestRunning=false;
        }
    }

    /**
     * Set at the end of GetDeepModel.onResponse and checked first in GetDeepModel.execute.
     */
    protected DeepModel _cachedDeepModel=null;
    /**
     * Reads only the local store. It uses neither the RAM cache nor the network, and does not
     * check that the model file exists.
     */
    public DeepModel getDeepRecognitionModelData(String modelCode)
    {
        return _localRecognitionService.getDeepModel(modelCode);
    }

    private boolean _executeGetDeepModelRequestRunning=false;
    /**
     * downloadFile is always true from here, so an outdated or missing model triggers a file
     * download rather than a row-only save.
     */
    public void executeGetDeepModel(String modelCode, IProgressListener modelDownloadProgressListener)
    {
        if(_executeGetDeepModelRequestRunning)return;
        _executeGetDeepModelRequestRunning=true;
        new GetDeepModel(_context,modelCode,true,modelDownloadProgressListener).execute();
    }

    /**
     * Resolves a deep model by code and reports the outcome through the progress listener. Online,
     * the server entry is fetched and compared with the local row and file. Offline, the local
     * copy is used only when both the row and the file exist.
     */
    private class GetDeepModel implements IDownloadCallback {

        private String _modelCode;
        //download the model file when the local copy is missing or outdated
        private boolean _downloadFile;
        private IProgressListener _modelDownloadProgressListener;
        private Context _context;

        GetDeepModel(Context context, String modelCode, boolean downloadFile, IProgressListener modelDownloadProgressListener) {
            _modelCode=modelCode;
            _downloadFile = downloadFile;
            _modelDownloadProgressListener = modelDownloadProgressListener;
            _context = context;
        }

        public void execute(){

            //check first in the cached model in ram, then in local database
            if(_cachedDeepModel!=null && _cachedDeepModel.getCode()==_modelCode) {
                //call that the model is downloaded and loaded
                _modelDownloadProgressListener.onDownloadComplete(_cachedDeepModel.getId(), _cachedDeepModel.getCode());
                _executeGetDeepModelRequestRunning=false;
                return;
            }

            // Model files live at appPath + "deepModels/" + code + ".tflite", for example
            // <appPath>deepModels/abc.tflite for code "abc". DownloadDeepModel builds the same
            // path, so the two must stay in step.
            DeepModel localDeepModel = _localRecognitionService.getDeepModel(_modelCode);
            String appPath = RecognitionManager.getAppDataPath(_context);
            String root = appPath + "deepModels/";
            String fname = root + _modelCode + ".tflite";
            boolean modelFound = new File(fname ).exists();

            //if we are connected we want to download updated version of model data
            if (_dataProviderListener.isConnectionAvailable(_context)) {
                _cloudRecognitionService.getDeepModel(_modelCode,this);
            } else {//if we are not connected we take the local version
                if(modelFound && localDeepModel!=null){
                    _executeGetDeepModelRequestRunning=false;
                    _modelDownloadProgressListener.onDownloadComplete(localDeepModel.getId(),localDeepModel.getCode());
                }else{
                    _executeGetDeepModelRequestRunning=false;
                    // Model id 0 is passed because no id is known without a local row.
                    _modelDownloadProgressListener.onError(0,_modelCode, "Connection NOT available");
                }
            }
        }
        @Override
        public void onResponse(CloudResponse cloudResponse){
            DeepModel dbModel = _localRecognitionService.getDeepModel(_modelCode);
            DeepModel foundModel;
            String appPath = RecognitionManager.getAppDataPath(_context);
            String root = appPath + "deepModels/";
            String fname = root + _modelCode + ".tflite";
            // The file is checked separately because a database row can exist while its file is
            // gone.
            boolean modelFound = new File(fname ).exists();
            if (cloudResponse.isSuccess()) {

                foundModel = (DeepModel) cloudResponse.getDataObject();
                if(foundModel!=null){

                    // A download is needed when there is no row, when the server hash differs from
                    // the stored local hash, or when the file is missing. For example, a local
                    // hash "h1" against a server hash "h2" gives a non-zero compareTo and triggers
                    // a sync.
                    if(dbModel==null || (foundModel.getServerHash().compareTo(dbModel.getLocalHash())!=0) || !modelFound)//model has been updated on server, so we sync local!
                    {
                        if(_downloadFile){
                            // executeDownloadDeepModel has its own guard. If another download is
                            // already running, this call does nothing, and completion is reported
                            // only by that earlier download.
                            executeDownloadDeepModel(_context, foundModel, dbModel!=null, foundModel.getUrl(), foundModel.getId(), foundModel.getCode(), foundModel.getServerHash(), _modelDownloadProgressListener );
                        }else{
                            // Only the row is saved on this path, and no completion callback is
                            // made here.
                            _localRecognitionService.saveDeepModel(foundModel,(dbModel!=null));
                        }
                        // The cache takes the server model before its download has finished, so a
                        // later execute with the same code reports completion from the cache.
                        dbModel=foundModel;
                    }
                    else{
                        // Already up to date, so completion is reported immediately with the local
                        // id and code.
                        _modelDownloadProgressListener.onDownloadComplete(dbModel.getId(),dbModel.getCode());
                    }

                }else{//model has been removed from the server!
                    foundModel=null;
                    if(dbModel!=null) {
                        // Deletes by model code; the cache then becomes null.
                        _localRecognitionService.deleteModel(_context, dbModel.getCode());
                        dbModel=null;
                    }
                }
            } else {
                // A failed request reports an error but still caches the existing database row
                // below.
                _modelDownloadProgressListener.onError(0, _modelCode,cloudResponse.getErrorMessage());
            }
            // Cleared on every response path. The file download, if started, runs under its own
            // separate flag.
            _executeGetDeepModelRequestRunning=false;
            _cachedDeepModel=dbModel;
        }
    }


    private boolean _executeDownloadDeepModelRequestRunning = false;
    /**
     * replace tells saveDeepModel whether a row already exists. A call made while a download is
     * running is dropped without any callback.
     */
    public void executeDownloadDeepModel(Context context, DeepModel cloudModel, boolean replace, String downloadUrl, int modelId, String modelCode, String serverHash, IProgressListener modelDownloadProgressListener){
        if(_executeDownloadDeepModelRequestRunning)return;
        _executeDownloadDeepModelRequestRunning=true;
        new DownloadDeepModel(context, cloudModel, replace, downloadUrl, modelId, modelCode, serverHash, modelDownloadProgressListener).execute();
    }

    /**
     * Downloads the model file through DownloadTask in temp-file mode and forwards progress. On
     * success it stamps the download date, copies the server hash into the local hash and saves
     * the row. Every failure path deletes the partial file and reports onError.
     */
    private class DownloadDeepModel implements IDownloadManagerCallback {

        private String _url;
        private int _modelId;
        private String _modelCode;
        private String _serverHash;
        private IProgressListener _modelDownloadProgressListener;
        private DeepModel _cloudModel;
        private boolean _replace;
        private Context _context;


        DownloadDeepModel(Context context, DeepModel cloudModel, boolean replace, String downloadUrl, int modelId, String modelCode, String serverHash, IProgressListener modelDownloadProgressListener) {
            _url = downloadUrl;
            _modelId = modelId;
            _modelCode = modelCode;
            _serverHash = serverHash;
            _modelDownloadProgressListener = modelDownloadProgressListener;
            _cloudModel = cloudModel;
            _replace = replace;
            _context = context;
        }

        public void execute(){

            String appPath = RecognitionManager.getAppDataPath(_context);
            String root = appPath + "deepModels/";
            File dataDir=new File(root);
            // mkdirs also creates any missing parent directories of the app data path.
            if(!dataDir.exists())dataDir.mkdirs();//output dir path
            //download file
            URL url=null;
            // A malformed URL is reported through onError before any network activity.
            try {
                url=new URL(_url);
            }catch (Exception e){
                Log.w("downloadMediaFile","url error: " + _url + " error:" + e.getMessage() );
                _modelDownloadProgressListener.onError(_modelId,_modelCode, e.getMessage());
                _executeDownloadDeepModelRequestRunning=false;
                return;
            }
            String fname = root + _modelCode + ".tflite";
            // The target path is the same one the failure handlers delete, so a failed download
            // leaves no file behind.
            DownloadRequestInfo request = new DownloadRequestInfo(url, null, DownloadRequestInfo.DownloadFileMode.WriteTempFile, fname);
            // Only URLs containing "gettype=download" get headers from CloudRecognitionService,
            // built for a GET with an empty body; other URLs are fetched without them.
            if(url.toString().contains("gettype=download"))request.setHeaders(CloudRecognitionService.getRequestHeaders(url,"GET",""));
            try {
                // An exception thrown while starting the task is handled like a download failure:
                // the file is deleted and an error is reported.
                new DownloadTask(_context, fname, request, this).execute();
            } catch (Exception e) {
                Log.w("downloadMediaFile","download error:" + e.getMessage() );
                File f =new File(fname);
                if(f.exists())f.delete();
                _modelDownloadProgressListener.onError(_modelId,_modelCode,e.getMessage());
                _executeDownloadDeepModelRequestRunning=false;
                return;
            }
        }

        @Override
        public void onSuccess(DownloadResponseInfo downloadResponseInfo) {
            // A null response info falls into the success branch below.
            if(downloadResponseInfo!=null && !downloadResponseInfo.isSuccess()) {
                String appPath = RecognitionManager.getAppDataPath(_context);
                String root = appPath + "deepModels/";
                String fname = root + _modelCode + ".tflite";
                File f = new File(fname);
                if(f.exists())f.delete();
                _executeDownloadDeepModelRequestRunning = false;
                _modelDownloadProgressListener.onError(_modelId,_modelCode,downloadResponseInfo.getInnerException().getMessage());
            }else {
                // The listener is notified before the row is saved. Code inside onDownloadComplete
                // that reads the database may still see the old hash.
                _modelDownloadProgressListener.onDownloadComplete(_modelId,_modelCode);
                _executeDownloadDeepModelRequestRunning = false;
                _cloudModel.setDownloadDate(new Date());
                // Matching local and server hashes let the next GetDeepModel skip the download, as
                // long as the file still exists.
                _cloudModel.setLocalHash(_cloudModel.getServerHash());
                _localRecognitionService.saveDeepModel(_cloudModel, _replace);
            }
        }

        @Override
        public void onError(Exception exception) {
            String appPath = RecognitionManager.getAppDataPath(_context);
            String root = appPath + "deepModels/";
            String fname = root + _modelCode + ".tflite";
            Log.w("downloadMediaFile","download error:" + exception.getMessage() );
            File f =new File(fname);
            if(f.exists())f.delete();
            _modelDownloadProgressListener.onError(_modelId,_modelCode, exception.getMessage());
            _executeDownloadDeepModelRequestRunning=false;
        }

        @Override
        public void onProgress(int value) {
            // Forwarded with the argument order value, id, code.
            _modelDownloadProgressListener.onProgressUpdate(value, _modelId, _modelCode);
        }
    }



    private boolean _executeSyncLocalMarkersRunning=false;
    /**
     * The listener may be null; every callback inside checks for it.
     */
    public void executeSyncLocalMarkers(boolean isRecognitionManagerRunning, IMarkerProgressListener listener){
        if(_executeSyncLocalMarkersRunning)return;
        _executeSyncLocalMarkersRunning=true;
        new RecognitionDataProvider.SyncLocalMarkers(isRecognitionManagerRunning,listener).execute();
    }
    /**
     * Phase one: sends the local sync data and a download limit to the server, which answers with
     * markers to delete, update and download. Phase two hands the update and download ids to
     * SyncLocalMarkersProcessMarkers, which fetches them one at a time.
     */
    private class SyncLocalMarkers implements IDownloadCallback {
        private boolean _isRecognitionManagerRunning;
        private IMarkerProgressListener _listener;

        SyncLocalMarkers(boolean isRecognitionManagerRunning, IMarkerProgressListener listener) {
            _isRecognitionManagerRunning=isRecognitionManagerRunning;
            _listener=listener;
        }

        public void execute(){
            try {
                // Runs before the connection check, so local cleanup happens even when offline.
                LocalRecognitionService.deleteObsoleteLocalData(_context, true, false);
                if (!_dataProviderListener.isConnectionAvailable(_context)) {
                    if (_listener != null) _listener.onComplete(false, "SyncLocalMarkers: Connection not available!");
                    _executeSyncLocalMarkersRunning = false;
                    return;
                }
                //we first get the list of local markers from db with their sync request data

                HashMap<String,MarkerSyncRequestData> localMarkers = _localRecognitionService.getMarkersSyncRequestData();

                //now we can send the list to the server and get updated data
                int maxToDownload = Math.max(RecognitionManager.MarkerCacheSize + localMarkers.size() - _localRecognitionService.getLocalMarkersCount(), 0);
                if(maxToDownload == 0){
                    if (_listener != null) _listener.onComplete(false,"SyncLocalMarkers: Too many markers to sync!");
                    _executeSyncLocalMarkersRunning = false;
                    return;
                }
                _cloudRecognitionService.getMarkersToSync(localMarkers, maxToDownload, this);
            }catch (Exception e){
                // The full stack trace is appended to the message given to the listener.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String error=e.getMessage() + sw.toString();
                if(_listener!=null)_listener.onComplete(false, error);
                _executeSyncLocalMarkersRunning = false;
            }
        }
        @Override
        public void onResponse(CloudResponse cloudResponse){
            List<String> markersToDownload=new ArrayList<>();
            if(cloudResponse.isSuccess()){
                MarkerSyncResponse syncResponse= (MarkerSyncResponse)cloudResponse.getDataObject();
                // Used as the progress denominator; it equals the number of ids queued below.
                int numElements=syncResponse.getMarkersToDownload().length+syncResponse.getMarkersToUpdate().length;
                // Deletions are applied before any download, and the local service is told whether
                // the recognition manager is running.
                _localRecognitionService.deleteMarkers(_context,syncResponse.getMarkersToDelete(),_isRecognitionManagerRunning);
                // Updates are queued ahead of new downloads.
                if(syncResponse.getMarkersToUpdate()!=null)for(int i=0;i<syncResponse.getMarkersToUpdate().length;++i)markersToDownload.add(syncResponse.getMarkersToUpdate()[i]);
                if(syncResponse.getMarkersToDownload()!=null)for(int i=0;i<syncResponse.getMarkersToDownload().length;++i)markersToDownload.add(syncResponse.getMarkersToDownload()[i]);
                if(markersToDownload.size()>0){
                    new RecognitionDataProvider.SyncLocalMarkersProcessMarkers(_isRecognitionManagerRunning,_listener,markersToDownload,0,numElements).execute();
                }
                else{
                    if(_listener!=null)_listener.onComplete(true,null);
                    _executeSyncLocalMarkersRunning=false;
                }
            }
            else {
                if(_listener!=null)_listener.onComplete(false, cloudResponse.getErrorMessage());
                _executeSyncLocalMarkersRunning=false;
            }
        }
    }

    /**
     * One object handles one marker. Each response builds the next object with the index plus one,
     * and the chain ends when the index reaches the list size. The running flag is cleared only at
     * the end or on abort.
     */
    private class SyncLocalMarkersProcessMarkers implements IDownloadCallback {

        private boolean _isRecognitionManagerRunning;
        private IMarkerProgressListener _listener;
        private List<String> _markersIds;
        private int _operationsCount;
        private int _operationIndex;

        SyncLocalMarkersProcessMarkers(boolean isRecognitionManagerRunning, IMarkerProgressListener listener, List<String> markersIds, int operationIndex, int operationsCount) {
            _isRecognitionManagerRunning=isRecognitionManagerRunning;
            _listener=listener;
            _operationsCount=operationsCount;
            _markersIds = markersIds;
            _operationIndex = operationIndex;
        }

        public void execute(){
            // The descriptor is always requested, because saveLocalMarker needs it.
            _cloudRecognitionService.getMarker(_markersIds.get(_operationIndex),true,this);
        }

        @Override
        public void onResponse(CloudResponse cloudResponse)
        {
            Marker marker = null;
            if(cloudResponse.isSuccess()){
                marker = (Marker) cloudResponse.getDataObject();
                // The native wrapper is used only when the recognition manager is running;
                // otherwise the descriptor is written as a file. Replace is on.
                saveLocalMarker(marker,_isRecognitionManagerRunning,true);
            }else {
                // The listener can set the Ref to true to abort. Left at false, the chain moves on
                // to the next marker.
                IMarkerProgressListener.Ref<Boolean> shouldAbort = new IMarkerProgressListener.Ref<Boolean>(false);
                if(_listener!=null)_listener.onProgressError(cloudResponse.getErrorMessage(), shouldAbort);
                if (shouldAbort.Value) {
                    if(_listener!=null)_listener.onComplete(false, "[syncLocalMarkers] downloadMarkerError: cancelled execution of download task!");
                    _executeSyncLocalMarkersRunning=false;
                    return;
                }
            }

            // Uses the index before incrementing, so four markers report 0, 25, 50 and 75.
            // Reaching 100 is signalled only by onComplete.
            double progress = (((double)_operationIndex)/_operationsCount)*100;
            // The marker is null after a failed download that was not aborted.
            if(_listener!=null)_listener.onProgressChange(progress,marker);
            _operationIndex++;
            if(_operationIndex<_markersIds.size()) {
                new RecognitionDataProvider.SyncLocalMarkersProcessMarkers(_isRecognitionManagerRunning, _listener, _markersIds, _operationIndex, _operationsCount).execute();
            }else{
                if(_listener!=null)_listener.onComplete(true,null);
                _executeSyncLocalMarkersRunning=false;
            }
        }

    }

    /**
     * Trims the store to the cache size. For example, 55 local markers with a cache size of 50 ask
     * for 5 deletions, and 40 markers ask for 0. The current marker id and the cache flag are
     * passed on to the local service.
     */
    public void checkLocalMarkerCache(String currentMarkerId, boolean fromCache, Context context) {
        _localRecognitionService.deleteOldestMarkers(Math.max(_localRecognitionService.getLocalMarkersCount()-RecognitionManager.MarkerCacheSize,0),currentMarkerId,fromCache,context);
    }

    /**
     * Uses a CloudRecognitionInfo built from an empty string array.
     */
    public static void SyncMarkers(Context context, String[] ids, String[] idsToDelete, IMarkerProgressListener listener) throws Exception{
        SyncMarkers(context,ids,idsToDelete,new CloudRecognitionInfo(new String[0]),listener);
    }

    /**
     * Builds a separate provider with a null provider listener. No running flag guards this path,
     * so several calls can run at once. Listed deletions are applied first; then the given ids are
     * downloaded in sequence.
     */
    public static void SyncMarkers(Context context, String[] ids, String[] idsToDelete, CloudRecognitionInfo cloudinfo, IMarkerProgressListener listener) throws Exception{
        RecognitionDataProvider ds = new RecognitionDataProvider(context,cloudinfo, null,RecognitionManager.getDeviceId(context));
        // Its return value is not checked here; only an exception from it stops the method before
        // the deletions.
        ARNativeWrapper.CheckLicense(context.getAssets());
        // Deletions happen even when the download list is empty.
        ds._localRecognitionService.deleteMarkers(context,idsToDelete,false);
        // The operation count is fixed from the input length. With no ids there is nothing to
        // download, and the sync is complete.
        int count = ids.length;
        if (count == 0) {
            if(listener!=null)listener.onComplete(true,null);
            return;
        }
        List<String> list = new ArrayList<String>();
        for (String markerid: ids){
            list.add(markerid);
        }
        new RecognitionDataProvider.SyncMarkersProcessMarkers(false, listener,list,0,count,ds).execute();
    }

    /**
     * Static, so it reaches the cloud service and saveLocalMarker through the given provider. It
     * touches no running flag, and an abort only stops the chain.
     */
    private static class SyncMarkersProcessMarkers implements IDownloadCallback {

        private boolean _isRecognitionManagerRunning;
        private IMarkerProgressListener _listener;
        private List<String> _markersIds;
        private int _operationsCount;
        private int _operationIndex;
        private RecognitionDataProvider _dataProvider;

        SyncMarkersProcessMarkers(boolean isRecognitionManagerRunning, IMarkerProgressListener listener, List<String> markersIds, int operationIndex, int operationsCount, RecognitionDataProvider dataProvider) {
            _isRecognitionManagerRunning=isRecognitionManagerRunning;
            _listener=listener;
            _operationsCount=operationsCount;
            _markersIds = markersIds;
            _operationIndex = operationIndex;
            _dataProvider = dataProvider;
        }

        public void execute(){
            _dataProvider._cloudRecognitionService.getMarker(_markersIds.get(_operationIndex),true,this);
        }

        @Override
        public void onResponse(CloudResponse cloudResponse)
        {
            Marker marker = null;
            if(cloudResponse.isSuccess()){
                marker = (Marker) cloudResponse.getDataObject();
                // From SyncMarkers the native flag is false, so each descriptor is Base64-decoded
                // and written as a file.
                _dataProvider.saveLocalMarker(marker,_isRecognitionManagerRunning,true);
            }else {
                IMarkerProgressListener.Ref<Boolean> shouldAbort = new IMarkerProgressListener.Ref<Boolean>(false);
                if(_listener!=null)_listener.onProgressError(cloudResponse.getErrorMessage(), shouldAbort);
                if (shouldAbort.Value) {
                    if(_listener!=null)_listener.onComplete(false, "[syncLocalMarkers] downloadMarkerError: cancelled execution of download task!");
                    return;
                }
            }

            double progress = (((double)_operationIndex)/_operationsCount)*100;
            if(_listener!=null)_listener.onProgressChange(progress,marker);
            _operationIndex++;
            if(_operationIndex<_markersIds.size()) {
                new RecognitionDataProvider.SyncMarkersProcessMarkers(_isRecognitionManagerRunning, _listener, _markersIds, _operationIndex, _operationsCount,_dataProvider).execute();
            }else{
                if(_listener!=null)_listener.onComplete(true,null);
            }
        }

    }


    private boolean _executeSyncMarkersRunning=false;
    /**
     * The network provider is passed in explicitly, because the static entry builds a provider
     * whose listener is null.
     */
    public void executeSyncMarkers(boolean isRecognitionManagerRunning, ISyncMarkersCallback listener, INetworkInfoProvider networkListener){
        if(_executeSyncMarkersRunning)return;
        _executeSyncMarkersRunning=true;
        new RecognitionDataProvider.SyncMarkers(isRecognitionManagerRunning,listener,networkListener).execute();
    }
    /**
     * Reconciles the local store with the server's full marker list. It checks the licence and the
     * connection, fetches update info for every marker and deletes local markers the server no
     * longer lists. New markers, newer markers and markers whose file is missing are then
     * downloaded in sequence.
     */
    private class SyncMarkers implements IDownloadCallback {
        private boolean _isRecognitionManagerRunning;
        private ISyncMarkersCallback _listener;
        private INetworkInfoProvider _networkListener;

        SyncMarkers(boolean isRecognitionManagerRunning, ISyncMarkersCallback listener, INetworkInfoProvider networkListener) {
            _isRecognitionManagerRunning=isRecognitionManagerRunning;
            _listener=listener;
            _networkListener=networkListener;
        }

        public void execute(){
            try {

                // Unlike the static SyncMarkers, a false licence result stops the sync here.
                if(!ARNativeWrapper.CheckLicense(_context.getAssets())){
                    if (_listener != null) _listener.onSyncMarkersError("SyncLocalMarkers: licence not valid!");
                    _executeSyncMarkersRunning = false;
                    return;
                }
                // Uses the supplied network provider, not _dataProviderListener.
                if (!_networkListener.isConnectionAvailable(_context)) {
                    if (_listener != null) _listener.onSyncMarkersError("SyncLocalMarkers: Connection not available!");
                    _executeSyncMarkersRunning = false;
                    return;
                }

                _cloudRecognitionService.getMarkerUpdateInfo(this);
            }catch (Exception e){
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String error=e.getMessage() + sw.toString();
                if(_listener!=null)_listener.onSyncMarkersError(error);
                _executeSyncMarkersRunning = false;
            }
        }
        @Override
        public void onResponse(CloudResponse cloudResponse){

            if(cloudResponse == null){
                if (_listener != null) _listener.onSyncMarkersError("getMarkerUpdateInfo error " + "cloudResponse is null");
                _executeSyncMarkersRunning=false;
            }
            else if(cloudResponse.isSuccess()){
                MarkerUpdateInfo[] markerUpdateInfos = (MarkerUpdateInfo[])cloudResponse.getDataObject();
                // Cleanup runs only after a successful response, and before the local comparisons.
                LocalRecognitionService.deleteObsoleteLocalData(_context, true, _isRecognitionManagerRunning);
                List<String> markersToDownload = new ArrayList<>();



                // For each server marker: a missing local row means download; a local update date
                // older than the server's means download; otherwise the marker is downloaded only
                // if its descriptor file is gone.
                for(int i=0;i<markerUpdateInfos.length;++i)
                {
                    Marker localMarker = _localRecognitionService.getMarker(markerUpdateInfos[i].getMarkerId());
                    if(localMarker!=null)
                    {
                        if(localMarker.getUpdateDate().before(markerUpdateInfos[i].getUpdateDate()))
                            markersToDownload.add(markerUpdateInfos[i].getMarkerId());
                        else
                        {
                            // The same path saveLocalMarker checks, so both agree on whether a
                            // descriptor file exists.
                            String markerPath = RecognitionManager.getAppDataPath(_context)+"markers/"+markerUpdateInfos[i].getMarkerId()+".dat";
                            if(!(new File(markerPath)).exists())
                                markersToDownload.add(markerUpdateInfos[i].getMarkerId());
                        }
                    }
                    else
                        markersToDownload.add(markerUpdateInfos[i].getMarkerId());
                }

                // Any local id not in the server list is deleted. An empty server list deletes
                // every local marker.
                List<String> localMarkerIds = _localRecognitionService.getLocalMarkers();
                for(int i=0;i<localMarkerIds.size();++i)
                {
                    boolean contains = false;
                    for(int j=0;j<markerUpdateInfos.length;++j)
                        if(markerUpdateInfos[j].getMarkerId().compareTo(localMarkerIds.get(i))==0)
                            contains=true;

                    if(contains==false) {
                        _localRecognitionService.deleteMarker(_context, localMarkerIds.get(i));
                    }
                }

                if (markersToDownload.size() > 0) {
                    // The operation count equals the list size, so progress reaches (n-1)/n*100
                    // before success is reported.
                    new RecognitionDataProvider.SyncMarkersDownloadMarkers(_isRecognitionManagerRunning, _listener, markersToDownload, 0, markersToDownload.size()).execute();
                } else {
                    if (_listener != null) _listener.onSyncMarkersSuccess();
                    _executeSyncMarkersRunning = false;
                }
            }
            else {
                if (_listener != null) _listener.onSyncMarkersError("getMarkerUpdateInfo error " + cloudResponse.getErrorMessage());
                _executeSyncMarkersRunning = false;
            }
        }
    }

    /**
     * Unlike SyncLocalMarkersProcessMarkers, a failed marker is reported with its id and the chain
     * always continues. There is no abort.
     */
    private class SyncMarkersDownloadMarkers implements IDownloadCallback {

        private boolean _isRecognitionManagerRunning;
        private ISyncMarkersCallback _listener;
        private List<String> _markersIds;
        private int _operationsCount;
        private int _operationIndex;

        SyncMarkersDownloadMarkers(boolean isRecognitionManagerRunning, ISyncMarkersCallback listener, List<String> markersIds, int operationIndex, int operationsCount) {
            _isRecognitionManagerRunning=isRecognitionManagerRunning;
            _listener=listener;
            _operationsCount=operationsCount;
            _markersIds = markersIds;
            _operationIndex = operationIndex;
        }

        public void execute(){
            _cloudRecognitionService.getMarker(_markersIds.get(_operationIndex),true,this);
        }

        @Override
        public void onResponse(CloudResponse cloudResponse)
        {
            Marker marker = null;
            if(cloudResponse.isSuccess()){
                marker = (Marker) cloudResponse.getDataObject();
                saveLocalMarker(marker,_isRecognitionManagerRunning,true);
            }else {
                if(_listener!=null)_listener.onSyncMarkerDownloadError(_markersIds.get(_operationIndex), cloudResponse.getErrorMessage());
            }
            // Computed before incrementing; for example, 4 markers report 0, 25, 50 and 75.
            float progress = (((float)_operationIndex)/_operationsCount)*100;
            if(_listener!=null)_listener.onSyncMarkersProgress(progress);
            _operationIndex++;
            if(_operationIndex<_markersIds.size()) {
                new RecognitionDataProvider.SyncMarkersDownloadMarkers(_isRecognitionManagerRunning, _listener, _markersIds, _operationIndex, _operationsCount).execute();
            }else{
                // Cleared before the success callback, so an executeSyncMarkers call from inside
                // onSyncMarkersSuccess is accepted.
                _executeSyncMarkersRunning = false;
                if(_listener!=null) _listener.onSyncMarkersSuccess();
            }
        }

    }

    /**
     * IRecognitionListener is accepted where INetworkInfoProvider is required, so it is a subtype
     * of it. The throwaway provider has a null provider listener, which the SyncMarkers path never
     * calls for connectivity.
     */
    public static void SyncMarkers(Context context, CloudRecognitionInfo cloudinfo , ISyncMarkersCallback listener, IRecognitionListener networkListener) throws Exception{
        RecognitionDataProvider ds = new RecognitionDataProvider(context,cloudinfo, null,RecognitionManager.getDeviceId(context));
        ds.executeSyncMarkers(false,listener,networkListener);
    }

    /**
     * No running flag here: every call starts its own request.
     */
    public void executeSyncMarker(String markerId,ISyncMarkerCallback listener)
    {
        (new SyncMarker(markerId, listener)).execute();
    }

    /**
     * Forces a fresh download of one marker, with its descriptor, without comparing update dates.
     * The marker is saved through the native wrapper only when
     * RecognitionManager.NativeWrapperInitialized is set.
     */
    private class SyncMarker implements IDownloadCallback{

        private String _markerId;
        private ISyncMarkerCallback _syncMarkerCallback;

        SyncMarker(String markerId, ISyncMarkerCallback markerCallback) {
            _markerId=markerId;
            _syncMarkerCallback=markerCallback;
        }

        public void execute(){

            //if we are connected we want to download updated version of marker data
            if (_dataProviderListener.isConnectionAvailable(_context)) {
                _cloudRecognitionService.getMarker(_markerId,true,this);
            } else {
                _syncMarkerCallback.onSyncMarkerError("SyncMarker Error: Connection not available!");
            }
        }
        @Override
        public void onResponse(CloudResponse cloudResponse){
            Marker foundMarker;
            if (cloudResponse.isSuccess()) {
                foundMarker = (Marker) cloudResponse.getDataObject();
                if(foundMarker!=null){
                    // Replace is on, so an existing file and row are overwritten.
                    saveLocalMarker(foundMarker,RecognitionManager.NativeWrapperInitialized, true);
                    _syncMarkerCallback.onSyncMarkerSuccess(foundMarker);
                }
                else
                    _syncMarkerCallback.onSyncMarkerError("SyncMarker Error: Response dont't have a marker!");

            } else {
                _syncMarkerCallback.onSyncMarkerError("SyncMarker Error: " + cloudResponse.getErrorMessage());
            }

        }

    }

    private boolean _executeGetCameraParamFromServer = false;
    /**
     * Cleared in onResponse just before the listener runs.
     */
    public void executeGetCameraParamFromServer(){
        if(_executeGetCameraParamFromServer)return;
        _executeGetCameraParamFromServer=true;
        new GetCameraParamFromServer().execute();
    }

    /**
     * Requests calibration for the device's Build.MODEL. The listener always receives four
     * doubles, each left at -1 when the request fails, the JSON has no usable "data" entry or the
     * payload has the wrong size.
     */
    private class GetCameraParamFromServer implements IDownloadCallback{

        GetCameraParamFromServer() {}

        public void execute(){
            _cloudRecognitionService.getCalibrationData(Build.MODEL,this);
        }
        @Override
        public void onResponse(CloudResponse cloudResponse){

            double[] foundParamsArray = new double[]{-1,-1,-1,-1};
            if (cloudResponse.isSuccess()) {

                JSONObject jsonParams = (JSONObject)cloudResponse.getDataObject();
                try {

                    // The "data" string is decoded without line wrapping.
                    byte[] decoded = Base64.decode(jsonParams.getString("data"), Base64.NO_WRAP);
                    // Only a 20-byte payload is passed to DecryptCalibParams, which fills four
                    // floats; any other length keeps the -1 defaults.
                    if(decoded.length == 20)
                    {
                        float[] intrinsic = new float[4];
                        ARNativeWrapper.DecryptCalibParams(decoded,intrinsic);

                        foundParamsArray[0] = intrinsic[0];
                        foundParamsArray[1] = intrinsic[1];
                        foundParamsArray[2] = intrinsic[2];
                        foundParamsArray[3] = intrinsic[3];
                    }
                } catch (JSONException e) {
                    // A JSON error is logged and the -1 defaults are sent.
                    Log.e("GetCameraParams", "exception: " + e.getStackTrace().toString());
                }
            } else {
                Log.e("GetCameraParams", "device not calibrated");
            }
            _executeGetCameraParamFromServer=false;
            _dataProviderListener.getCameraParamCallback(foundParamsArray);
        }
    }

    /**
     * Stores a marker's descriptor, through the native wrapper or as a file, and then its row.
     * With replace off, a marker whose descriptor file already exists is left untouched; the
     * startup loader relies on this so bundled markers don't overwrite synced ones.
     */
    public void saveLocalMarker(Marker markerFound, boolean useNativeWrapper, boolean replaceExistingMarker) {
        String appPath = RecognitionManager.getAppDataPath(_context);
        String fname = appPath + "markers/" + markerFound.getMarkerId() + ".dat";
        boolean exists = (new File(fname)).exists();
        if (replaceExistingMarker || !exists) {
            if (useNativeWrapper) {
                // Receives the descriptor string as stored on the marker; the other branch
                // Base64-decodes that same string before writing.
                ARNativeWrapper.SaveLocalMarker(markerFound.getMarkerId(), markerFound.getMarkerDescriptor());
            } else {
                byte[] decoded = Base64.decode(markerFound.getMarkerDescriptor(), Base64.NO_WRAP);
                // Without its descriptor file the marker is not recorded.
                if (!saveLocalMarkerFile(_context, markerFound.getMarkerId(), decoded)) return;
            }
            // run() is called directly, so the row is saved synchronously on the calling thread.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Row existence is checked again here to choose between insert and replace.
                    boolean exists = (_localRecognitionService.getMarker(markerFound.getMarkerId()) != null);
                    _localRecognitionService.saveMarker(markerFound, exists);
                }
            };
            r.run();
        }
    }

    /**
     * Writes the raw descriptor to markers/<id>.dat under the app data path, creating the
     * directory when needed. Any existing file is replaced. Write errors are printed, and false is
     * returned.
     */
    public static boolean saveLocalMarkerFile(Context context, String markerId, byte[] descriptor)
    {
        String fname = markerId + ".dat";
        String appPath = RecognitionManager.getAppDataPath(context);
        File root = new File(appPath + "markers");
        File f;
        if(!root.exists()) root.mkdirs();
        // Builds the same markers/<id>.dat path that saveLocalMarker and SyncMarkers check.
        f = new File(appPath + "markers" + "/" + fname);
        if(f.exists()) f.delete();
        try {
            FileOutputStream outStream = new FileOutputStream(f,false);
            outStream.write(descriptor);
            outStream.close();
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Each asset under markers/ holds one marker as JSON. It is parsed by the cloud service's
     * getMarkerFromJSON and saved with replace off. A single try wraps the loop, so one bad asset
     * stops the remaining ones.
     */
    public void loadLocalMarkersOnStartup(boolean useNativeWrapper) {
        AssetManager assetManager = _context.getAssets();
        String path = "markers";
        File root = new File(RecognitionManager.getAppDataPath(_context),path);
        root.mkdirs();
        try {
            String[] items = assetManager.list(path);
            for(String markerName : items){
                InputStream in = assetManager.open(path + "/" + markerName);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                // Reads in 1024-byte chunks until read returns -1.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                // ByteArrayOutputStream.toString decodes with the platform default charset.
                JSONObject json = new JSONObject(out.toString());
                Marker markerToSave=_cloudRecognitionService.getMarkerFromJSON(json);
                saveLocalMarker(markerToSave,useNativeWrapper,false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies every asset under markers3D byte for byte into the same folder under the app data
     * path, replacing existing files. A write error skips only that file; a list or read error
     * stops the remaining ones.
     */
    public void loadLocalMarkers3DOnStartup(boolean useNativeWrapper) {

        AssetManager assetManager = _context.getAssets();
        String path = "markers3D";
        File root = new File(RecognitionManager.getAppDataPath(_context),path);
        root.mkdirs();
        try {
            String[] items = assetManager.list(path);
            for(String itemName : items){
                InputStream in = assetManager.open(path + "/" + itemName);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                String fname = root + "/" + itemName;
                File f = new File(fname);
                if(f.exists())f.delete();
                try {
                    FileOutputStream outStream = new FileOutputStream(f,false);
                    outStream.write(out.toByteArray());
                    outStream.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Same copy as the 3D loader, for the markers_dataset asset folder.
     */
    public void loadLocalMarkerDatabaseOnStartup(boolean useNativeWrapper) {

        AssetManager assetManager = _context.getAssets();
        String path = "markers_dataset";
        File root = new File(RecognitionManager.getAppDataPath(_context),path);
        root.mkdirs();
        try {
            String[] items = assetManager.list(path);
            for(String itemName : items){
                InputStream in = assetManager.open(path + "/" + itemName);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                String fname = root + "/" + itemName;
                File f = new File(fname);
                if(f.exists())f.delete();
                try {
                    FileOutputStream outStream = new FileOutputStream(f,false);
                    outStream.write(out.toByteArray());
                    outStream.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Kept so SetCloudRecognitionInfo can create a cloud service when none exists.
     */
    protected String _deviceId;

}
