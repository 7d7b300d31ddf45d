/*
 * Exercises the cloud side of recognition under Robolectric against a local WebApiServer stub. It
 * covers cloud search and caching of found markers, similarity search, refusal of answers from a
 * server with another key, deep model downloads, marker syncs, cleanup of obsolete local data,
 * import of bundled markers and header-signed file downloads. setUp grants the licence, sets the
 * device id to the one passed to each provider and seeds the server with marker c1 in database
 * shop. Requests finish on other threads, so results are polled with Await.until. Static state
 * such as MarkerCacheSize and the default time zone is restored after each change.
 */
package com.bradavan.ar.recognition.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.bradavan.Await;
import com.bradavan.Events;
import com.bradavan.Licensed;
import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.RecognitionActivity;
import com.bradavan.ar.recognition.RecognitionFragment;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.ar.recognition.data.models.DeepModel;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerDatabase;
import com.bradavan.net.DownloadManager;
import com.bradavan.net.DownloadRequestInfo;
import com.bradavan.net.DownloadResponseInfo;
import com.bradavan.net.IDownloadManagerListener;
import com.bradavan.net.InternetConnection;
import com.bradavan.stubs.ShadowARNativeWrapper;
import com.bradavan.stubs.WebApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CloudDataTest {
    /**
     * Descriptor stored for c1 and sent as the frame descriptor; the cloud-search test expects it
     * back byte for byte in c1's file.
     */
    private static final byte[] DESCRIPTOR = {10, -128, 33, 127, -1, 0, 64};
    /**
     * All-zero 16-float pose passed with each simulated sighting.
     */
    private static final float[] POSE = new float[16];

    private final Context context = RuntimeEnvironment.getApplication();
    private WebApiServer server;
    private CloudRecognitionInfo info;

    @Before
    public void setUp() throws Exception {
        Licensed.grant();
        // This device id matches the "device-1" handed to each RecognitionDataProvider built in
        // these tests.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        server = new WebApiServer(0, null);
        // The stub must be started before its URL is read for the cloud info on the next line.
        server.start();
        // The cloud info lists the database codes shop and other; a marker in any other database,
        // like third below, is not expected in results.
        info = new CloudRecognitionInfo(server.getUrl(), new String[]{"shop", "other"});
        server.addMarker(marker("c1", "shop", DESCRIPTOR));
    }

    @After
    public void tearDown() {
        server.stop();
        Licensed.reset();
        // One test lowers this static cache size to 1; restoring it keeps that limit from trimming
        // markers in later tests.
        RecognitionManager.MarkerCacheSize = 9999;
    }

    /**
     * The database id is the code plus "-id", so shop gives shop-id, matching the MarkerDatabase
     * rows saved locally. The custom data is the id plus " data", e.g. "c1 data", which the tests
     * use to tell a cloud copy from a local one.
     */
    private static WebApiServer.StoredMarker marker(String id, String db, byte[] descriptor) {
        WebApiServer.StoredMarker m = new WebApiServer.StoredMarker();
        m.id = id;
        m.databaseId = db + "-id";
        m.databaseCode = db;
        m.customData = id + " data";
        m.descriptor = descriptor;
        return m;
    }

    private File markerFile(String id) {
        // For c1 this is the app data path followed by markers/c1.dat, the file the assertions
        // check after downloads and cleanup.
        return new File(RecognitionManager.getAppDataPath(context) + "markers/" + id + ".dat");
    }

    private RecognitionFragment start(Events events) {
        // Takes the RecognitionFragment from the activity's layout and starts it with global
        // storage, continuous scan and the stub's cloud info. It reports to events, whose counts
        // and online flag the tests read and set.
        RecognitionFragment fragment = (RecognitionFragment) Robolectric.buildActivity(RecognitionActivity.class)
                .setup().get().getFragmentManager().findFragmentById(com.bradavan.ar.R.id.fragment);
        fragment.startRecognition(new RecognitionOptions(RecognitionOptions.RecognitionStorage.GLOBAL,
                RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN, info), events);
        return fragment;
    }

    /** A provider as the manager builds one, with a listener that records what it hears. */
    private static class Heard implements IRecognitionDataProviderListener {
        final List<Object> markers = new ArrayList<>();
        String[] similar;
        /**
         * Returned by isConnectionAvailable; tests set it to false to simulate being offline.
         */
        boolean online = true;

        /**
         * Null markers are recorded as "none" so that a miss still adds an entry Await can see.
         */
        @Override public void findMarkerCallback(Marker marker) { markers.add(marker == null ? "none" : marker); }
        @Override public void getCameraParamCallback(double[] cameraParams) { }
        @Override public void getMarkerCallback(Marker marker) { markers.add(marker == null ? "none" : marker); }
        @Override public void findSimilarMarkerCallback(String[] markerIds) { similar = markerIds; }
        @Override public boolean isConnectionAvailable(Context context) { return online; }
    }

    @Test
    public void cloudSearchHitSavesTheMarkerTrimsTheCacheThenItIsFoundLocally() throws Exception {
        // Camera row keyed "robolectric". The assertions below expect its 320 to be stored as
        // camParam3 and the projection scale to be 2 * 500 / 640 = 1.5625.
        server.addCamera("robolectric", 500, 480, 320, 240);
        LocalRecognitionService local = new LocalRecognitionService(context);
        // An earlier local marker, old, in the same database. With the cache cut to one marker, it
        // must go once c1 is saved.
        local.saveMarker(new Marker("old", false, "", "", new Date(0), new Date(4102444800000L), true,
                new Date(), new Date(), new MarkerDatabase("shop-id", "shop", "", true, new Date(), new Date()), false), false);
        // Puts more than a second between saving old and saving c1, before the cache limit drops
        // to one.
        Thread.sleep(1100);
        RecognitionManager.MarkerCacheSize = 1;
        Events events = new Events(true);
        start(events);

        // The camera parameters are asked for at the start and kept.
        Await.until(() -> context.getSharedPreferences(context.getPackageName() + "camera_pref", 0).contains("camParam1"));
        assertEquals(320f, context.getSharedPreferences(context.getPackageName() + "camera_pref", 0).getFloat("camParam3", 0), 0);
        assertEquals(2 * 500f / 640, ARNativeWrapper.ProjectionMatrix()[0], 1e-6);

        ShadowARNativeWrapper.setFrameDescriptor(DESCRIPTOR);
        ARNativeWrapper.LocalMarkerNotFound();
        // The cloud search is counted as soon as LocalMarkerNotFound returns; the download, the
        // file write and the trim of old follow asynchronously.
        assertEquals(1, events.count("cloudSearch"));
        Await.until(() -> markerFile("c1").exists() && local.getMarker("old") == null);
        assertArrayEquals(DESCRIPTOR, Files.readAllBytes(markerFile("c1").toPath()));
        assertEquals("c1 data", local.getMarker("c1").getCustomData());

        // The engine now finds it locally; the first sighting asks the cloud for its data.
        ShadowARNativeWrapper.seeMarker(1, "c1", 1, 1, POSE);
        Await.until(() -> events.count("found c1") == 1);
        assertEquals("shop", events.found.get(0).getDatabase().getCode());
        assertEquals(0, events.count("cloudNotFound"));
    }

    @Test
    public void cloudSearchMissReportsAndTheNextSearchRuns() {
        Events events = new Events(true);
        start(events);
        // These three bytes match no stored marker, so the search misses.
        ShadowARNativeWrapper.setFrameDescriptor(new byte[]{1, 2, 3});
        ARNativeWrapper.LocalMarkerNotFound();
        Await.until(() -> events.count("cloudNotFound") == 1);
        // A second reported miss shows the first search has finished and does not block the next
        // one.
        ARNativeWrapper.LocalMarkerNotFound();
        Await.until(() -> events.count("cloudNotFound") == 2);
        // A miss writes no marker file.
        assertFalse(markerFile("c1").exists());
    }

    @Test
    public void getMarkerDropsAnUnpublishedMarkerAndFetchesADescriptorOnRequest() {
        WebApiServer.StoredMarker gone = marker("gone", "shop", DESCRIPTOR);
        // Publication ended a day ago (86400000 ms), so the cloud no longer serves gone.
        gone.publishedTo = new Date(System.currentTimeMillis() - 86400000L);
        server.addMarker(gone);
        LocalRecognitionService local = new LocalRecognitionService(context);
        // Downloaded two days ago: older than a day, so the cloud is asked again.
        local.saveMarker(new Marker("gone", false, "", "", new Date(0), new Date(4102444800000L), true,
                new Date(), new Date(System.currentTimeMillis() - 2 * 86400000L),
                new MarkerDatabase("shop-id", "shop", "", true, new Date(), new Date()), false), false);
        Events events = new Events(true);
        start(events);

        // Seeing gone, whose local copy is over a day old, makes the fragment ask the cloud. The
        // unpublished answer deletes the local row, and no found event follows.
        ShadowARNativeWrapper.seeMarker(2, "gone", 1, 1, POSE);
        Await.until(() -> local.getMarker("gone") == null);
        assertEquals(0, events.count("found gone"));

        // Seen offline, with no local copy: nothing to report. Back online, the engine asks for it
        // with its descriptor.
        events.online = false;
        ShadowARNativeWrapper.seeMarker(3, "c1", 1, 1, POSE);
        // Checked straight away: offline and with no local c1 row, the sighting produces nothing.
        assertEquals(0, events.count("found c1"));
        events.online = true;
        // Back online, the engine's download request fetches c1 with its descriptor and reports it
        // found.
        ARNativeWrapper.DownloadMarker("c1");
        Await.until(() -> events.count("found c1") == 1);
        assertArrayEquals(DESCRIPTOR, readQuietly(markerFile("c1")));
        assertEquals("c1 data", local.getMarker("c1").getCustomData());
    }

    private static byte[] readQuietly(File f) {
        // Wraps the checked exception so the read can sit inside an assertion expression in a test
        // that declares no exceptions.
        try {
            return Files.readAllBytes(f.toPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void findSimilarOrdersByDistanceAndAWrongSignatureIsRefused() throws Exception {
        // near differs from DESCRIPTOR only in its last byte, far is all zeros, and elsewhere sits
        // in database third, outside the cloud info. The expected order c1, near, far leaves
        // elsewhere out.
        server.addMarker(marker("near", "other", new byte[]{10, -128, 33, 127, -1, 0, 65}));
        server.addMarker(marker("far", "shop", new byte[]{0, 0, 0, 0, 0, 0, 0}));
        server.addMarker(marker("elsewhere", "third", DESCRIPTOR));
        Heard heard = new Heard();
        RecognitionDataProvider provider = new RecognitionDataProvider(context, info, heard, "device-1");
        StringBuilder sent = new StringBuilder();
        // Each byte becomes one char. Negative bytes sign-extend, so -1 becomes 0xFFFF and -128
        // becomes 0xFF80.
        for (byte b : DESCRIPTOR) {
            sent.append((char) b);
        }
        provider.executeFindSimilarMarkerRequest(sent);
        Await.until(() -> heard.similar != null);
        assertArrayEquals(new String[]{"c1", "near", "far"}, heard.similar);

        // A second stub built with a different key. Its answer for c1 is expected to end as a null
        // marker ("none"), with the find request no longer marked running.
        WebApiServer other = new WebApiServer(0, null, "another key");
        other.start();
        try {
            other.addMarker(marker("c1", "shop", DESCRIPTOR));
            RecognitionDataProvider refused = new RecognitionDataProvider(context,
                    new CloudRecognitionInfo(other.getUrl(), new String[]{"shop"}), heard, "device-1");
            refused.executeFindMarkerRequest(sent);
            Await.until(() -> heard.markers.size() == 1);
            assertEquals("none", heard.markers.get(0));
            assertFalse(refused.isFindMarkerRequestRunning());
        } finally {
            other.stop();
        }
    }

    @Test
    public void deepModelIsFetchedDownloadedWithSignedHeadersAndThenFoundLocally() throws Exception {
        WebApiServer.StoredModel model = new WebApiServer.StoredModel();
        model.id = 7;
        model.code = "shoes";
        model.file = new byte[]{1, 2, 3, 4, 5};
        model.height = 224;
        // The JSON class list is expected back as the two strings "a b" and "c", and 224 as the
        // model height.
        model.listClass = "[\"a b\", \"c\"]";
        server.addModel(model);
        Events events = new Events(true);
        // Starts the fragment and takes its manager, so the download runs through the manager the
        // fragment built.
        RecognitionManager manager = startManager(events);
        List<String> progress = new ArrayList<>();
        IProgressListener listener = new IProgressListener() {
            @Override public void onError(int errorCode, String msgError, String fileName) { progress.add("error " + fileName); }
            @Override public void onProgressUpdate(double percentage, int bytesDownloaded, String fileName) { progress.add("progress"); }
            @Override public void onDownloadComplete(int duration, String path) { progress.add("complete " + duration + " " + path); }
        };
        manager.getDeepRecognitionModelFromCloud("shoes", listener);
        // The expected text "complete 7 shoes" puts the model id 7 and the code shoes in the
        // duration and path slots.
        Await.until(() -> progress.contains("complete 7 shoes"));
        File file = new File(RecognitionManager.getAppDataPath(context) + "deepModels/shoes.tflite");
        assertArrayEquals(model.file, Files.readAllBytes(file.toPath()));
        DeepModel kept = manager.getDeepRecognitionModelData("shoes");
        assertEquals(224, kept.getHeight());
        assertEquals(List.of("a b", "c"), kept.getListClass());
        // Right after the download, the stored local hash matches the server's.
        assertEquals(kept.getServerHash(), kept.getLocalHash());

        // Unchanged on the server: completes without a download.
        progress.clear();
        // Overwrites the local file with one byte. The next call completes yet leaves that byte in
        // place, so no download happens while the server copy is unchanged.
        Files.write(file.toPath(), new byte[]{9});
        manager.getDeepRecognitionModelFromCloud("shoes", listener);
        Await.until(() -> progress.contains("complete 7 shoes"));
        assertArrayEquals(new byte[]{9}, Files.readAllBytes(file.toPath()));

        progress.clear();
        // An unknown code ends with an error as the first reported event.
        manager.getDeepRecognitionModelFromCloud("unknown", listener);
        Await.until(() -> !progress.isEmpty());
        assertTrue(progress.get(0).startsWith("error"));
    }

    private RecognitionManager startManager(Events events) throws Exception {
        RecognitionFragment fragment = start(events);
        // Reads the fragment's private manager field by reflection.
        java.lang.reflect.Field f = RecognitionFragment.class.getDeclaredField("_recognitionManager");
        f.setAccessible(true);
        return (RecognitionManager) f.get(fragment);
    }

    @Test
    public void syncLocalMarkersDeletesUpdatesAndDownloads() throws Exception {
        LocalRecognitionService local = new LocalRecognitionService(context);
        MarkerDatabase shop = new MarkerDatabase("shop-id", "shop", "", true, new Date(), new Date());
        // The local c1 holds custom data "stale" and a date a day in the past, while the server
        // has "c1 data", so the sync should update it.
        local.saveMarker(new Marker("c1", false, "", "stale", new Date(0), new Date(4102444800000L), true,
                new Date(System.currentTimeMillis() - 86400000L), new Date(), shop, false), false);
        // dropped is not on the server and should be deleted; fresh exists only on the server and
        // should be downloaded.
        local.saveMarker(new Marker("dropped", false, "", "", new Date(0), new Date(4102444800000L), true,
                new Date(), new Date(), shop, false), false);
        server.addMarker(marker("fresh", "shop", new byte[]{5}));
        Heard heard = new Heard();
        RecognitionDataProvider provider = new RecognitionDataProvider(context, info, heard, "device-1");
        List<String> seen = new ArrayList<>();
        provider.executeSyncLocalMarkers(true, new IMarkerProgressListener() {
            @Override public void onProgressChange(double progress, Marker marker) { seen.add(marker.getMarkerId()); }
            @Override public void onProgressError(String error, Ref<Boolean> shouldAbort) { seen.add("error"); }
            @Override public void onComplete(boolean success, String error) { seen.add("complete " + success); }
        });
        Await.until(() -> seen.contains("complete true"));
        // Progress arrives for c1, then fresh, with no error; the deletion of dropped reports no
        // progress.
        assertEquals(List.of("c1", "fresh", "complete true"), seen);
        assertNull(local.getMarker("dropped"));
        assertEquals("c1 data", local.getMarker("c1").getCustomData());
        assertTrue(markerFile("fresh").exists());
    }

    @Test
    public void cleanupCutsAtMidnightAndDropsGeolocalizedMarkersWhole() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Afternoon where the device is.
        int offset = 16 - java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        if (offset > 14) offset -= 24;
        // %+03d gives a sign and two digits, e.g. GMT-04:00. The default zone is JVM-wide, hence
        // the restore in finally.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        try {
            Calendar morning = Calendar.getInstance();
            // Today at 01 local time, already past in the afternoon; the other calendar fields
            // keep their current values.
            morning.set(Calendar.HOUR_OF_DAY, 1);
            LocalRecognitionService local = new LocalRecognitionService(context);
            MarkerDatabase shop = new MarkerDatabase("shop-id", "shop", "", true, new Date(), new Date());
            local.saveMarker(new Marker("morning", false, "", "", new Date(0), morning.getTime(), true,
                    new Date(), new Date(), shop, false), false);
            // The last constructor argument, true, marks geo as geolocalized; its descriptor file
            // is written by hand below.
            local.saveMarker(new Marker("geo", false, "", "", new Date(0), new Date(4102444800000L), true,
                    new Date(), new Date(), shop, true), false);
            markerFile("geo").getParentFile().mkdirs();
            Files.write(markerFile("geo").toPath(), DESCRIPTOR);
            // Cleanup compares publish ends with the start of today, so morning survives while geo
            // loses both its file and its row.
            LocalRecognitionService.deleteObsoleteLocalData(context, false, false);
            // Published until this morning: kept for the day. Geolocalized: its file and its row go.
            assertNotNull(local.getMarker("morning"));
            assertFalse(markerFile("geo").exists());
            assertNull(local.getMarker("geo"));
            // A database downloaded now is not obsolete.
            assertFalse(shop.isObsolete());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void syncMarkersIsRefusedByTheLicenceCheckAndItsWorkRunsFromBehindIt() throws Exception {
        Events events = new Events(true);
        RecognitionManager manager = startManager(events);
        List<String> heard = new ArrayList<>();
        ISyncMarkersCallback callback = new ISyncMarkersCallback() {
            @Override public void onSyncMarkersSuccess() { heard.add("success"); }
            @Override public void onSyncMarkersError(String error) { heard.add(error); }
            @Override public void onSyncMarkersProgress(float progress) { heard.add("progress"); }
            @Override public void onSyncMarkerDownloadError(String markerId, String error) { heard.add("error " + markerId); }
        };
        // Even with the licence granted in setUp, SyncMarkers reports this single error
        // synchronously, and the callback hears nothing else.
        manager.SyncMarkers(callback);
        assertEquals(List.of("SyncLocalMarkers: licence not valid!"), heard);

        // Behind the check: what SyncMarkers does once the licence is valid.
        heard.clear();
        LocalRecognitionService local = new LocalRecognitionService(context);
        local.saveMarker(new Marker("dropped", false, "", "", new Date(0), new Date(4102444800000L), true,
                new Date(), new Date(), new MarkerDatabase("shop-id", "shop", "", true, new Date(), new Date()), false), false);
        java.lang.reflect.Field f = RecognitionManager.class.getDeclaredField("_dataProvider");
        f.setAccessible(true);
        RecognitionDataProvider provider = (RecognitionDataProvider) f.get(manager);
        // The private inner SyncMarkers callback is built by reflection with the provider, true,
        // the callback and events as the network info. It is then handed straight to
        // getMarkerUpdateInfo, skipping the check.
        Class<?> sync = Class.forName(RecognitionDataProvider.class.getName() + "$SyncMarkers");
        Constructor<?> c = sync.getDeclaredConstructor(RecognitionDataProvider.class, boolean.class,
                ISyncMarkersCallback.class, com.bradavan.ar.recognition.INetworkInfoProvider.class);
        c.setAccessible(true);
        provider._cloudRecognitionService.getMarkerUpdateInfo((IDownloadCallback) c.newInstance(provider, true, callback, events));
        Await.until(() -> heard.contains("success"));
        assertTrue(markerFile("c1").exists());
        assertNull(local.getMarker("dropped"));
        assertEquals("c1 data", local.getMarker("c1").getCustomData());

        // With no callback the run still ends, so a later sync is not blocked.
        java.lang.reflect.Field running = RecognitionDataProvider.class.getDeclaredField("_executeSyncMarkersRunning");
        running.setAccessible(true);
        // Marks a sync as running before the null-callback run; that run must clear the flag when
        // it ends.
        running.set(provider, true);
        markerFile("c1").delete();
        provider._cloudRecognitionService.getMarkerUpdateInfo((IDownloadCallback) c.newInstance(provider, true, null, events));
        Await.until(() -> markerFile("c1").exists());
        Await.until(() -> !getQuietly(running, provider));
    }

    /**
     * Turns the checked reflective exception into an AssertionError so the read fits in an Await
     * lambda.
     */
    private static boolean getQuietly(java.lang.reflect.Field f, Object o) {
        try {
            return f.getBoolean(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void staticSyncByIdsAndSyncOneMarker() throws Exception {
        List<String> seen = new ArrayList<>();
        // Two ids are requested, one of them missing on the server. The expected list gives c1 at
        // 0.0, an error for missing, then 50.0 with no marker, i.e. steps of 100 / 2 per id.
        RecognitionDataProvider.SyncMarkers(context, new String[]{"c1", "missing"}, new String[0], info,
                new IMarkerProgressListener() {
                    @Override public void onProgressChange(double progress, Marker marker) { seen.add(progress + " " + (marker == null ? null : marker.getMarkerId())); }
                    @Override public void onProgressError(String error, Ref<Boolean> shouldAbort) { seen.add("error"); }
                    @Override public void onComplete(boolean success, String error) { seen.add("complete " + success); }
                });
        Await.until(() -> seen.contains("complete true"));
        assertEquals(List.of("0.0 c1", "error", "50.0 null", "complete true"), seen);
        assertTrue(markerFile("c1").exists());

        // Deletions alone: nothing to download, and the sync completes.
        seen.clear();
        new LocalRecognitionService(context).saveMarker(new Marker("gone", false, "", "", new Date(0), new Date(4102444800000L), true,
                new Date(), new Date(), new MarkerDatabase("shop-id", "shop", "", true, new Date(), new Date()), false), false);
        // With only a deletion, completion is heard before this call returns, and no progress is
        // reported.
        RecognitionDataProvider.SyncMarkers(context, new String[0], new String[]{"gone"}, info,
                new IMarkerProgressListener() {
                    @Override public void onProgressChange(double progress, Marker marker) { seen.add("progress"); }
                    @Override public void onProgressError(String error, Ref<Boolean> shouldAbort) { seen.add("error"); }
                    @Override public void onComplete(boolean success, String error) { seen.add("complete " + success); }
                });
        assertEquals(List.of("complete true"), seen);
        assertNull(new LocalRecognitionService(context).getMarker("gone"));

        Heard heard = new Heard();
        RecognitionDataProvider provider = new RecognitionDataProvider(context, info, heard, "device-1");
        List<String> one = new ArrayList<>();
        ISyncMarkerCallback callback = new ISyncMarkerCallback() {
            @Override public void onSyncMarkerSuccess(Marker marker) { one.add(marker.getMarkerId()); }
            @Override public void onSyncMarkerError(String error) { one.add(error); }
        };
        markerFile("c1").delete();
        provider.executeSyncMarker("c1", callback);
        Await.until(() -> !one.isEmpty());
        assertEquals("c1", one.get(0));
        assertTrue(markerFile("c1").exists());
        // Offline, executeSyncMarker reports the error at once, with no wait needed.
        heard.online = false;
        provider.executeSyncMarker("c1", callback);
        assertEquals("SyncMarker Error: Connection not available!", one.get(1));
    }

    @Test
    public void bundledMarkersAreImportedOnStartup() {
        // Setting up the activity imports bundled1 from the app assets, both its file and its row,
        // by the time setup returns.
        Robolectric.buildActivity(RecognitionActivity.class).setup();
        assertTrue(markerFile("bundled1").exists());
        Marker bundled = new LocalRecognitionService(context).getMarker("bundled1");
        assertEquals("from the assets", bundled.getCustomData());
        assertEquals("bundled", bundled.getDatabase().getCode());
    }

    @Test
    public void fileDownloadsSendTheirHeadersAndConnectivityIsRead() throws Exception {
        WebApiServer.StoredModel model = new WebApiServer.StoredModel();
        model.code = "m";
        model.file = new byte[]{4, 5, 6};
        server.addModel(model);
        // The model has no id set; its file is addressed by its code under files/models.
        URL url = new URL(server.getUrl() + "/files/models/m.tflite?gettype=download");
        File out = new File(context.getCacheDir(), "m.bin");
        DownloadRequestInfo request = new DownloadRequestInfo(url, null, DownloadRequestInfo.DownloadFileMode.WriteTempFile, out.getPath());
        // Headers for a GET with an empty body, as the cloud service builds them.
        request.setHeaders(CloudRecognitionService.getRequestHeaders(url, "GET", ""));
        List<DownloadResponseInfo> done = new ArrayList<>();
        new DownloadManager(context, new IDownloadManagerListener() {
            @Override public void onDownloadCompleted(DownloadResponseInfo info) { done.add(info); }
            @Override public void onDownloadProgress(int progress) { }
        }).download_volley_file(request, new com.bradavan.net.IDownloadManagerCallback() {
            @Override public void onSuccess(DownloadResponseInfo info) { }
            @Override public void onProgress(int progress) { }
            // An error adds null so the wait ends and assertNotNull then fails.
            @Override public void onError(Exception error) { done.add(null); }
        });
        Await.until(() -> !done.isEmpty());
        assertNotNull(done.get(0));
        assertArrayEquals(model.file, Files.readAllBytes(out.toPath()));

        assertTrue(InternetConnection.isInternetAvailable(context));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric reports a connected network by default; clearing the active network info
        // makes the availability check return false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(InternetConnection.isInternetAvailable(context));
    }
}
