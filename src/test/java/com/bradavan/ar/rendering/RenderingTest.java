/*
 * Runs the rendering layer end to end under Robolectric. A local web API server holds one marker
 * "mk_1" with database code "shop", its scene "sc_1" and a media file "video1". A host fragment
 * starts continuous cloud recognition, and the shadowed native wrappers report marker sightings
 * and record what the manager passes to the renderer. The tests cover how scenes are loaded and
 * cached, how engine versions and logo pattern codes choose a scene, how media files are fetched
 * and become scene objects, how video and audio states follow renderer commands and go back each
 * frame, how the GL loop uses the tracked pose, and how cache cleanup drops scenes. setUp grants
 * the license and starts the server, and tearDown stops the server and resets the license.
 */
package com.bradavan.ar.rendering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.FrameLayout;

import com.bradavan.Await;
import com.bradavan.Events;
import com.bradavan.Licensed;
import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.RecognitionFragment;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.rendering.data.LocalRenderingService;
import com.bradavan.ar.rendering.data.SceneInfo;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.video.TexturePlayback;
import com.bradavan.stubs.ShadowARNativeWrapper;
import com.bradavan.stubs.ShadowRenderingNativeWrapper;
import com.bradavan.stubs.WebApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RenderingTest {
    /**
     * Sixteen values handed over with each sighting. The GL loop test expects the renderer to
     * receive them unchanged as its model-view matrix, and expects entry 14, here -3, to become -2
     * once the video floats.
     */
    private static final float[] POSE = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0.1f, 0.2f, -3, 1};

    /** A host's fragment: it builds the rendering manager before the fragment builds a plain one. */
    public static class ArFragment extends RecognitionFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // This must run before super.onCreate, as the class comment says. manager() casts this
            // field, so the cast throws ClassCastException if any other manager type ends up
            // stored there.
            _recognitionManager = new RenderingManager(getActivity(), this, getActivity().getAssets());
            super.onCreate(savedInstanceState);
        }

        RenderingManager manager() {
            return (RenderingManager) _recognitionManager;
        }
    }

    /** What the host hears. */
    static class Heard extends Events implements IRenderingListener {
        /**
         * Each callback adds one line of fixed text, for example "mk_1 sc_1" or "Click obj1 buy",
         * so the tests check arrivals by exact string. The synchronized methods all share this
         * list.
         */
        final List<String> scenes = new ArrayList<>();

        Heard() {
            super(true);
        }

        /**
         * A line reads "<markerId> <sceneId>", which is the form every test waits on before it
         * goes further.
         */
        @Override public synchronized void sceneInfoLoaded(String markerId, SceneInfo sceneInfo) { scenes.add(markerId + " " + sceneInfo.getSceneId()); }
        @Override public synchronized void sceneEngineToUpdate() { scenes.add("engineToUpdate"); }
        @Override public synchronized void sceneRenderReady() { scenes.add("renderReady"); }
        @Override public synchronized void tooMuchRAM(String message) { scenes.add("ram " + message); }
        /**
         * The tests expect the scene command on obj1 with "buy" to arrive here as "Click obj1
         * buy", that is, the type first, then the source and the element.
         */
        @Override public synchronized void arEventHandler(String source, RenderingManager.ArEventType type, String element) { scenes.add(type + " " + source + " " + element); }
        @Override public synchronized void DynamicTextActorCreated(String folder, String actor, int handle) { scenes.add("text " + actor + " " + handle); }

        synchronized boolean has(String line) {
            return scenes.contains(line);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private WebApiServer server;
    private CloudRecognitionInfo info;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Licensed.grant();
        // The same "device-1" is passed as the device id to CloudRenderingService and
        // RenderingDataProvider further down.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        server = new WebApiServer(0, null);
        server.start();
        // The URL is read only after start. Cloud requests in these tests reach the server through
        // info, under the database code "shop" that the stored marker also carries.
        info = new CloudRecognitionInfo(server.getUrl(), new String[]{"shop"});
        WebApiServer.StoredMarker marker = new WebApiServer.StoredMarker();
        marker.id = "mk_1";
        marker.databaseCode = "shop";
        server.addMarker(marker);
        // Pattern code 0 and engine version 1, so the manager can load sc_1. The
        // aSceneFromANewerEngine test adds scenes that differ in exactly these two values.
        server.addScene(scene("sc_1", "mk_1", 0, 1));
        server.addMedia("video1", new byte[]{1, 2, 3});
    }

    @After
    public void tearDown() {
        server.stop();
        Licensed.reset();
    }

    /**
     * Builds scene JSON such as {"id":"sc_1","engineVersion":1,"scriptContent":"play video1"}. The
     * engineVersion is what gets compared with RenderingManager.SCENE_ENGINE_VERSION in the update
     * test.
     */
    private static WebApiServer.StoredScene scene(String id, String markerId, int patternCode, int engineVersion) {
        WebApiServer.StoredScene scene = new WebApiServer.StoredScene();
        scene.sceneId = id;
        scene.markerId = markerId;
        scene.patternCode = patternCode;
        scene.sceneJSON = "{\"id\":\"" + id + "\",\"engineVersion\":" + engineVersion + ",\"scriptContent\":\"play video1\"}";
        return scene;
    }

    /**
     * Each call builds a new activity and replaces the activity field. The FrameLayout with id 1
     * is the fragment's container, and commitNow runs onCreate, which creates the
     * RenderingManager, before startRecognition uses it.
     */
    private ArFragment start(Heard heard) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(1);
        activity.setContentView(frame);
        ArFragment fragment = new ArFragment();
        activity.getFragmentManager().beginTransaction().add(1, fragment).commitNow();
        fragment.startRecognition(new RecognitionOptions(RecognitionOptions.RecognitionStorage.GLOBAL,
                RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN, info), heard);
        return fragment;
    }

    /**
     * Runs everything queued on the main looper. The tests call it before asserting on listener
     * calls and player changes that are delivered there.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFoundMarkerLoadsItsSceneFromTheCloudThenFromTheCache() {
        Heard heard = new Heard();
        ArFragment fragment = start(heard);
        // Sighting of marker mk_1 under id 1. The GL loop test shows that the renderer takes 0.3
        // as the marker width.
        ShadowARNativeWrapper.seeMarker(1, "mk_1", 0.3f, 0.2f, POSE);
        Await.until(() -> heard.has("mk_1 sc_1"));
        assertTrue(heard.count("found mk_1") == 1);
        // The renderer's key for a marker joins the marker id and the pattern code with an
        // underscore. It is -1 here because no logo was found, while logo code 7 later gives
        // mk_1_7.
        assertEquals(List.of("mk_1_-1"), ShadowRenderingNativeWrapper.getMarkersFound());

        // Asked again: the manager answers from its cache, without a new request.
        assertEquals("sc_1", fragment.manager().GetSceneInfo("mk_1", -1).getSceneId());

        // A late answer for another marker's scene is dropped.
        fragment.manager().getSceneInfoCallback("mk_old", -1, new MarkerScene("mk_old", -1, "sc_old", "{}",
                new Date(), new Date(), true, "eng"), new org.json.JSONObject(java.util.Map.of("id", "sc_old", "engineVersion", 1)));
        assertFalse(heard.has("mk_old sc_old"));
        // The dropped answer leaves the cached scene for mk_1 untouched.
        assertEquals("sc_1", fragment.manager().GetSceneInfo("mk_1", -1).getSceneId());

        // Asked by scene alone, with an empty marker id made at run time: the marker is no filter.
        List<Object> answered = new ArrayList<>();
        new com.bradavan.ar.rendering.data.CloudRenderingService(info, "device-1", context).getMarkerScenes(
                new String(""), -1, "sc_1", response -> answered.add(response.getDataObject()));
        Await.until(() -> !answered.isEmpty());
        // The response's data object is a list of MarkerScene, and sc_1 comes first even though no
        // marker id was given.
        assertEquals("sc_1", ((List<MarkerScene>) answered.get(0)).get(0).getSceneId());

        // The scene was kept in the local store (on a fresh install the tables come from the
        // bundled database): offline, a new manager finds it there.
        List<MarkerScene> kept = new LocalRenderingService(context).getMarkerScenes("mk_1", -1, "");
        assertEquals("sc_1", kept.get(0).getSceneId());
        // With the server down and the new listener reporting offline, the local store is the only
        // place left that holds sc_1.
        server.stop();
        Heard offline = new Heard();
        offline.online = false;
        ArFragment second = start(offline);
        // A fresh manager has no cached scene, so GetSceneInfo returns null. The next assertion
        // shows the listener has already heard mk_1 sc_1 while the server is stopped.
        assertNull(second.manager().GetSceneInfo("mk_1", -1));
        assertTrue(offline.has("mk_1 sc_1"));
    }

    @Test
    public void aSceneFromANewerEngineAsksForAnUpdateAndALogoHasItsOwnScene() {
        // sc_new has pattern code 7 and an engine version one above the supported version. sc_logo
        // has pattern code 3 and version 1. Both belong to mk_1.
        server.addScene(scene("sc_new", "mk_1", 7, RenderingManager.SCENE_ENGINE_VERSION + 1));
        server.addScene(scene("sc_logo", "mk_1", 3, 1));
        Heard heard = new Heard();
        ArFragment fragment = start(heard);
        ShadowARNativeWrapper.seeMarker(1, "mk_1", 1, 1, POSE);
        Await.until(() -> heard.has("mk_1 sc_1"));
        // The logo with code 7 goes in through the native wrapper's static entry point. The marker
        // key becomes mk_1_7, and the scene that is too new makes the listener hear
        // engineToUpdate.
        ARNativeWrapper.ARLogoFound(1, "mk_1", 7);
        Await.until(() -> heard.has("engineToUpdate"));
        assertTrue(ShadowRenderingNativeWrapper.getMarkersFound().contains("mk_1_7"));
        assertTrue(heard.lines().contains("logo mk_1 7"));
        // Code 3 on the same marker chooses sc_logo, so scenes are matched per pattern code and
        // not only per marker.
        ARNativeWrapper.ARLogoFound(1, "mk_1", 3);
        Await.until(() -> heard.has("mk_1 sc_logo"));
    }

    /** Sees the marker and waits for its scene, as the renderer needs it loaded first. */
    private ArFragment startWithScene(Heard heard) {
        ArFragment fragment = start(heard);
        ShadowARNativeWrapper.seeMarker(1, "mk_1", 0.3f, 0.2f, POSE);
        Await.until(() -> heard.has("mk_1 sc_1"));
        return fragment;
    }

    private File mediaFile(String id) {
        // Media files are stored by media id in a media folder under the app data path. Tests poll
        // for this file to learn that a download has finished.
        return new File(RecognitionManager.getAppDataPath(context) + "media/" + id);
    }

    @Test
    public void theRendererGetsTheSceneItsMediaAndItsEventsReachTheHost() {
        Heard heard = new Heard();
        startWithScene(heard);
        // The status string reads "false" until the renderer has asked for the scene info of
        // mk_1_-1, then "true". It reads "true|video1" once the media object is added.
        assertEquals("false", RenderingNativeWrapper.IsRenderingMarkerScene("mk_1_-1"));
        RenderingNativeWrapper.GetSceneInfo("mk_1_-1");
        assertEquals("true", RenderingNativeWrapper.IsRenderingMarkerScene("mk_1_-1"));

        // An unknown media file is fetched first; asked again, it becomes an object of the scene.
        RenderingNativeWrapper.GetMediaFile("obj1", "video1", "sc_1");
        Await.until(() -> mediaFile("video1").exists());
        // The request is repeated until the status lists video1, because a single call made right
        // after the file appears may not yet have turned it into an object.
        Await.until(() -> {
            RenderingNativeWrapper.GetMediaFile("obj1", "video1", "sc_1");
            return RenderingNativeWrapper.IsRenderingMarkerScene("mk_1_-1").equals("true|video1");
        });

        // These four calls reach the host only after idle(), so the assertions are placed after
        // it.
        RenderingNativeWrapper.SceneLoaded();
        RenderingNativeWrapper.SceneCommand("obj1", "buy");
        // The message is passed to the host unchanged and is heard as "ram 40MB".
        RenderingNativeWrapper.TooMuchRAM("40MB");
        RenderingNativeWrapper.DynamicTextActorCreated("folder", "price", 4);
        idle();
        assertTrue(heard.has("renderReady"));
        assertTrue(heard.has("Click obj1 buy"));
        assertTrue(heard.has("ram 40MB"));
        assertTrue(heard.has("text price 4"));
    }

    @Test
    public void aDownloadedMediaFileIsHandedOnWhenReady() {
        List<String> heard = new ArrayList<>();
        // The provider is built directly with a listener that always reports a connection as
        // available. The listener records only the three media callbacks, each as one line.
        com.bradavan.ar.rendering.data.RenderingDataProvider provider = new com.bradavan.ar.rendering.data.RenderingDataProvider(
                context, info, new com.bradavan.ar.rendering.data.IRenderingDataProviderListener() {
                    @Override public void getSceneInfoCallback(String markerId, int patternCode, MarkerScene scene, org.json.JSONObject json) { }
                    @Override public void getMediaElementCallback(com.bradavan.ar.rendering.data.models.MediaElement media) { heard.add("element " + (media == null ? null : media.getMediaId())); }
                    @Override public void downloadMediaElementFileError(com.bradavan.ar.rendering.data.models.MediaElement media, String error) { heard.add("error"); }
                    @Override public void mediaElementFileReady(com.bradavan.ar.rendering.data.models.MediaElement media, String path) { heard.add("ready " + path); }
                    @Override public void findMarkerCallback(com.bradavan.ar.recognition.data.models.Marker marker) { }
                    @Override public void getCameraParamCallback(double[] params) { }
                    @Override public void getMarkerCallback(com.bradavan.ar.recognition.data.models.Marker marker) { }
                    @Override public void findSimilarMarkerCallback(String[] ids) { }
                    @Override public boolean isConnectionAvailable(Context c) { return true; }
                }, "device-1");
        provider.executeGetMediaElement("video1", "", null);
        Await.until(() -> heard.contains("element video1"));
        // The order is part of the check: the file-ready callback with the media path comes before
        // the media element callback, and no error line appears.
        assertEquals(List.of("ready " + mediaFile("video1").getPath(), "element video1"), heard);
    }

    @Test
    public void videoAndAudioFollowTheRendererAndTheirStatusGoesBackEachFrame() {
        Heard heard = new Heard();
        startWithScene(heard);
        RenderingNativeWrapper.GetMediaFile("obj1", "video1", "sc_1");
        Await.until(() -> mediaFile("video1").exists());
        String path = mediaFile("video1").getPath();
        // Robolectric's media player can prepare a data source only if info was registered for it.
        // Here the file lasts 1000 ms and has no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));

        // Settings that come before the asset are kept for it.
        RenderingNativeWrapper.SetVideoLoop("v1", "true");
        RenderingNativeWrapper.SetVideoRestartOnDetection("v1", "true");
        RenderingNativeWrapper.VideoCreated("sc_1", "v1", path, "video1", true);
        RenderingNativeWrapper.AudioCreated("sc_1", "a1", path, "video1");
        idle();
        // Each RenderFrameW pushes the assets' statuses to the renderer, which are read back by
        // asset id. For a video, entry 0 is the MEDIA_STATE number.
        RenderingNativeWrapper.RenderFrameW();
        int playing = TexturePlayback.MEDIA_STATE.PLAYING.getNumericType();
        assertEquals(playing, ShadowRenderingNativeWrapper.getStatus("v1")[0]);
        assertNotNull(ShadowRenderingNativeWrapper.getStatus("a1"));

        // Looping: past its end it still plays.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        RenderingNativeWrapper.RenderFrameW();
        assertEquals(playing, ShadowRenderingNativeWrapper.getStatus("v1")[0]);

        RenderingNativeWrapper.PauseAllAudioVideos();
        idle();
        RenderingNativeWrapper.RenderFrameW();
        assertEquals(TexturePlayback.MEDIA_STATE.PAUSED.getNumericType(), ShadowRenderingNativeWrapper.getStatus("v1")[0]);
        // Resumes the video of the scene found under marker mk_1 with pattern code -1, which is
        // sc_1's v1.
        RenderingNativeWrapper.PlayVideo("mk_1", -1);
        idle();
        RenderingNativeWrapper.RenderFrameW();
        assertEquals(playing, ShadowRenderingNativeWrapper.getStatus("v1")[0]);

        // The host's pause: the playing video is unloaded, to be loaded again on return.
        RenderingNativeWrapper.VideoAssets.get("v1").pause_activity();
        idle();
        RenderingNativeWrapper.RenderFrameW();
        assertEquals(TexturePlayback.MEDIA_STATE.UNLOADED.getNumericType(), ShadowRenderingNativeWrapper.getStatus("v1")[0]);

        // Another scene takes over: this one's video stops and unloads, and a reload brings it back.
        RenderingNativeWrapper.PauseAllAudioVideosExcept("sc_other");
        idle();
        RenderingNativeWrapper.RenderFrameW();
        assertEquals(TexturePlayback.MEDIA_STATE.UNLOADED.getNumericType(), ShadowRenderingNativeWrapper.getStatus("v1")[0]);
        RenderingNativeWrapper.ReloadAllAudioVideos();
        idle();
        RenderingNativeWrapper.RenderFrameW();
        assertFalse(ShadowRenderingNativeWrapper.getStatus("v1")[0] == TexturePlayback.MEDIA_STATE.UNLOADED.getNumericType());

        // Stopped for good: no player is left, which the renderer hears as an error.
        RenderingNativeWrapper.StopAllAudioVideos();
        idle();
        RenderingNativeWrapper.RenderFrameW();
        // The video reports three values and the audio reports one.
        assertArrayEquals(new int[]{5, 0, 0}, ShadowRenderingNativeWrapper.getStatus("v1"));
        assertArrayEquals(new int[]{5}, ShadowRenderingNativeWrapper.getStatus("a1"));
    }

    @Test
    public void audioPlaybackLetsGoOfFailedPlayersAndPlaysOnceWhenAsked() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // AudioPlayback is tested alone, with nothing but an activity given to init.
        com.bradavan.ar.rendering.audio.AudioPlayback audio = new com.bradavan.ar.rendering.audio.AudioPlayback();
        audio.init(host);
        // No local file and no address: the failed player is let go, so the next load builds one.
        assertFalse(audio.load("none.mp3", null, false, 0));
        File file = mediaFile("a.mp3");
        file.getParentFile().mkdirs();
        file.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // a.mp3 is an empty file registered with Robolectric under its absolute path. Loading it
        // by the bare name works because the file sits in the media folder that mediaFile points
        // to.
        assertTrue(audio.load("a.mp3", "", false, 0));

        // Unloaded before it was ready: it stays unloaded, and loads again.
        idle();
        audio.unload();
        // 3500 ms covers any delayed preparation. The state stays NOT_READY, so a preparation that
        // finishes after unload does not bring the player back.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3500));
        assertEquals(TexturePlayback.MEDIA_STATE.NOT_READY, audio.getStatus());
        assertTrue(audio.load("a.mp3", "", false, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3500));
        assertEquals(TexturePlayback.MEDIA_STATE.READY, audio.getStatus());

        // Play once: played to its end, it does not start again.
        audio.SetShouldPlayOnce(true);
        assertTrue(audio.play(com.bradavan.ar.rendering.audio.AudioPlayback.CURRENT_POSITION));
        // 1500 ms passes the 1000 ms length, so the single play reaches the end.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        assertTrue(audio.ReachedEnd());
        // A second play after the end leaves ReachedEnd true, which is the play-once setting at
        // work.
        audio.play(com.bradavan.ar.rendering.audio.AudioPlayback.CURRENT_POSITION);
        assertTrue(audio.ReachedEnd());
    }

    @Test
    public void theGlLoopRendersTheTrackedPoseThenFloatsTheVideo() {
        Heard heard = new Heard();
        startWithScene(heard);
        RenderingNativeWrapper.InitRenderingW();
        RenderingNativeWrapper.UpdateRenderingW(640, 480, 1080, 1920, 640, 480, 90, 0);
        RenderingNativeWrapper.RenderFrameW();
        // The last frame records the tracking flag, the marker key, the marker width and the
        // model-view matrix that the renderer was given.
        ShadowRenderingNativeWrapper.Frame frame = ShadowRenderingNativeWrapper.getLastFrame();
        assertTrue(frame.tracking);
        assertEquals("mk_1_-1", frame.markerId);
        assertEquals(0.3f, frame.markerWidth, 0);
        assertArrayEquals(POSE, frame.modelView, 0);

        // Lost, with a floating video of this scene playing: it moves to a pose in front of the camera.
        RenderingNativeWrapper.EnableFloatingVideo(true, false);
        server.addMedia("video1", new byte[]{1});
        RenderingNativeWrapper.GetMediaFile("obj1", "video1", "sc_1");
        Await.until(() -> mediaFile("video1").exists());
        // 100000 ms is far longer than the frames rendered below, so the video is still playing
        // when the marker is lost.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mediaFile("video1").getPath()), new ShadowMediaPlayer.MediaInfo(100000, 0));
        RenderingNativeWrapper.VideoCreated("sc_1", "v1", mediaFile("video1").getPath(), "video1", true);
        idle();
        // Every other scene is paused, which leaves sc_1's video as the playing one that can
        // float.
        RenderingNativeWrapper.PauseAllAudioVideosExcept("sc_1");
        idle();
        ShadowARNativeWrapper.loseMarker(1);
        // Many frames are rendered before the check. In the last one, entry 14 has moved from
        // POSE's -3 to -2.
        for (int i = 0; i < 200; i++) {
            RenderingNativeWrapper.RenderFrameW();
        }
        frame = ShadowRenderingNativeWrapper.getLastFrame();
        // Tracking is still true and the key is still mk_1_-1 after the marker is lost, because
        // the floating video keeps the scene drawn.
        assertTrue(frame.tracking);
        assertEquals("mk_1_-1", frame.markerId);
        assertEquals(-2.0f, frame.modelView[14], 1e-3);

        // Without the floating video, a lost marker renders an empty frame.
        RenderingNativeWrapper.EnableFloatingVideo(false, false);
        RenderingNativeWrapper.RenderFrameW();
        assertFalse(ShadowRenderingNativeWrapper.getLastFrame().tracking);
    }

    @Test
    public void cacheCleanupDropsTheScenesOfMarkersNoLongerKept() {
        // A fresh install where the recognition side opens the database first.
        com.bradavan.ar.recognition.data.LocalRecognitionService.deleteObsoleteLocalData(context, true, false);
        LocalRenderingService local = new LocalRenderingService(context);
        List<MarkerScene> scenes = new ArrayList<>();
        scenes.add(new MarkerScene("gone_1", -1, "sc_gone", "{}", new Date(), new Date(), true, "eng"));
        // The scene is saved under the marker id gone_1, which was never stored as a marker on the
        // recognition side.
        local.saveMarkerScenes(scenes, "gone_1");
        assertEquals(1, local.getMarkerScenes("gone_1", -1, "").size());
        // With no filter, every scene; an empty id made at run time is no filter either.
        assertEquals(1, local.getMarkerScenes(new String(""), 0, "").size());
        // With both flags false, the cleanup finds no kept marker gone_1 and treats its scene as
        // obsolete.
        LocalRenderingService.deleteObsoleteLocalData(context, false, false);
        List<MarkerScene> left = local.getMarkerScenes("gone_1", -1, "");
        // Both null and an empty list mean that nothing is left.
        assertTrue(left == null || left.isEmpty());
    }
}
