/*
 * Connects the Java side of the AR app to a native rendering library: it loads the native
 * libraries, declares the native entry points, and keeps static registries of Video and Audio
 * objects keyed by id. Registration methods such as VideoCreated, AudioCreated, GetSceneInfo and
 * GetMediaFile fill these registries and the scene bookkeeping maps. On each frame, RenderFrameW
 * pushes media status to native code, reads tracking state inherited from ARNativeWrapper,
 * advances a VideoAnimStateMachine and calls RenderFrame with either the tracked marker pose or a
 * floating-video pose. Playback changes are posted to the UI thread through the stored Activity.
 * SetPointerToMainActivity and SetRenderingManager must be called before any method that uses
 * them, or those methods throw NullPointerException.
 */
package com.bradavan.ar.rendering;

import android.app.Activity;
import android.util.Log;

import com.bradavan.ar.geo.GeoNativeWrapper;
import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.items.Marker;
import com.bradavan.ar.rendering.audio.Audio;
import com.bradavan.ar.rendering.data.SceneInfo;
import com.bradavan.ar.rendering.video.Video;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Inherits the tracking and projection helpers it calls without a qualifier (IsTracking,
 * CurrentMarker, ModelViewMatrix, ProjectionMatrix, _projectionMatrix and the projection setters)
 * from ARNativeWrapper.
 */
public class RenderingNativeWrapper extends ARNativeWrapper {

    static {
        // The shared C++ runtime is loaded first so that the rendering library, which is loaded
        // next, can resolve its dependency on it when the dynamic linker loads it.
        System.loadLibrary("c++_shared");
        System.loadLibrary("bradavan_rendering");
    }

    /**
     * Maps video id (mVideoID) to its Video, and audio id (mAudioID) to its Audio on the next
     * line. Each map is also the lock object for its own iteration and updates across threads.
     */
    public static HashMap<String,Video> VideoAssets = new HashMap<String,Video>();
    public static HashMap<String,Audio> AudioAssets = new HashMap<String,Audio>();

    /**
     * Buffers property values sent before the matching video exists, keyed by object name.
     * VideoCreated replays them. Applying a stored value does not remove it from its map.
     */
    public static HashMap<String,String> VideoLoopingParameters = new HashMap<>();
    public static HashMap<String,String> VideoRestartOnDetectionParameters = new HashMap<>();
    public static HashMap<String,String> VideoPlayOnlyOnceParameters = new HashMap<>();

    /**
     * Same buffering as the video maps, but for audio objects. AudioCreated replays these.
     */
    public static HashMap<String,String> AudioLoopingParameters = new HashMap<>();
    public static HashMap<String,String> AudioRestartOnDetectionParameters = new HashMap<>();
    public static HashMap<String,String> AudioPlayOnlyOnceParameters = new HashMap<>();

    private static int _lastCameraHeight = 0;

    /**
     * Used both to post work with runOnUiThread and as the context handed to Video.init and
     * Audio.init.
     */
    private static Activity _pointerToMainActivity;

    /**
     * Supplies SceneInfo lookups, media file paths and the scene/RAM/event notifications that this
     * wrapper forwards.
     */
    private static RenderingManager _renderingManager;
    public static void SetRenderingManager(RenderingManager rm) { _renderingManager = rm; }


    public static void SetPointerToMainActivity(Activity activity) {
        _pointerToMainActivity = activity;
    }

    public static native int GetOpenGlEsVersionNative();
    public static native void SetupRendering(int openGlVersion, String cachePath, long freeRAM);
    public static native void SetFreeRAM(long freeRAM);
    public static native void InitRendering(float[] projectionMatrix);
    public static native void UpdateProjectionMatrix(float[] projectionMatrix);
    /**
     * Receives the camera size, screen size, texture size and adjustment angle. The Java wrapper
     * UpdateRenderingW is the shown caller.
     */
    public static native void UpdateRendering(int width, int height, int desktop_width, int desktop_height, int texture_width, int texture_height, int adj_angle );
    public static native void UpdateRendering2();
    /**
     * RenderFrameW calls this with tracking=true plus a marker id, marker size and a 16-float
     * model-view matrix for a tracked or floating scene. With nothing to show, it passes
     * tracking=false, an empty id and -1 sizes.
     */
    public static native void RenderFrame(boolean tracking, String markerId, float markerWidth, float markerHeight, float[] mvMatrix);
    public static native void MarkerFound(String markerId);
    public static native void AddSceneInfo(String markerId, String sceneId, String script, int recLinkedContentId, String recLinkedContentTbId, boolean recognitionOnly);
    public static native void Create3DObject(String objId, String objPath, String markerId);
    public static native void SetTextActorText(int actorId, String text, boolean dynamic, int width,int height ,int width_unproc, int height_unproc, int letter_size);
    public static native void SetTextActorTextWithTitle(int actorId, String title, String text, boolean dynamic, boolean linkUsed,int width,int height ,int width_unproc, int height_unproc, int letter_size);
    public static native void ResetRendering();
    public static native void ClearRAM();
    public static native String IsRenderingMarkerScene(String markerId);
    public static native String ProcessTouchEvent(String eventType,float[] eventData);
    /**
     * statusData is the little-endian buffer built in UpdateAVStatus: 12 bytes for a video, 4 for
     * an audio.
     */
    public static native void SetAudioVideoStatus(String objId,byte[] statusData);
    public static native int GetExternTextureID(String videoId);
    public static native String GetVideoId(String videoMediaId);
    /**
     * RenderFrameW reads the result as four values: index 1 minus 0 gives the width, index 3 minus
     * 2 gives the height.
     */
    public static native float[] GetSceneExtent();

