package com.bradavan.ar.rendering;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.bradavan.ar.recognition.IRecognitionListener;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.rendering.data.IRenderingDataProviderListener;
import com.bradavan.ar.rendering.data.RenderingDataProvider;
import com.bradavan.ar.rendering.data.SceneInfo;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The Rendering manager class. To render Scene in AR you must use this instead of the RecognitionManager class (i.e. don't mix the two you must use this one)
 * This uses the rendering data provider that also takes care of AR scenes (in addition to Markers data of the RecognitionManager)
 * Same as the RecognitionManager events are sent through the {@link com.bradavan.ar.rendering.IRenderingListener IRenderingListener} interface
 *
 */
public class RenderingManager extends RecognitionManager implements IRenderingDataProviderListener {

    /**
     * Constructor. Creates instances of data providers, creates media element folder and
     * initializes native code data (i.e. native rendering manager wrapper)
     * @param mainActivity  A pointer to the main activity
     * @param mainFragment  A pointer to the main fragment that uses the recognition manager
     * @param assetManager  The assetManager passed to the recognition manager
     */
    public RenderingManager(Context mainActivity, Fragment mainFragment, AssetManager assetManager){
        super(mainActivity,mainFragment,assetManager);
        // Built without cloud info. startRecognition replaces it with a provider built from the
        // options' cloud info.
        _dataProvider = new RenderingDataProvider(mainActivity, null, this, getDeviceId(mainActivity));
        MediaElement.checkMediaFileDirectory(mainActivity);
        RenderingNativeWrapper.SetRenderingManager(this);
        // The context passed in must be an Activity, or this cast throws.
        RenderingNativeWrapper.SetPointerToMainActivity((Activity) mainActivity);
        // Instance initializers run after super returns, so maxRAM is Long.MAX_VALUE here unless
        // changed in between. The interval passed is 50 ms.
        RenderingNativeWrapper.SetupRendering(_getSceneInfoEventMinIntervalMillisecs, getAppDataPath(mainActivity), maxRAM);
    }

    /**
     * Set the current available free RAM in the native rendering code.
     * @param RAM   The currently available free RAM
     *
     */
    public void setFreeRAM(long RAM){
        RenderingNativeWrapper.SetFreeRAM(RAM);
    }

    /**
     * start recognition of markers. This can be called once the recognition manager has been instantiated
     * @param options   The recognition options telling whether you will be using local database or cloud recognition
     * @param listener  The object implementing the interface for receiving recognition events
     */
    @Override
    public void startRecognition(RecognitionOptions options, IRecognitionListener listener) {
        super.startRecognition(options,listener);
        // The current scene key is reset so the next GetSceneInfo cannot answer from a scene of
        // the earlier session.
        _dataProvider = new RenderingDataProvider(_context,options.getCloudInfo(), this,_deviceId);
        _sceneMarkerId ="";
        _scenePatternCode = -1;
    }

    /**
     * the marker callback function used for receiving the marker data from cloud or local recognition
     * @param marker    the recognized marker data received
     */
    @Override
    public void getMarkerCallback(Marker marker) {
        if (marker!=null){
            // Read before calling super so it reflects the state before this callback. The scene
            // lookup and the native MarkerFound happen only for a marker not yet listed and
            // without an AR logo.
            boolean isAlreadyEnabled = _markerIds.contains(marker.getMarkerId());//avoid false positives!
            super.getMarkerCallback(marker);//we let super act as it normally did
            if (!isAlreadyEnabled && !marker.isArLogoEnabled()){
                // Pattern code -1 stands for a marker without a logo, so the native key becomes
                // e.g. "m1_-1".
                _sceneInfo = GetSceneInfo(marker.getMarkerId(), -1);//get the related scene info
                //pass the event to the native code
                RenderingNativeWrapper.MarkerFound(marker.getMarkerId()+"_"+Integer.toString(-1));
            }
        }
    }

    /**
     * the AR logo found callback function of the recognition engine
     * @param markerId the marker id containing the recognized logo
     * @param patternCode  the logo pattern code contained in the marker
     */
    @Override
    public void ARLogoFound(String markerId, int patternCode){
        Log.e("BradavanARSdk", "ARLogo found: " + patternCode);
        // Native key format is markerId_patternCode, e.g. "m1" with 7 gives "m1_7". It is the same
        // format getMarkerCallback uses with -1.
        final String markerPatternId = markerId + "_" + Integer.toString(patternCode);
        super.ARLogoFound(markerId, patternCode);//we let super act as it normally did
        _sceneInfo = GetSceneInfo(markerId, patternCode); //get the scene attached to this logo
        //pass the event to the native code
        RenderingNativeWrapper.MarkerFound(markerPatternId);
    }

    /**
     * the find marker callback function receives the marker and related scene data from the cloud
     * if an AR code is sent rather than an ArLogo
     * @param marker    the marker from the cloud
     */
    @Override
    public void findMarkerCallback(Marker marker) {
        super.findMarkerCallback(marker);
        if (marker != null) {
            // The marker must be the rendering Marker subclass, otherwise this cast throws.
            List<MarkerScene> scenesFromCode = ((com.bradavan.ar.rendering.data.models.Marker)marker).getMarkerScenes();
            // Only the first scene is used, under pattern code -1. An empty list produces no scene
            // callback.
            if (scenesFromCode.size()>0) {//we simulate the fact that we are asking for the first scene of the array chosen by the cloud
                // That scene becomes the one looked for, so a late answer for another is dropped.
                _sceneMarkerId = marker.getMarkerId();
                _scenePatternCode = -1;
                getSceneInfoCallback(marker.getMarkerId(), -1, scenesFromCode.get(0), RenderingDataProvider.sceneJSONFromMarkerScenes(scenesFromCode.get(0)));
            }
        }
    }

    /**
     * gets information for the scene that correspond to the marker pattern passed as an argument. If not already looked for or buffered it will look by
     * requiring it to cloud or inside local data base
     * @param markerId             the id of the marker to which the logo belongs
     * @param patternCode          the code of the logo pattern
     * @return  the scene information
     */
    public SceneInfo GetSceneInfo(String markerId, int patternCode) {
        Log.e("RenderingManager", "GetSceneInfo(" + markerId + "," + patternCode + ")");

        // Guards against overlapping lookups. The caller gets null while either this manager or
        // the data provider still has a scene request in flight.
        if (_sceneInfoRequestRunning || ((RenderingDataProvider)_dataProvider).isGetSceneInfoRequestRunning())
            return null;
        _sceneInfoRequestRunning = true;

        //let's see if it's a different marker from the one we show currently
        if (!_sceneMarkerId.equals("")) {
            // A cached scene is returned only when marker id, pattern code and a loaded scene all
            // match.
            if (_sceneMarkerId.equals(markerId) && _scenePatternCode == patternCode && _sceneInfo!=null) {
                _sceneInfoRequestRunning = false;
                return _sceneInfo;
            }
            else if (!_sceneMarkerId.equals(markerId) || _scenePatternCode != patternCode) {
                // Switching to another marker or pattern drops the old scene and its media
                // elements, so files of the previous scene are not served for the new one.
                _sceneInfo = null;
                _mediaElements.clear();
            }
        }
        // The key is stored before the request so the scene callback can compare against it.
        _sceneMarkerId = markerId;
        _scenePatternCode = patternCode;

        ((RenderingDataProvider)_dataProvider).executeSceneInfoRequest(markerId, patternCode,"");

        // This flag covers only the synchronous part. The provider's own running flag, checked
        // above, covers the request after it is issued.
        _sceneInfoRequestRunning = false;

        // Null here means a request was issued. The scene arrives later through
        // getSceneInfoCallback.
        return null;
    }

    /**
     * Get a local mediafile path for the media element associated to this scene
     * @param idSource  the id of the mediaElement in the scene
     * @return  the full path of the mediafile for the mediaElement passed as argument
     */
    public String getMediaFilePath(String idSource){
        Log.e("RenderingManager", "getMediaFilePath(" + idSource + ")");
        // Locks the same map as getMediaElementCallback, which writes it from the data provider.
        synchronized (_mediaElements) {
            // An unknown id starts a fetch and returns null. The caller must ask again once the
            // callback has stored the element.
            if (!_mediaElements.containsKey(idSource))
                ((RenderingDataProvider) _dataProvider).executeGetMediaElement(idSource, _sceneMarkerId, _sceneInfo);
            else {
                MediaElement element = _mediaElements.get(idSource);
                if (element!=null)
                    return element.getLocalFilePath(_context);
            }

            return null;
        }
    }

    /**
     * the callback function used by the RenderingDataProvider to return a media element
     * @param mediaElement  the returned mediaElement
     */
    @Override
    public void getMediaElementCallback(MediaElement mediaElement) {
        synchronized (_mediaElements){
            // The first element stored for an id is kept and later ones for that id are ignored.
            // Null elements are never stored.
            if (mediaElement!=null && !_mediaElements.containsKey(mediaElement.getMediaId())){
                _mediaElements.put(mediaElement.getMediaId(),mediaElement);
            }
        }
    }


    /**
     * the callback function used by the RenderingDataProvider to return a scene information
     * @param markerId  The id of the marker that the scene comes from
     * @param patternCode   The pattern code of the marker of the scene
     * @param markerScene    The information stored in the marker for the scene (id, script version code etc.)
     * @param sceneJSON             The actual scene information containing the list of media elements, the geoZones etc.
     */
    @Override
    public void getSceneInfoCallback(String markerId, int patternCode, MarkerScene markerScene, JSONObject sceneJSON) {
        if (_sceneMarkerId.compareTo(markerId)!=0 || patternCode!=_scenePatternCode){
            //no longer the scene we are looking for
            _sceneInfoRequestRunning = false;
            return;
        }
        SceneInfo sceneInfo = new SceneInfo();

        if (sceneJSON == null) {
            // The empty scene carries SCENE_ENGINE_VERSION, so it always passes the version check
            // below.
            sceneInfo = createEmptyScene();
        }
        else {
            //bind the info to the scene info object
            sceneInfo.setSceneId(sceneJSON.optString("id"));
            sceneInfo.setRecognitionOnly(sceneJSON.optBoolean("noMediaElements"));
            sceneInfo.setEngineVersion(sceneJSON.optInt("engineVersion"));
            sceneInfo.setSceneScriptContent(sceneJSON.optString("scriptContent"));
            // When sceneJSON is non-null, markerScene must be non-null too, or these calls throw.
            sceneInfo.setDownloadDate(markerScene.getDownloadDate());
            sceneInfo.setCacheEnabled(markerScene.isCacheEnabled());

            JSONObject linkedContent = null;
            try{
                // A missing or JSON-null "linkedContent" leaves linked content unset. A parse
                // failure is only logged.
                if (!sceneJSON.isNull("linkedContent"))
                    linkedContent = sceneJSON.getJSONObject("linkedContent");
            } catch (Exception e) {
                Log.e("getSceneInfoCallback", "Impossible fare il parse di linkedContent");
            }
            if (linkedContent!=null)
                try {
                    sceneInfo.setRecognitionLinkedContentId(linkedContent.optInt("id"));
                    // getString throws on a missing "tableName". The catch then leaves the table
                    // and type unset while the id is already set.
                    sceneInfo.setRecognitionLinkedContentTable(linkedContent.getString("tableName"));
                    int typeCode = linkedContent.optInt("typeCode");
                    // Only type codes 2, 3 and 4 map to a type. Any other code leaves the type
                    // unset.
                    if (typeCode == 2)
                        sceneInfo.setRecognitionLinkedContentType(SceneInfo.SceneInfoLinkedContentType.GENERIC);
                    else if (typeCode == 3)
                        sceneInfo.setRecognitionLinkedContentType(SceneInfo.SceneInfoLinkedContentType.BUSINESSCARD);
                    else if(typeCode == 4)
                        sceneInfo.setRecognitionLinkedContentType(SceneInfo.SceneInfoLinkedContentType.ECARD);
                }
                catch (Exception e){}


        }

        // Only engine versions from 1 to SCENE_ENGINE_VERSION are accepted. A scene JSON without
        // "engineVersion" reads as 0 through optInt, so it is rejected and replaced by an empty
        // scene with an update notice.
        if (sceneInfo.getEngineVersion() > 0 && sceneInfo.getEngineVersion() <= SCENE_ENGINE_VERSION) {
            // The listener given to startRecognition must implement IRenderingListener, or this
            // cast throws.
            _sceneInfo = sceneInfo;
            ((IRenderingListener) _recognitionListener).sceneInfoLoaded(markerId, sceneInfo);
        }
        else {
            //scene was made with an engine version that this SDK doesn't know
            //so we don't load it but we show an update of app needed
            _sceneInfo = createEmptyScene();
            ((IRenderingListener) _recognitionListener).sceneEngineToUpdate();//we just advice to update
        }

        _sceneInfoRequestRunning = false;
    }

    /**
     * creates a dummy scene that is in case there is no need of synchronizing a scene
     * @return the dummy scene object
     */
    private SceneInfo createEmptyScene(){
        SceneInfo sceneInfo = new SceneInfo();
        sceneInfo.setSceneId("");
        sceneInfo.setRecognitionOnly(true);
        sceneInfo.setEngineVersion(SCENE_ENGINE_VERSION);
        sceneInfo.setCacheEnabled(true);
        sceneInfo.setDownloadDate(new Date());
        return sceneInfo;
    }

    /**
     * The callback function called by RenderingDataProvider if a mediaElement file has been dowloaded
     * @param mediaElement  the downloaded media element object
     * @param fileRelativePath  the local file path
     */
    @Override
    public void mediaElementFileReady(MediaElement mediaElement, String fileRelativePath) {
        if (mediaElement!=null)
            Log.e("!mediaElementFileReady", "mediaElementId=" + mediaElement.getMediaId() + " filePath=" + fileRelativePath);
        else
            Log.e("!mediaElementFileReady", "mediaElement is null!");
    }

    /**
     * The callback function called by RenderingDataProvider if a mediaElement file can't be dowloaded
     * @param mediaElement  the downloaded media element object
     * @param errorMessage  the error message sent by the server
     */
    @Override
    public void downloadMediaElementFileError(MediaElement mediaElement, String errorMessage) {
        if (mediaElement!=null)
            Log.e("!!downloadFileError!!", "mediaElementId=" + mediaElement.getMediaId() + " errorMessage=" + errorMessage);
        else
            Log.e("downloadMediaElement", "downloadMediaElementFileError mediaElement is null!");
    }


    /**
     * Handed to the native code once, in the constructor.
     */
    private static int _getSceneInfoEventMinIntervalMillisecs = 50;			//This represents the miminum interval of time between two consecutive sceneInfoLoaded events

    public static int SCENE_ENGINE_VERSION = 1;

    long maxRAM = Long.MAX_VALUE;							//very huge number for unlimited RAM memory usage
    private SceneInfo _sceneInfo;
    private String _sceneMarkerId= "";
    /**
     * -1 means no logo pattern, matching the key used for plain markers.
     */
    private int _scenePatternCode = -1;
    private HashMap<String, MediaElement> _mediaElements = new HashMap<String, MediaElement>();
    private boolean _sceneInfoRequestRunning=false;

    //java side events
    static public enum ArEventType{
        Click,
        DoubleClick
    }

    /**
     * The callback function called by the native code when rendering has finished setting up
     */
    public void SceneRenderReady(){
        ((IRenderingListener)_recognitionListener).sceneRenderReady();
    }

    /**
     * The callback function called by the native code when too much RAM has been used
     * This is for warning the user that rendering won't go properly
     */
    public void TooMuchRAM(String ramMessage){
        ((IRenderingListener)_recognitionListener).tooMuchRAM(ramMessage);
    }

    /**
     * Passes renderer events (like clicks) to the app through the listener
     */
    public void arEventHandler(String eventSource, ArEventType eventType, String sceneElementId){
        ((IRenderingListener)_recognitionListener).arEventHandler(eventSource,eventType,sceneElementId);
    }

    /**
     * callback function for checking if connection is available
     *
     * This must be a callback because checking connection is something that belongs to the OS
     */
    @Override
    public boolean isConnectionAvailable(Context context) {
        return _recognitionListener.isConnectionAvailable(context);
    }

    public void DynamicTextActorCreated(String dynamicFolderID, String textActorId, int textActorHandle){
        ((IRenderingListener)_recognitionListener).DynamicTextActorCreated(dynamicFolderID, textActorId, textActorHandle);
    }
}
