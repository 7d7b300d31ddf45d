/*
 * Exercises RecognitionFragment and RecognitionManager against the engine shadow. A test starts
 * RecognitionActivity and takes its fragment, starts recognition with options and an Events
 * listener, then plays the engine's part: it calls ARNativeWrapper's static callbacks directly or
 * uses the ShadowARNativeWrapper helpers. It then checks the listener lines, the native
 * recognition mode, the tracking state, the matrices, the geolocation listeners and the camera
 * controls. The licence state is granted before each test and reset after it, because the engine
 * registration, the current marker and the matrices are read through static members.
 */
package com.bradavan.ar.recognition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Size;

import com.bradavan.Events;
import com.bradavan.Licensed;
import com.bradavan.ar.recognition.RecognitionOptions.RecognitionMode;
import com.bradavan.ar.recognition.RecognitionOptions.RecognitionStorage;
import com.bradavan.ar.recognition.data.ICameraCalibratorCallback;
import com.bradavan.ar.recognition.data.LocalRecognitionService;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerDatabase;
import com.bradavan.stubs.ShadowARNativeWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RecognitionJobsTest {
    /**
     * The rotation part is the identity, with 0.5, 0.25 and -2 in elements 12 to 14, the
     * translation slots of a column-major 4x4 matrix; tests compare it directly against the
     * current model-view matrix.
     */
    private static final float[] POSE = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0.5f, 0.25f, -2, 1};

    @Before
    public void setUp() {
        Licensed.grant();
    }

    @After
    public void tearDown() {
        Licensed.reset();
    }

    private static RecognitionOptions options(RecognitionStorage storage, RecognitionMode mode) {
        // The third option is always passed as null in these tests.
        return new RecognitionOptions(storage, mode, null);
    }

    private static RecognitionFragment start() {
        // Each call builds a new activity, run through its full start lifecycle, and returns that
        // activity's fragment.
        return Robolectric.buildActivity(RecognitionActivity.class).setup().get()._recognitionFragment;
    }

    /** Keeps a local (not cloud) marker with its data in the local store. */
    private static void storeMarker(String id, String customData, boolean arLogo) {
        // The marker is saved as a local marker under a database whose code is "shop"; arLogo
        // becomes the marker's isArLogoEnabled value.
        Context context = RuntimeEnvironment.getApplication();
        MarkerDatabase db = new MarkerDatabase("db1", "shop", "db data", false, new Date(), new Date());
        new LocalRecognitionService(context).saveMarker(new Marker(id, arLogo, "", customData, null, null,
                true, new Date(), new Date(), db, false), true);
    }

    @Test
    public void eachStorageSetsItsNativeModeAndAChangeRestartsTheEngine() {
        RecognitionFragment fragment = start();
        Events events = new Events(false);
        RecognitionStorage[] storages = RecognitionStorage.values();
        // modes needs one entry for each RecognitionStorage constant, in declaration order; the
        // sixth constant expects 99 rather than 5.
        int[] modes = {0, 1, 2, 3, 4, 99, 6};
        for (int i = 0; i < storages.length; i++) {
            // Recognition is restarted on the same fragment without being stopped, and each start
            // must set the native mode again.
            fragment.startRecognition(options(storages[i], RecognitionMode.CONTINUOUS_SCAN), events);
            assertEquals(storages[i].name(), modes[i], ShadowARNativeWrapper.getRecognitionMode());
            assertTrue(fragment.IsRecognitionEnabled());
        }
        fragment.changeRecognitionOptions(options(RecognitionStorage.GLOBAL, RecognitionMode.CONTINUOUS_SCAN));
        // Changing the options while recognition runs sets GLOBAL's native mode, 1, and leaves the
        // engine running.
        assertEquals(1, ShadowARNativeWrapper.getRecognitionMode());
        assertTrue(ARNativeWrapper.RecognitionRunning());
        fragment.stopRecognition();
        // Stopped: the options are only kept.
        fragment.changeRecognitionOptions(options(RecognitionStorage.LOCAL, RecognitionMode.CONTINUOUS_SCAN));
        // The mode is still GLOBAL's 1, because LOCAL was only stored.
        assertEquals(1, ShadowARNativeWrapper.getRecognitionMode());
        assertFalse(fragment.isRecognitionActive());
        fragment.setMarkerCacheSize(12);
        // The cache size is held in a static field of RecognitionManager.
        assertEquals(12, RecognitionManager.MarkerCacheSize);
    }

    @Test
    public void tapToScanTimersEndInMarkerNotFound() throws Exception {
        // A: LOCAL switched to tap-to-scan (10 s rule); B: GLOBAL tap-to-scan with no cloud miss
        // (15 s rule); C: GLOBAL tap-to-scan after a cloud miss (10 s rule); D: GLOBAL tap-to-scan
        // switched to continuous (no timers).
        Events a = new Events(false), b = new Events(false), c = new Events(false), d = new Events(false);
        // Four activities run side by side, one for each timer case.
        RecognitionFragment fa = start();
        fa.startRecognition(options(RecognitionStorage.LOCAL, RecognitionMode.CONTINUOUS_SCAN), a);
        fa.changeRecognitionOptions(options(RecognitionStorage.LOCAL, RecognitionMode.TAP_TO_SCAN));
        RecognitionFragment fb = start();
        fb.startRecognition(options(RecognitionStorage.GLOBAL, RecognitionMode.TAP_TO_SCAN), b);
        RecognitionFragment fc = start();
        fc.startRecognition(options(RecognitionStorage.GLOBAL, RecognitionMode.TAP_TO_SCAN), c);
        // Calling the callback with null stands for a cloud search that found nothing.
        fc._recognitionManager.findMarkerCallback(null);
        RecognitionFragment fd = start();
        fd.startRecognition(options(RecognitionStorage.GLOBAL, RecognitionMode.TAP_TO_SCAN), d);
        fd.changeRecognitionOptions(options(RecognitionStorage.GLOBAL, RecognitionMode.CONTINUOUS_SCAN));

        // Real time passes here, so this test takes more than 16 s; 11 s is past the 10 s rule but
        // not the 15 s rule.
        Thread.sleep(11000);
        assertEquals(1, a.count("notFound"));
        assertFalse(fa.isRecognitionActive());
        assertEquals(0, b.count("notFound"));
        assertEquals(1, c.count("notFound"));
        // 16 s in total is now past the 15 s rule as well.
        Thread.sleep(5000);
        assertEquals(1, b.count("notFound"));
        assertFalse(fb.isRecognitionActive());
        assertEquals(0, d.count("notFound"));
        assertTrue(fd.isRecognitionActive());
    }

    @Test
    public void firstSightingAsksTheDataThenLaterOnesGoStraightToTheListener() {
        storeMarker("m1", "m1 data", true);
        RecognitionFragment fragment = start();
        Events events = new Events(false);
        fragment.startRecognition(options(RecognitionStorage.LOCAL, RecognitionMode.CONTINUOUS_SCAN), events);

        // Engine marker id 7, name "m1", size 0.2 by 0.1, at POSE.
        ShadowARNativeWrapper.seeMarker(7, "m1", 0.2f, 0.1f, POSE);
        assertEquals(1, events.count("found m1"));
        // The fully qualified name is needed because the data-model Marker is the one imported.
        com.bradavan.ar.recognition.items.Marker marker = events.found.get(0);
        assertEquals("m1 data", marker.getCustomData());
        assertEquals("shop", marker.getDatabase().getCode());
        assertEquals("db data", marker.getDatabase().getCustomData());
        assertTrue(marker.isArLogoEnabled());
        assertEquals(0.2f, marker.getWidth(), 0);
        assertEquals(0.1f, marker.getHeight(), 0);

        // The same marker object again, without asking the data (an unknown id would give nothing).
        ShadowARNativeWrapper.seeMarker(7, "m1", 0.2f, 0.1f, POSE);
        assertEquals(2, events.count("found m1"));
        assertSame(marker, events.found.get(1));

        // An id that is not in the local store produces no found event under LOCAL storage.
        ShadowARNativeWrapper.seeMarker(8, "unknown", 1, 1, POSE);
        assertEquals(0, events.count("found unknown"));
    }

    @Test
    public void pureDatabaseReportsEverySighting() {
        RecognitionFragment fragment = start();
        Events events = new Events(false);
        fragment.startRecognition(options(RecognitionStorage.PUREDATABASE, RecognitionMode.CONTINUOUS_SCAN), events);
        // Under PUREDATABASE, a marker that is not stored is still reported, with null custom
        // data.
        ShadowARNativeWrapper.seeMarker(3, "notStored", 1, 1, POSE);
        assertEquals(1, events.count("found notStored"));
        assertNull(events.found.get(0).getCustomData());
    }

    @Test
    public void trackingPoseLogoLossAndEngineEvents() {
        storeMarker("m2", "m2 data", false);
        RecognitionFragment fragment = start();
        Events events = new Events(false);
        fragment.startRecognition(options(RecognitionStorage.LOCAL, RecognitionMode.CONTINUOUS_SCAN), events);
        assertFalse(RecognitionFragment.isTracking());

        ShadowARNativeWrapper.seeMarker(4, "m2", 1, 1, POSE);
        assertTrue(RecognitionActivity.isTracking());
        assertEquals("m2", RecognitionActivity.getCurrentMarker().getId());
        assertTrue(RecognitionActivity.getCurrentMarker().isTracking());
        assertArrayEquals(POSE, RecognitionActivity.getCurrentModelViewMatrix(), 0);

        // Logo texture 12 becomes the current marker's pattern code and is passed on to the
        // listener.
        ARNativeWrapper.ARLogoFound(4, "m2", 12);
        assertEquals(12, RecognitionFragment.getCurrentMarker().getPatternCode());
        assertTrue(events.lines().contains("logo m2 12"));
        ARNativeWrapper.MarkerEngineToUpdate(4, "m2");
        assertTrue(events.lines().contains("engineToUpdate m2"));

        com.bradavan.ar.recognition.items.Marker marker = RecognitionFragment.getCurrentMarker();
        // After the loss, the marker object kept above has pattern code -1 and is no longer
        // tracking, and no marker is current.
        ShadowARNativeWrapper.loseMarker(4);
        assertTrue(events.lines().contains("lost m2"));
        assertEquals(-1, marker.getPatternCode());
        assertFalse(marker.isTracking());
        assertFalse(RecognitionFragment.isTracking());
        assertNull(RecognitionFragment.getCurrentMarker());
        // With nothing tracked, updating the model-view matrix resets it to the identity.
        ARNativeWrapper.UpdateModelViewMatrix();
        assertArrayEquals(new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1},
                RecognitionFragment.getCurrentModelViewMatrix(), 0);

        // Lost, so the next sighting asks the data again.
        ShadowARNativeWrapper.seeMarker(4, "m2", 1, 1, POSE);
        assertEquals(2, events.count("found m2"));

        // A loss for a marker that was never reported still reaches the listener.
        ARNativeWrapper.MarkerTrackingLost(9, "unseen");
        assertTrue(events.lines().contains("lost unseen"));
    }

    @Test
    public void cloudStorageOfflineAsksForAConnection() {
        RecognitionFragment fragment = start();
        Events events = new Events(false);
        fragment.startRecognition(options(RecognitionStorage.GLOBAL, RecognitionMode.CONTINUOUS_SCAN), events);
        // GLOBAL storage with the listener offline turns a local miss into one internetNeeded
        // event.
        ARNativeWrapper.LocalMarkerNotFound();
        assertEquals(1, events.count("internetNeeded"));
        fragment.changeRecognitionOptions(options(RecognitionStorage.LOCAL, RecognitionMode.CONTINUOUS_SCAN));
        // Under LOCAL storage a local miss adds no new internetNeeded event, so the count stays at
        // 1.
        ARNativeWrapper.LocalMarkerNotFound();
        assertEquals(1, events.count("internetNeeded"));
    }

    @Test
    public void cameraParametersFromSavedPreferencesGiveTheProjection() {
        Context context = RuntimeEnvironment.getApplication();
        // The preferences file name is the package name followed by "camera_pref"; the four values
        // are fx 500, fy 480, cx 320 and cy 240 for a 640 by 480 frame.
        context.getSharedPreferences(context.getPackageName() + "camera_pref", Context.MODE_PRIVATE).edit()
                .putFloat("camParam1", 500f).putFloat("camParam2", 480f)
                .putFloat("camParam3", 320f).putFloat("camParam4", 240f).commit();
        RecognitionFragment fragment = start();
        fragment.startRecognition(options(RecognitionStorage.LOCAL, RecognitionMode.CONTINUOUS_SCAN), new Events(false));
        float[] projection = RecognitionActivity.getCurrentProjectionMatrix();
        // Element 0 is 2 × 500 / 640 = 1.5625 and element 5 is 2 × 480 / 480 = 2; with cx at 320,
        // the middle of 640, element 8 is 0.
        assertEquals(2 * 500f / 640, projection[0], 1e-6);
        assertEquals(2 * 480f / 480, projection[5], 1e-6);
        assertEquals(0f, projection[8], 1e-6);
        assertEquals(-1f, projection[11], 0);

        // These arguments replace the projection, and 90 by 90 gives 1 in element 0.
        ARNativeWrapper.InitProjectionMatrix(90f, 90f);
        assertEquals(1f, RecognitionFragment.getCurrentProjectionMatrix()[0], 1e-6);
    }

    @Test
    public void geolocationFollowsStartStopAndTheLifecycle() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        org.robolectric.android.controller.ActivityController<RecognitionActivity> controller =
                Robolectric.buildActivity(RecognitionActivity.class).setup();
        RecognitionFragment fragment = controller.get()._recognitionFragment;
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        // Starting geolocation activates MyLocationManager; the simulated fix, once the looper
        // idles, becomes the user's current location.
        fragment.StartGeolocation();
        assertTrue(MyLocationManager.IsActivated());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.46);
        here.setLongitude(9.19);
        shadowOf(lm).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(45.46, MyLocationManager.getUserCurrentLocation().getLatitude(), 1e-9);

        fragment.SetGeolocationParams(1000, 1);
        // After SetGeolocationParams, the listener follows the lifecycle: a pause removes it and a
        // resume adds it back.
        controller.pause();
        assertFalse(listening(lm));
        controller.resume();
        assertTrue(listening(lm));
        fragment.StopGeolocation();
        assertFalse(listening(lm));
        // Once geolocation is stopped, a pause and resume do not register the listener again.
        controller.pause();
        controller.resume();
        assertFalse(listening(lm));

        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // With the network provider enabled and holding the same fix, GetUserLocation answers with
        // longitude 9.19.
        assertEquals(9.19, fragment.GetUserLocation().getLongitude(), 1e-9);
    }

    /** Whether the recognition manager's own location listener is registered. */
    private static boolean listening(LocationManager lm) {
        for (Object l : shadowOf(lm).getLocationUpdateListeners()) {
            if (l instanceof MyLocationManager) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void cameraControlsWithNoOpenCamera() {
        RecognitionFragment fragment = start();
        // With no camera open, both torch calls return false.
        assertFalse(fragment.enableTorch());
        assertFalse(fragment.disableTorch());
        fragment.setFocusMode(CameraManager.FOCUS_MODE_CENTER_W_TAP);
        // The focus mode is only saved, and reading it back gives an empty string.
        assertSame(CameraManager.FOCUS_MODE_CENTER_W_TAP, fragment._recognitionManager.saved_focus_mode);
        assertEquals("", fragment.getFocusMode());
        // Both sizes fall back to 640 by 480 while no camera is open.
        assertEquals(new Size(640, 480), fragment.getProcessingSize());
        assertEquals(new Size(640, 480), fragment.getCameraSize());
        assertTrue(fragment.getScreenSize().getWidth() > 0);
        fragment.EnableFrontCamera();
        fragment.EnableBackCamera();
        // A processor that does nothing is enough here, since only its storage and removal are
        // checked.
        ExternalComputerVisionProcessor processor = (rgba, width, height, format, flipX, rotation) -> { };
        fragment._recognitionManager.SetExternalProcessor(processor);
        assertSame(processor, fragment._recognitionManager.externalProcessor);
        fragment._recognitionManager.DisableExternalProcessor();
        assertNull(fragment._recognitionManager.externalProcessor);

        // Each focus timer replaces the one before, and a pause stops it.
        fragment._recognitionManager.createFocusTimer();
        java.util.Timer first = fragment._recognitionManager._focusTimer;
        fragment._recognitionManager.createFocusTimer();
        assertCancelled(first);
        fragment._recognitionManager.onPause();
        assertCancelled(fragment._recognitionManager._focusTimer);
    }

    /**
     * java.util.Timer throws IllegalStateException when a task is scheduled on a cancelled timer,
     * so a successful schedule means the timer still runs.
     */
    private static void assertCancelled(java.util.Timer timer) {
        try {
            timer.schedule(new java.util.TimerTask() {
                @Override public void run() { }
            }, 1000);
            fail("the timer still runs");
        } catch (IllegalStateException expected) {
            // cancelled
        }
    }

    @Test
    public void aLaterManagerReceivesTheEngineCallbacks() {
        storeMarker("m3", "m3 data", false);
        Events first = new Events(false), second = new Events(false);
        // Both activities start recognition; the engine's marker callbacks reach only the manager
        // that started last.
        start().startRecognition(options(RecognitionStorage.LOCAL, RecognitionMode.CONTINUOUS_SCAN), first);
        start().startRecognition(options(RecognitionStorage.LOCAL, RecognitionMode.CONTINUOUS_SCAN), second);
        ShadowARNativeWrapper.seeMarker(5, "m3", 1, 1, POSE);
        assertEquals(0, first.count("found m3"));
        assertEquals(1, second.count("found m3"));
    }

    @Test
    public void theCalibratorCallbackIsCalled() {
        double[] got = new double[2];
        // The callback is held statically by ARNativeWrapper, so it is set for this test only.
        ARNativeWrapper.SetCameraCalibratorCallback(new ICameraCalibratorCallback() {
            @Override
            public void CameraCalibratorFailed(int errorCode) {
                got[0] = errorCode;
            }

            @Override
            public void CameraCalibratorSuccess(double fx, double fy, double cx, double cy, double k1, double k2, double p1, double p2, double k3, double k4, double k5) {
                got[1] = fx;
            }
        });
        ARNativeWrapper.CameraCalibratorFailed(3);
        ARNativeWrapper.CameraCalibratorSuccess(510, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        assertArrayEquals(new double[]{3, 510}, got, 0);
        // Cleared at the end, so later tests do not call into this callback.
        ARNativeWrapper.SetCameraCalibratorCallback(null);
    }
}