    /**
     * Runs checkReload on every registered video and then every audio on the UI thread. Each map
     * is locked only while it is iterated. UpdateRenderingW calls this on every rendering update.
     */
    public static void CheckAVReload() {
        //check here for av reload
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoAssets) {
                    for (Map.Entry<String, Video> videoEntry : VideoAssets.entrySet()) {
                        Video video = videoEntry.getValue();
                        video.checkReload();
                    }
                }
                synchronized (AudioAssets) {
                    for (Map.Entry<String, Audio> audioEntry : AudioAssets.entrySet()) {
                        Audio audio = audioEntry.getValue();
                        audio.checkReload();
                    }
                }
            }
        });
    }

    /**
     * Runs on the caller's thread, the render path, not the UI thread. For each video it rebinds
     * the GL texture id returned by native code, refreshes its state and sends a 12-byte status.
     * Each audio then gets a 4-byte status.
     */
    public static void UpdateAVStatus() {
        synchronized (VideoAssets) {
            for (Map.Entry<String, Video> videoEntry : VideoAssets.entrySet()) {
                Video video = videoEntry.getValue();
                //assign gl texture
                video.setGLTexture(GetExternTextureID(video.mVideoID));
                //update status (see Video::update method)
                video.update();
                //set as data buffer
                ByteBuffer bytes = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
                // Example of the normal branch: a numeric status of 2 for a 1920x1080 video
                // encodes as 02 00 00 00, 80 07 00 00, 38 04 00 00.
                if(video.IsVideoNull()){
                    //error status
                    bytes.putInt(5);
                    bytes.putInt(0);
                    bytes.putInt(0);
                    SetAudioVideoStatus(video.mVideoID, bytes.array());
                }
                else {
                    bytes.putInt(video.GetStatusNumericType());
                    bytes.putInt(video.GetVideoWidth());
                    bytes.putInt(video.GetVideoHeight());

                    SetAudioVideoStatus(video.mVideoID, bytes.array());
                }
            }
        }

        synchronized (AudioAssets) {
            for (Map.Entry<String, Audio> audioEntry : AudioAssets.entrySet()) {
                Audio audio = audioEntry.getValue();
                //update status (see Audio::update method)
                audio.update();
                //set as data buffer
                ByteBuffer bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                // An audio without an underlying player gets the same status 5 as a null video, as
                // a single int.
                if(audio.getAudio() == null){
                    //error status
                    bytes.putInt(5);
                    SetAudioVideoStatus(audio.mAudioID, bytes.array());
                }
                else {
                    bytes.putInt(audio.getAudio().getStatus().getNumericType());
                    SetAudioVideoStatus(audio.mAudioID, bytes.array());
                }
            }
        }

    }

    /**
     * Looks up the scene for the target and pattern code when the runnable runs, then plays every
     * video whose mSceneID equals that scene id. An unknown scene does nothing.
     */
    public static void PlayVideo(String f_target, int f_patternCode) {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SceneInfo sceneInfo = _renderingManager.GetSceneInfo(f_target, f_patternCode);
                if (sceneInfo != null) {
                    String sceneId = sceneInfo.getSceneId();
                    //if scene loaded
                    synchronized (VideoAssets) {
                        for (Map.Entry<String, Video> videoEntry : VideoAssets.entrySet()) {
                            Video video = videoEntry.getValue();
                            if (video.mSceneID.compareTo(sceneId) == 0) {
                                video.play(false);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Mirrors PlayVideo for audio objects of the matched scene.
     */
    public static void PlayAudio(String f_target, int f_patternCode) {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SceneInfo sceneInfo = _renderingManager.GetSceneInfo(f_target, f_patternCode);
                if (sceneInfo != null) {
                    String sceneId = sceneInfo.getSceneId();
                    //if scene loaded
                    synchronized (AudioAssets) {
                        for (Map.Entry<String, Audio> audioEntry : AudioAssets.entrySet()) {
                            Audio audio = audioEntry.getValue();
                            if (audio.mSceneID.compareTo(sceneId) == 0) {
                                audio.play();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The pause only happens when the scene is found and nothing is tracked at the moment the UI
     * thread runs it. While a marker is tracked, the request is dropped, not deferred.
     */
    public static void PauseVideo(String f_target, int f_patternCode) {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SceneInfo sceneInfo = _renderingManager.GetSceneInfo(f_target, f_patternCode);
                if ((sceneInfo != null) && (!ARNativeWrapper.IsTracking())) {
                    String sceneId = sceneInfo.getSceneId();
                    //if scene loaded
                    synchronized (VideoAssets) {
                        for (Map.Entry<String, Video> videoEntry : VideoAssets.entrySet()) {
                            Video video = videoEntry.getValue();
                            if (video.mSceneID.compareTo(sceneId) == 0) {
                                video.pause_video();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Same tracking guard as PauseVideo, applied to audio objects of the matched scene.
     */
    public static void PauseAudio(String f_target, int f_patternCode) {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SceneInfo sceneInfo = _renderingManager.GetSceneInfo(f_target, f_patternCode);
                if ((sceneInfo != null) && (!ARNativeWrapper.IsTracking())) {
                    String sceneId = sceneInfo.getSceneId();
                    //if scene loaded
                    synchronized (AudioAssets) {
                        for (Map.Entry<String, Audio> audioEntry : AudioAssets.entrySet()) {
                            Audio audio = audioEntry.getValue();
                            if (audio.mSceneID.compareTo(sceneId) == 0) {
                                audio.pause_audio();
                            }
                        }
                    }
                }
            }
        });
    }


    /**
     * Only the exact, case-sensitive string "true" enables looping. "TRUE", "1" or any other value
     * disables it. A null f_value throws NullPointerException at compareTo.
     */
    public static void SetVideoLoop(String f_object_name, String f_value) {
        // value = true or false
        synchronized (VideoAssets) {
            // video exist
            Video video = VideoAssets.get(f_object_name);
            if (video != null) {
                // If the video is not registered yet, the raw string is kept so that VideoCreated
                // can apply it once the video exists.
                if (f_value.compareTo("true") == 0)
                    video.SetLooping(true);
                else
                    video.SetLooping(false);
            }
            // if video ain't exist we must store the values
            else {
                VideoLoopingParameters.put(f_object_name, f_value);
            }
        }
    }

    /**
     * Same rule as SetVideoLoop: exactly "true" enables the flag, and for an unregistered id the
     * value is buffered.
     */
    public static void SetVideoRestartOnDetection(String f_object_name, String f_value) {
        // value = true or false
        synchronized (VideoAssets) {
            // video exist
            Video video = VideoAssets.get(f_object_name);
            if (video != null) {
                if (f_value.compareTo("true") == 0)
                    video.SetRestartOnDetection(true);
                else
                    video.SetRestartOnDetection(false);
            }
            // if video ain't exist we must store the values
            else {
                VideoRestartOnDetectionParameters.put(f_object_name, f_value);
            }
        }
    }

    /**
     * Same "true"-only parsing and buffering rule, for the play-only-once flag.
     */
    public static void SetVideoPlayOnlyOnce(String f_object_name, String f_value) {
        // value = true or false
        synchronized (VideoAssets) {
            // video exist
            Video video = VideoAssets.get(f_object_name);
            if (video != null) {
                if (f_value.compareTo("true") == 0)
                    video.SetPlayOnlyOnce(true);
                else
                    video.SetPlayOnlyOnce(false);
            }
            // if video ain't exist we must store the values
            else {
                VideoPlayOnlyOnceParameters.put(f_object_name, f_value);
            }
        }
    }

    /**
     * Applies or buffers the restart-on-detection flag for audio, under the AudioAssets lock on
     * the caller's thread.
     */
    public static void SetAudioRestartOnDetection(String f_object_name, String f_value) {
        // value = true or false
        synchronized (AudioAssets) {
            // audio exist
            Audio audio = AudioAssets.get(f_object_name);
            if (audio != null) {
                if (f_value.compareTo("true") == 0)
                    audio.SetRestartOnDetection(true);
                else
                    audio.SetRestartOnDetection(false);
            }
            // if audio ain't exist we must store the values
            else {
                AudioRestartOnDetectionParameters.put(f_object_name, f_value);
            }
        }
    }

    public static void SetAudioLoop(String f_object_name, String f_value) {
        // value = true or false
        // Unlike the other setters, this one runs on the UI thread, so its stored value may land
        // after AudioCreated has already checked the map.
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (AudioAssets) {
                    // audio exist
                    Audio audio = AudioAssets.get(f_object_name);
                    if (audio != null) {
                        if (f_value.compareTo("true") == 0)
                            audio.SetLooping(true);
                        else
                            audio.SetLooping(false);
                    }
                    // if audio ain't exist we must store the values
                    else {
                        AudioLoopingParameters.put(f_object_name, f_value);
                    }
                }
            }
        });
    }

    /**
     * Applies or buffers the play-only-once flag for audio on the caller's thread.
     */
    public static void SetAudioPlayOnlyOnce(String f_object_name, String f_value) {
        // value = true or false
        synchronized (AudioAssets) {
            // audio exist
            Audio audio = AudioAssets.get(f_object_name);
            if (audio != null) {
                if (f_value.compareTo("true") == 0)
                    audio.SetPlayOnlyOnce(true);
                else
                    audio.SetPlayOnlyOnce(false);
            }
            // if audio ain't exist we must store the values
            else {
                AudioPlayOnlyOnceParameters.put(f_object_name, f_value);
            }
        }
    }

    /**
     * Dispatches on exact property names "onlyonce", "loop" and "restartondetection". Any other
     * name is ignored without effect. Only "loop" goes through the UI-thread setter.
     */
    public static void SetAudioProperty(String f_object_name, String f_propertyName, String f_value) {
        // value = true or false

        if (f_propertyName.compareTo("onlyonce") == 0)
            SetAudioPlayOnlyOnce(f_object_name, f_value);
        else if (f_propertyName.compareTo("loop") == 0)
            SetAudioLoop(f_object_name, f_value);
        else if (f_propertyName.compareTo("restartondetection") == 0)
            SetAudioRestartOnDetection(f_object_name, f_value);
    }

    /**
     * The texture id is fetched from native code before the Video is built, so the native video
     * object must already exist for this id. The video is registered before buffered properties
     * are replayed, so the setters find it and apply the values directly rather than buffering
     * them again.
     */
    public static void VideoCreated(String f_sceneId, String f_videoId, String f_filePath, String f_mediaId, boolean f_loadContent) {
        Log.e("BradavanAR","Video Created sceneId = " + f_sceneId + ", id = " + f_videoId + ", url = " + f_filePath + ", mediaId = " + f_mediaId);
        int textureId = GetExternTextureID(f_videoId);
        final Video video = new Video();
        video.init(f_mediaId, f_filePath, _pointerToMainActivity, textureId);

        video.setData(0, f_loadContent);
        video.mVideoID = f_videoId;
        video.mSceneID = f_sceneId;
        synchronized (VideoAssets) {
            VideoAssets.put(video.mVideoID, video);
        }
        //
        //-------------------------------------------------
        // video properties
        // if the value of video looping already set we apply it
        synchronized (VideoLoopingParameters) {
            // The size check only short-circuits the lookup. The outcome depends on containsKey.
            if ((VideoLoopingParameters.size() != 0) && (VideoLoopingParameters.containsKey(f_videoId)))
                SetVideoLoop(f_videoId, VideoLoopingParameters.get(f_videoId));
        }
        // if the value of video restartOnDetection already set we apply it
        synchronized (VideoRestartOnDetectionParameters) {
            if ((VideoRestartOnDetectionParameters.size() != 0) && (VideoRestartOnDetectionParameters.containsKey(f_videoId)))
                SetVideoRestartOnDetection(f_videoId, VideoRestartOnDetectionParameters.get(f_videoId));
        }
        // if the value of video playonlyonce already set we apply it
        synchronized (VideoPlayOnlyOnceParameters) {
            if ((VideoPlayOnlyOnceParameters.size() != 0) && (VideoPlayOnlyOnceParameters.containsKey(f_videoId)))
                SetVideoPlayOnlyOnce(f_videoId, VideoPlayOnlyOnceParameters.get(f_videoId));
        }
        //-------------------------------------------------
        //
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoAssets) {
                    video.createVideoSurface();
                }
            }
        });
    }

    /**
     * Unlike VideoCreated, setData always receives true here, so audio content is requested
     * without a caller-provided flag.
     */
    public static void AudioCreated(String f_sceneId, String f_audioId, String f_filePath, String f_mediaId) {
        final Audio audio = new Audio();
        audio.init(f_mediaId, f_filePath, _pointerToMainActivity);

        audio.setData(0, true);
        audio.mAudioID = f_audioId;
        audio.mSceneID = f_sceneId;
        synchronized (AudioAssets) {
            AudioAssets.put(audio.mAudioID, audio);
        }
        //
        //-------------------------------------------------
        // audio properties
        // if the value of audio looping already set we apply it
        synchronized (AudioLoopingParameters) {
            // SetAudioLoop only posts a runnable. Because it is queued before the checkReload
            // runnable below, the UI thread applies looping before that reload check runs.
            if ((AudioLoopingParameters.size() != 0) && (AudioLoopingParameters.containsKey(f_audioId)))
                SetAudioLoop(f_audioId, AudioLoopingParameters.get(f_audioId));
        }
        // if the value of audio restartOnDetection already set we apply it
        synchronized (AudioRestartOnDetectionParameters) {
            if ((AudioRestartOnDetectionParameters.size() != 0) && (AudioRestartOnDetectionParameters.containsKey(f_audioId)))
                SetAudioRestartOnDetection(f_audioId, AudioRestartOnDetectionParameters.get(f_audioId));
        }
        // if the value of audio playonlyonce already set we apply it
        synchronized (AudioPlayOnlyOnceParameters) {
            if ((AudioPlayOnlyOnceParameters.size() != 0) && (AudioPlayOnlyOnceParameters.containsKey(f_audioId)))
                SetAudioPlayOnlyOnce(f_audioId, AudioPlayOnlyOnceParameters.get(f_audioId));
        }
        //-------------------------------------------------
        //
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Triggers the first load check for the new audio on the UI thread.
                audio.checkReload();
            }
        });
    }

    /**
     * The static synchronized modifier only guards the posting of the runnable. The pause itself
     * runs later on the UI thread without the class lock.
     */
    public static synchronized void FullPauseAllAudioVideos() {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoAssets) {
                    for (Map.Entry<String, Video> videoEntry : VideoAssets.entrySet()) {
                        Video video = videoEntry.getValue();
                        video.pause();
                    }
                }
                synchronized (AudioAssets) {
                    for (Map.Entry<String, Audio> audioEntry : AudioAssets.entrySet()) {
                        Audio audio = audioEntry.getValue();
                        audio.pause();
                    }
                }
            }
        });
    }

    /**
     * On the UI thread, videos of other scenes are fully stopped and audios of other scenes are
     * stopped. Media of f_scene_id are resumed only if a marker is tracked and they are neither
     * playing nor at their end.
     */
    public static synchronized void PauseAllAudioVideosExcept(String f_scene_id){
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoAssets) {
                    for (Map.Entry<String, Video> videoEntry : VideoAssets.entrySet()) {
                        Video video = videoEntry.getValue();
                        //stop videos of other scenes
                        if (video.mSceneID.compareTo(f_scene_id) != 0) video.fullstop();
                        else {
                            // The resume condition is checked per object. Media that reached their
                            // end stay stopped even while tracking continues.
                            if (ARNativeWrapper.IsTracking() && !video.isVideoPlaying() && !video.ReachedEnd()) {
                                video.play(false);
                            }
                            //
                            latest_marker_has_video = true;
                            latest_marker_video = f_scene_id;
                        }
                    }
                }
                synchronized (AudioAssets) {
                    for (Map.Entry<String, Audio> audioEntry : AudioAssets.entrySet()) {
                        Audio audio = audioEntry.getValue();
                        //stop audios of other scenes
                        if (audio.mSceneID.compareTo(f_scene_id) != 0) audio.stop();
                        else {
                            if (ARNativeWrapper.IsTracking() && !audio.isAudioPlaying() && !audio.ReachedEnd()) {
                                audio.play();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The floating-video flags are cleared on the caller's thread right away, while the pausing
     * happens later on the UI thread.
     */
    public static synchronized void PauseAllAudioVideos() {
        latest_marker_has_video = false;
        latest_marker_video = "";
        //
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoAssets) {
                    for (Map.Entry<String, Video> videoEntry : VideoAssets.entrySet()) {
                        Video video = videoEntry.getValue();
                        // A video seeks back to 0 before it is paused, while an audio is paused
                        // first and then rewound. Either way, objects with restart-on-detection
                        // start from the beginning next time.
                        if (video.RestartOnDetection())
                            video.SeekTo(0);
                        video.pause_video();
                    }
                }
                synchronized (AudioAssets) {
                    for (Map.Entry<String, Audio> audioEntry : AudioAssets.entrySet()) {
                        Audio audio = audioEntry.getValue();
                        audio.pause_audio();
                        if (audio.RestartOnDetection())
                            audio.SeekTo(0L);
                    }
                }
            }
        });
    }

    /**
     * Fully stops every video and stops every audio without closing them, so all entries stay
     * registered and can be replayed.
     */
    public static synchronized void StopAllAudioVideos2() {
        latest_marker_has_video = false;
        latest_marker_video = "";
        //
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoAssets) {
                    for (Map.Entry<String, Video> videoEntry : VideoAssets.entrySet()) {
                        Video video = videoEntry.getValue();
                        video.fullstop();
                    }
                }
                synchronized (AudioAssets) {
                    for (Map.Entry<String, Audio> audioEntry : AudioAssets.entrySet()) {
                        Audio audio = audioEntry.getValue();
                        audio.stop();
                    }
                }
            }
        });
    }

    /**
     * Returns false as soon as any registered video or audio, from any scene, reports playing or
     * not ready. It returns true only when none does, which includes empty registries.
     */
    public static boolean HasSceneAnimationEnded(int a_scene_id) {
        synchronized (VideoAssets) {
            for (Map.Entry<String, Video> videoEntry : VideoAssets.entrySet()) {
                Video video = videoEntry.getValue();
                if (video.isVideoPlayingorNotReady()) return false;
            }
        }
        synchronized (AudioAssets) {
            for (Map.Entry<String, Audio> audioEntry : AudioAssets.entrySet()) {
                Audio audio = audioEntry.getValue();
                if (audio.isAudioPlayingorNotReady()) return false;
            }
        }
        return true;
    }

    /**
     * Rebinds each video to the texture id native code now reports, resets it with its stored
     * media id and URL, marks it for loading and recreates its surface. Each audio is reset and
     * reloaded the same way.
     */
    public static synchronized void ReloadAllAudioVideos() {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoAssets) {
                    for (Map.Entry<String, Video> videoEntry : VideoAssets.entrySet()) {
                        Video video = videoEntry.getValue();
                        video.setGLTexture(GetExternTextureID(video.mVideoID));
                        video.reset(video.mMediaId, video.mMediaUrl);
                        video.mLoadRequested = true;
                        video.createVideoSurface();
                    }
                }
                synchronized (AudioAssets) {
                    for (Map.Entry<String, Audio> audioEntry : AudioAssets.entrySet()) {
                        Audio audio = audioEntry.getValue();
                        audio.reset(audio.mMediaId, audio.mMediaUrl);
                        audio.mLoadRequested = true;
                        audio.checkReload();
                    }
                }
            }
        });
    }

    /**
     * Pauses and then closes every video and audio. The objects stay in the maps, so later calls
     * still reach them.
     */
    public static synchronized void StopAllAudioVideos()
    {
        latest_marker_has_video = false;
        latest_marker_video = "";
        //
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoAssets) {
                    for (Map.Entry<String, Video> videoEntry : VideoAssets.entrySet()) {
                        Video video = videoEntry.getValue();
                        video.pause_video();
                        video.close();
                    }
                }
                synchronized (AudioAssets) {
                    for (Map.Entry<String, Audio> audioEntry : AudioAssets.entrySet()) {
                        Audio audio = audioEntry.getValue();
                        audio.pause_audio();
                        audio.close();
                    }
                }
            }
        });
    }

    /**
     * Native rendering is initialised with the current projection matrix first. Only then are
     * media reloaded, so the texture ids read in ReloadAllAudioVideos come from the initialised
     * renderer.
     */
    public static void InitRenderingW () {
        InitRendering(ProjectionMatrix());
        ReloadAllAudioVideos();
    }

    /**
     * Stores the angle for RenderFrameW, posts a reload check, sets the state machine scale factor
     * from the screen aspect, then updates native rendering and the geo camera projection.
     */
    public static void UpdateRenderingW (int camera_w, int camera_h, int screen_w, int screen_h, int texture_w, int texture_h, int adj_angle, int rotation ) {
        latest_angle = adj_angle;
        CheckAVReload();
        //
        //work on scaling
        float screen_w_f = 1.0f * screen_w;
        float screen_h_f = 1.0f * screen_h;
        float larger_side = Math.max(screen_w_f,screen_h_f);
        float shorter_side = Math.min(screen_w_f,screen_h_f);
        // The ratio ignores orientation because it always divides the longer side by the shorter
        // one. Example: 1920x1080 gives 1.778, so mul_factor = 1.778 - 1.7 + 1.25 = 1.328. A 4:3
        // screen gives 1.333 - 0.45 = 0.883.
        float larger_ratio = larger_side/shorter_side;
        float mul_factor = larger_ratio - 1.7f + 1.25f;
        latest_videoanimstatemachine.set_mul_factor(mul_factor);
        //
        UpdateRendering(camera_w,camera_h,screen_w,screen_h,texture_w,texture_h,adj_angle);
        //
        GeoNativeWrapper.UpdateProjectionCamera(camera_w,camera_h,texture_w,texture_h,rotation);
    }

    /**
     * Sets the field-of-view angles in the parent, reads back the resulting matrix into the
     * inherited _projectionMatrix buffer, pushes it to native code, then lets native rendering
     * refresh.
     */
    public static synchronized void InitProjectionMatrix (float fovwRad, float fovhRad) {
        SetProjectionMatrixFOVs(fovwRad, fovhRad);
        GetProjectionMatrix (_projectionMatrix);
        UpdateProjectionMatrix (_projectionMatrix);
        UpdateRendering2();
    }

    /**
     * Same sequence as the field-of-view overload, but the projection is derived from focal
     * lengths and principal point.
     */
    public static synchronized void InitProjectionMatrix (float fx, float fy, float cx, float cy) {
        SetProjectionMatrixFocals(fx, fy, cx, cy);
        GetProjectionMatrix (_projectionMatrix);
        UpdateProjectionMatrix (_projectionMatrix);
        UpdateRendering2();
    }

    /**
     * floating_video_enabled lets the scene stay drawn after tracking is lost.
     * floating_only_video_in_scene additionally limits that to scenes with a single media element.
     */
    public static void EnableFloatingVideo( boolean f_floating_video_enabled, boolean f_floating_only_video_in_scene ) {
        floating_video_enabled = f_floating_video_enabled;
        floating_only_video_in_scene = f_floating_only_video_in_scene;
    }

    //
    private static int latest_angle = 0;
    private static String latest_active_marker_original_id = "";
    /**
     * Holds the id of the last tracked marker in the form "<id>_<patternCode>", for example
     * "abc_3". It is not cleared when tracking is lost, so floating rendering can keep using it.
     */
    public static String latest_active_marker = "";
    private static VideoAnimStateMachine latest_videoanimstatemachine = new VideoAnimStateMachine();
    /**
     * Overrides the angle used by the state machine until the next UpdateRenderingW call stores a
     * new one.
     */
    public static void forceVideoAngle ( int f_latest_angle ) {
        latest_angle = f_latest_angle;
    }
    private static float[] scene_extent = null;
    private static boolean floating_video_enabled = false;
    private static boolean floating_only_video_in_scene = false;
    /**
     * Set by PauseAllAudioVideosExcept, and cleared by the pause/stop-all methods or when
     * RenderFrameW finds the scene's video no longer playing.
     */
    private static boolean latest_marker_has_video = false;
    public static String latest_marker_video = "";
    /**
     * Counts GetMediaFile calls per scene id, so repeated calls for the same scene raise it. It is
     * read by the only-video-in-scene filter.
     */
    private static HashMap<String,Integer> scene_elements_number = new HashMap<>();
    /**
     * Maps a marker id to its scene id. It is filled by GetSceneInfo only for scenes that have
     * script content.
     */
    private static HashMap<String,String> marker_scene = new HashMap<>();
    /**
     * Runs once per frame: sends media status, decides between the tracked and floating paths,
     * advances the state machine by a fixed step and issues exactly one RenderFrame call.
     */
    public static void RenderFrameW (){
        //
        UpdateAVStatus();
        //
        boolean tracking = false;
        String tracked_marker_id = "";
        //
        tracking = IsTracking();
        //
        latest_videoanimstatemachine.m_screen_angle = latest_angle;
        //
        if ( tracking ) {
            // The model-view matrix is refreshed before the current marker and its matrix are
            // read, so both come from the same tracking update.
            UpdateModelViewMatrix();
            Marker cur_marker = CurrentMarker();
            if(cur_marker == null) tracking = false;
            else {
                // Builds the same "<id>_<patternCode>" key that IsSceneReady passes to native code
                // and that marker_scene is keyed by.
                String markerId = cur_marker.getId() + "_" + Integer.toString(cur_marker.getPatternCode());
                tracked_marker_id = markerId;
                //
                latest_active_marker_original_id = cur_marker.getId();
                latest_active_marker = markerId;
                latest_videoanimstatemachine.m_marker_w = cur_marker.getWidth();
                latest_videoanimstatemachine.m_marker_h = cur_marker.getHeight();
                //
                latest_videoanimstatemachine.m_latest_tracked_mv = ModelViewMatrix();
                //
                if(latest_videoanimstatemachine.m_latest_tracked_mv == null) {
                    //reset the ModelView matrix if track lost
                    latest_videoanimstatemachine.m_latest_tracked_mv = eye4x4();
                    //
                    tracking = false;
                }
                // The state machine enters TRACKING even when the matrix was missing. In that
                // case, tracking is now false, so the frame is drawn through the non-tracking
                // branch.
                latest_videoanimstatemachine.gotoState(latest_videoanimstatemachine.TRACKING);
            }
        } else {
            if ( floating_video_enabled ) {
                // The extent is re-read every non-tracking frame. Example: an extent of -1, 1,
                // -0.5, 0.5 gives a scene width of 2, a height of 1 and a centre of (0, 0).
                scene_extent = GetSceneExtent();
                //
                latest_videoanimstatemachine.m_scene_w = scene_extent[1] - scene_extent[0];
                latest_videoanimstatemachine.m_scene_h = scene_extent[3] - scene_extent[2];
                latest_videoanimstatemachine.m_scene_cx = ( scene_extent[1] + scene_extent[0] ) / 2.0f;
                latest_videoanimstatemachine.m_scene_cy = ( scene_extent[3] + scene_extent[2] ) / 2.0f;
                //
                if(latest_angle == 90) latest_videoanimstatemachine.gotoState(latest_videoanimstatemachine.PORTRAIT);
                else if(latest_angle == 180) latest_videoanimstatemachine.gotoState(latest_videoanimstatemachine.LANDSCAPE);
                else if(latest_angle == 270)latest_videoanimstatemachine.gotoState(latest_videoanimstatemachine.PORTRAIT);
                else latest_videoanimstatemachine.gotoState(latest_videoanimstatemachine.LANDSCAPE);
                //
                //check if video is still playing or not
                if(latest_marker_has_video) {
                    // Once a video of the remembered scene is found not playing, the flag drops.
                    // Floating rendering then stops until PauseAllAudioVideosExcept sets it again.
                    if(!latest_marker_video.isEmpty()) {
                        synchronized (VideoAssets) {
                            for (Map.Entry<String, Video> videoEntry : VideoAssets.entrySet()) {
                                Video video = videoEntry.getValue();
                                if (video.mSceneID.compareTo(latest_marker_video) == 0) {
                                    if(!video.isVideoPlaying()){
                                        //video has stopped
                                        latest_marker_has_video = false;
                                    }
                                }
                            }
                        }
                    }
                }
                //
            }
        }
        // The state machine advances by a constant 0.03 per frame, whatever time actually elapsed.
        latest_videoanimstatemachine.update(0.03f);
        //
        //check if floating video and only in scene video filters are set
        boolean do_render = true;
        // When the only-video-in-scene filter is on and nothing is tracked, floating rendering is
        // suppressed if the last marker's scene had more than one GetMediaFile call. For example,
        // a video plus a 3D model counts as 2, so the frame is not drawn.
        if( floating_only_video_in_scene && (!tracking) ) {
            if(marker_scene.containsKey(latest_active_marker)){
                String scene_name = marker_scene.get(latest_active_marker);
                if(scene_elements_number.containsKey(scene_name)) {
                    int scene_num_elems = scene_elements_number.get(scene_name);
                    if(scene_num_elems > 1) do_render = false;
                }
            }
        }
        //
        if(tracking)
            RenderFrame(true,tracked_marker_id,latest_videoanimstatemachine.m_marker_w,latest_videoanimstatemachine.m_marker_h,latest_videoanimstatemachine.m_current_mv);
        else {
            // Floating rendering needs all four conditions: the feature is enabled, a marker was
            // seen before, its scene still has a playing video, and the filter allows it. It
            // reuses the last marker size and the state machine's current matrix.
            if (floating_video_enabled && (!latest_active_marker.isEmpty()) && (latest_marker_has_video) && do_render) {
                RenderFrame(true, latest_active_marker, latest_videoanimstatemachine.m_marker_w, latest_videoanimstatemachine.m_marker_h, latest_videoanimstatemachine.m_current_mv);
            }
            else {
                // Nothing is drawn for a marker, but the current matrix is still passed.
                RenderFrame(false, "", -1.f, -1.f, latest_videoanimstatemachine.m_current_mv);
            }
        }
    }

    /**
     * Ids with two "_" parts use the whole id and pattern code -1. Example: "abc_12" gives scene
     * "abc_12" with code -1. With three or more parts, the first two form the scene id and the
     * third is the pattern code. For "abc_12_7", the scene is "abc_12" and the code is 7.
     */
    public static void GetSceneInfo(String markerId) {
        int patternCode;
        String[] elems = markerId.split("_");
        String sceneId = markerId;
        if(elems.length == 2) {
            patternCode = -1;
        }
        else{
            sceneId = elems[0] + "_" + elems[1]; //old style id
            // Integer.decode also accepts 0x, # and leading-zero octal forms, so a part "010"
            // decodes to 8. A non-numeric part throws NumberFormatException.
            patternCode = Integer.decode(elems[2]);
        }
        SceneInfo sceneInfo = _renderingManager.GetSceneInfo(sceneId, patternCode);
        // Only scenes with non-empty script content are sent to native code and remembered in
        // marker_scene. Others leave no trace.
        if (sceneInfo != null && sceneInfo.getSceneScriptContent().length() != 0) {
            AddSceneInfo(markerId,sceneInfo.getSceneId(),sceneInfo.getSceneScriptContent(), sceneInfo.getRecognitionLinkedContentId(), sceneInfo.getRecognitionLinkedContentTable(), sceneInfo.isRecognitionOnly());
            //
            marker_scene.put(markerId, sceneInfo.getSceneId());
        }
    }

    /**
     * The per-scene counter is incremented before any check, so it also counts objects that end up
     * not being created.
     */
    public static void GetMediaFile(String objectId, String mediaId, String sceneId) {
        //
        if(!scene_elements_number.containsKey(sceneId)){
            scene_elements_number.put(sceneId,1);
        } else {
            Integer value = scene_elements_number.get(sceneId);
            value = value + 1;
            scene_elements_number.put(sceneId,value);
        }
        //
        String objFile = _renderingManager.getMediaFilePath(mediaId);
        // The native 3D object is created only when the media path resolves and the object, media
        // and scene ids are all non-empty. Otherwise the call returns without feedback.
        if (objFile != null && objectId != null && !objectId.isEmpty()) {
            if (mediaId != null && !mediaId.isEmpty() && sceneId != null && !sceneId.isEmpty()) {
                Log.w("Create3DObject","call native Create3DObject");
                Create3DObject(objectId, objFile, sceneId);
            }
        }
    }

    /**
     * The rendering manager is told on the UI thread. The scene extent is cached on the caller's
     * thread right away.
     */
    public static void SceneLoaded() {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _renderingManager.SceneRenderReady();
            }
        });
        //
        scene_extent = GetSceneExtent();
    }

    /**
     * Forwards the object id to the rendering manager unchanged.
     */
    public static void TooMuchRAM(String objID) {
        _renderingManager.TooMuchRAM(objID);
    }

    /**
     * Every scene command is reported as a Click event, with eventData passed through as the
     * payload.
     */
    public static void SceneCommand(String objectName, String eventData) {
        _renderingManager.arEventHandler(objectName, RenderingManager.ArEventType.Click, eventData);
    }

    /**
     * Native code returns a "|"-separated string: the first field says whether the scene is ready,
     * and the rest are media ids. Pattern.quote is needed because split takes a regular
     * expression, where | means alternation.
     */
    public static boolean IsSceneReady(String markerId, int patternCode) {
        String result = IsRenderingMarkerScene(markerId + "_" + Integer.toString(patternCode));
        String[] elems = result.split(Pattern.quote("|"));
        boolean returnValue;
        returnValue = elems[0].compareTo("true") == 0; // elems[0] = boolean value which says if the scene is ready or not

        //see if scene contains videos or audios that are playing
        for (int i = 1; i < elems.length; i++) {
            synchronized (VideoAssets) {
                for (Map.Entry<String, Video> videoEntry : VideoAssets.entrySet()) {
                    Video video = videoEntry.getValue();
                    // Matching uses mMediaId, not the video or audio id used as the map key.
                    if (video != null && video.mMediaId.compareTo(elems[i]) == 0) {
                        if (video.isVideoPlayingorNotReady()) {
                            returnValue = false;
                        }
                    }
                    if (video == null) {
                        returnValue = false;
                    }
                }
            }
            synchronized (AudioAssets) {
                for (Map.Entry<String, Audio> audioEntry : AudioAssets.entrySet()) {
                    Audio audio = audioEntry.getValue();
                    if (audio != null && audio.mMediaId.compareTo(elems[i]) == 0) {
                        if (audio.isAudioPlayingorNotReady()) {
                            returnValue = false;
                        }
                    }
                    if (audio == null) {
                        returnValue = false;
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * Forwards the text actor's id, text and object id to the rendering manager.
     */
    public static void DynamicTextActorCreated(String id, String text, int objectId) {
        _renderingManager.DynamicTextActorCreated(id,text,objectId);
    }
}
