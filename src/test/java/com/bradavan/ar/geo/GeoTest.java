/*
 * Drives GeoActivity under Robolectric, with sensors and locations supplied through the
 * framework's shadows. A test adds the sensors the device should have, builds a Host activity,
 * gives it a fix through the location shadow and an orientation by calling the registered sensor
 * listeners directly, then draws AugmentedView onto a bitmap canvas. The drawing is what places
 * the markers; touches dispatched afterwards are checked against the lines Host has heard. The
 * licence state is granted before each test and reset after it. The assertions also read the arrow
 * alphas and visibility, the registered sensor and location listeners, and one private marker list
 * reached through reflection.
 */
package com.bradavan.ar.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradavan.Licensed;
import com.google.android.gms.maps.MapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeoTest {
    /** A host that keeps what GeoActivity hears as a geo listener. */
    public static class Host extends GeoActivity {
        /**
         * Each line follows the format in its method; tests read the last entry as the latest
         * event.
         */
        final List<String> heard = new ArrayList<>();

        @Override public void sensorsMissing(List<String> sensors) { heard.add("missing " + sensors); }
        @Override public void onGeoElementClicked(GeoElement geoElem) { heard.add("clicked " + geoElem.getId()); }
        @Override public void onMapOrCameraClicked() { heard.add("elsewhere"); }
        @Override public void onGeolocationChanged(Location newLoc) { heard.add("location " + newLoc.getLatitude()); }
        @Override public void onCompassAccuracyChanged(int accuracy) { heard.add("accuracy " + accuracy); }
    }

    /**
     * One degree of latitude is about 111 km, so the offsets of 0.001 used below place elements
     * roughly 111 m north or south, and LAT + 2 places one roughly 222 km away.
     */
    private static final double LAT = 45.0, LON = 9.0;
    private final Context context = RuntimeEnvironment.getApplication();
    private SensorManager sensors;
    private LocationManager locations;

    @Before
    public void setUp() {
        // Runs before any activity is built, so the licence state is already in place when
        // GeoActivity starts.
        Licensed.grant();
        // Location permissions are granted on the application shadow before any activity asks for
        // updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() {
        Licensed.reset();
    }

    /**
     * The sensor manager shadow reports only the sensors added here, so each test decides which
     * sensors the device has.
     */
    private void addSensors(int... types) {
        for (int type : types) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
    }

    private static Location at(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    private static GeoElement element(String id, double lat, double lon, GeoElementVisibility visibility) {
        return new GeoElement(at(lat, lon), id, id, visibility);
    }

    /**
     * Idling the main looper runs the queued location delivery, so listeners have the fix before
     * the method returns.
     */
    private void moveTo(double lat, double lon) {
        shadowOf(locations).simulateLocation(at(lat, lon));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One reading of each sensor, as the device sends them: still, with that gravity and field. */
    private void orient(float[] gravity, float[] field) {
        // Loops over a copy of the listener list, so a listener that registers or unregisters
        // during a callback does not disturb the loop.
        for (SensorEventListener l : new ArrayList<>(shadowOf(sensors).getListeners())) {
            // Every listener receives a gyroscope reading of zeros, then the gravity, then the
            // field, each stamped with the current elapsed time.
            l.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE))
                    .setValues(new float[]{0, 0, 0}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
            l.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(gravity).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
            l.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
                    .setValues(field).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        }
    }

    // Upright, camera towards north; upright, camera towards north-east; flat, screen up.
    private static final float[] UPRIGHT = {0, 9.81f, 0};
    private static final float[] FLAT = {0, 0, 9.81f};
    private static final float[] NORTH = {0, -40, -20};
    /**
     * NORTH_EAST splits NORTH's horizontal component of -20 evenly between x and z: 20 / √2 ≈
     * 14.14 each. The field strength stays at 20, so only the heading changes.
     */
    private static final float[] NORTH_EAST = {-14.14f, -40, -14.14f};

    /**
     * Searches direct children only, returns the first child of the given type, and returns null
     * when there is none.
     */
    private static <T extends View> T child(ViewGroup parent, Class<T> type) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (type.isInstance(parent.getChildAt(i))) {
                return type.cast(parent.getChildAt(i));
            }
        }
        return null;
    }

    /**
     * Only ACTION_DOWN is dispatched, so every touch assertion relies on the view responding to
     * the down event alone.
     */
    private static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void markersAreDrawnTouchedAndPointedAt() {
        addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE);
        // setup() runs create, start, resume and visible, so the fragment's views exist and the
        // sensors are registered.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        GeoFragment fragment = host._recognitionFragment;
        ViewGroup container = (ViewGroup) fragment.getView();
        AugmentedView view = child(container, AugmentedView.class);
        ArrowView arrows = child(container, ArrowView.class);
        assertNotNull(view);

        // north is about 111 m ahead, south the same distance behind, faraway about 222 km away,
        // and maponly close to north but shown on the map only.
        fragment.setGeoElements(Arrays.asList(
                element("north", LAT + 0.001, LON, GeoElementVisibility.ON_ALL),
                element("south", LAT - 0.001, LON, GeoElementVisibility.ON_ALL),
                element("faraway", LAT + 2, LON, GeoElementVisibility.ON_ALL),
                element("maponly", LAT + 0.001, LON + 0.0001, GeoElementVisibility.ON_MAP)));
        // The fix reaches Host as a geolocation change, recorded as "location 45.0".
        moveTo(LAT, LON);
        assertTrue(host.heard.contains("location " + LAT));
        orient(UPRIGHT, NORTH);

        // The canvas has the display's size, so the centre computed below matches the centre the
        // view draws around.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getResources().getDisplayMetrics().widthPixels,
                view.getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        float cx = canvas.getWidth() / 2f, cy = canvas.getHeight() / 2f;
        // The adapter is built only to read its width; a touch half that width right of centre
        // lands on the north icon.
        MarkerViewAdapter adapter = new MarkerViewAdapter(host, 51, 73);

        // The nearest in front is hit where its icon is drawn.
        touch(view, cx + adapter.getWidth() / 2f, cy);
        assertEquals("clicked north", host.heard.get(host.heard.size() - 1));
        // The corner at (5, 5) holds no marker, so the touch is reported as a click on the map or
        // camera.
        touch(view, 5, 5);
        assertEquals("elsewhere", host.heard.get(host.heard.size() - 1));

        // Selected, then turned away: off screen to the left, so the left arrow shows.
        touch(view, cx + adapter.getWidth() / 2f, cy);
        // With the camera turned towards north-east, the selected north element lies to the left
        // of the view.
        orient(UPRIGHT, NORTH_EAST);
        view.draw(canvas);
        // The view must be drawn before the arrows change, so the arrow alphas are read only after
        // draw.
        assertEquals(1.0f, arrows._arrowLeft.getAlpha(), 0);
        assertEquals(0.0f, arrows._arrowRight.getAlpha(), 0);

        // The selected element is dropped: the selection goes with it, and no arrow points at it.
        fragment.setGeoElements(List.of(element("south", LAT - 0.001, LON, GeoElementVisibility.ON_ALL)));
        // The new list takes effect through refreshGeoElements and the next draw.
        fragment.refreshGeoElements();
        view.draw(canvas);
        assertEquals(0.0f, arrows._arrowLeft.getAlpha(), 0);
        // The same point that hit north now hits nothing, because the only element left, south, is
        // behind the camera.
        touch(view, cx + adapter.getWidth() / 2f, cy);
        assertEquals("elsewhere", host.heard.get(host.heard.size() - 1));
        assertEquals(0.0f, arrows._arrowLeft.getAlpha(), 0);
    }

    @Test
    public void aNewViewGetsTheLastFixBeforeItsMarkersAreBuilt() {
        addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE);
        ActivityController<Host> first = Robolectric.buildActivity(Host.class).setup();
        moveTo(LAT, LON);
        // The first activity records a fix and is then fully torn down.
        first.pause().stop().destroy();

        // The providers are off now: the new screen's views only have the last fix to go on.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        GeoFragment fragment = host._recognitionFragment;
        fragment.setGeoElements(List.of(element("north", LAT + 0.001, LON, GeoElementVisibility.ON_ALL)));
        fragment.refreshGeoElements();
        orient(UPRIGHT, NORTH);
        AugmentedView view = child((ViewGroup) fragment.getView(), AugmentedView.class);
        // The canvas here is a fixed 480 by 800, while the touch point below comes from the
        // display metrics.
        view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        float cx = view.getResources().getDisplayMetrics().widthPixels / 2f;
        float cy = view.getResources().getDisplayMetrics().heightPixels / 2f;
        touch(view, cx + new MarkerViewAdapter(host, 51, 73).getWidth() / 2f, cy);
        // This hit shows that the north marker was placed using the first activity's fix, since no
        // new fix was delivered.
        assertEquals("clicked north", host.heard.get(host.heard.size() - 1));
    }

    @Test
    public void missingSensorsReachTheListener() {
        // No gyroscope is added, and every listener registration is forced to fail.
        addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).setForceListenersToFail(true);
        try {
            Host host = Robolectric.buildActivity(Host.class).setup().get();
            // Accelerometer and Magnetometer are reported missing even though they were added,
            // because their registrations fail.
            assertTrue(host.heard.contains("missing [Accelerometer, Magnetometer]"));
        } finally {
            // Cleared in finally, so the failure mode cannot leak into later tests.
            shadowOf(sensors).setForceListenersToFail(false);
        }
    }

    @Test
    public void distanceCutAndVisibilityLeaveMarkersOut() throws Exception {
        addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        GeoFragment fragment = host._recognitionFragment;
        AugmentedView view = child((ViewGroup) fragment.getView(), AugmentedView.class);
        fragment.setGeoElements(Arrays.asList(
                element("faraway", LAT + 2, LON, GeoElementVisibility.ON_ALL),
                element("maponly", LAT + 0.001, LON, GeoElementVisibility.ON_MAP),
                element("south", LAT - 0.001, LON, GeoElementVisibility.ON_ALL)));
        moveTo(LAT, LON);
        orient(UPRIGHT, NORTH);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // _augmentedMarkers is private, so the test reaches it through reflection.
        java.lang.reflect.Field f = AugmentedView.class.getDeclaredField("_augmentedMarkers");
        f.setAccessible(true);
        List<String> inView = new ArrayList<>();
        // The unchecked cast relies on the field holding AugmentedMarker elements.
        for (AugmentedMarker m : (List<AugmentedMarker>) f.get(view)) {
            if (m.isInView) inView.add(m.getGeoElement().getId());
            // About 222 km away: 2 degrees × ~111 km.
            if (m.getGeoElement().getId().equals("faraway")) assertTrue(m.getGeoElement().getDistance() > 200000);
            if (m.getGeoElement().getId().equals("maponly")) {
                // Selected and rebound, a map-only marker keeps its 1 px symbol.
                view.selectMarker(m.getGeoElement());
                view.resetSelected();
                assertEquals(1f, m.gpsSymbol.getWidth(), 0);
            }
        }
        // Too far and behind: out; map-only: in view, but drawn 1 px wide.
        assertEquals(List.of("maponly"), inView);
        // The point is the centre of the 480 by 800 canvas plus 25, about half the default adapter
        // width of 51; maponly must not be clickable there.
        touch(view, 240 + 25, 400);
        assertFalse(host.heard.contains("clicked maponly"));
    }

    @Test
    public void lookingDownSwitchesToTheMapAndBack() {
        addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ViewGroup container = (ViewGroup) host._recognitionFragment.getView();
        ArrowView arrows = child(container, ArrowView.class);
        // With gravity along z (lying flat), the arrows are hidden straight away.
        orient(FLAT, NORTH);
        assertEquals(View.GONE, arrows.getVisibility());
        // The fragment swap completes only after the main looper runs, and only then is a
        // MapFragment in the container.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.getFragmentManager().findFragmentById(container.getId()) instanceof MapFragment);
        // Upright again, the arrows are shown once more.
        orient(UPRIGHT, NORTH);
        assertEquals(View.VISIBLE, arrows.getVisibility());

        // The compass accuracy reaches the listener.
        for (SensorEventListener l : new ArrayList<>(shadowOf(sensors).getListeners())) {
            l.onAccuracyChanged(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        }
        assertTrue(host.heard.contains("accuracy " + SensorManager.SENSOR_STATUS_ACCURACY_LOW));
    }

    @Test
    public void togglesAndCustomAdapters() {
        addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE);
        // Only create runs here, so the custom adapters are set before the fragment starts and
        // builds its markers.
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).create();
        GeoFragment fragment = controller.get()._recognitionFragment;
        // This adapter is 20 wide; the touch below uses half of that, 10, as its offset from
        // centre.
        MarkerViewAdapter augmented = new MarkerViewAdapter(controller.get(), 20, 30);
        fragment.setMarkerViewAdapters(augmented, new MarkerViewAdapter(controller.get(), 10, 15));
        controller.start().resume().visible();
        AugmentedView view = child((ViewGroup) fragment.getView(), AugmentedView.class);

        fragment.DisableGeoAR();
        assertFalse(fragment.IsGeoAREnabled());
        assertEquals(View.INVISIBLE, view.getVisibility());
        // Hiding the AR view alone keeps the sensor listeners registered.
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        fragment.DisableGeoMap();
        assertFalse(fragment.IsGeoMapEnabled());
        // With both AR and map disabled, no sensor or location listener remains.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        fragment.EnableGeoAR();
        assertTrue(fragment.IsGeoAREnabled());
        assertEquals(View.VISIBLE, view.getVisibility());
        // Enabling AR alone registers the sensors again.
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        fragment.EnableGeoMap();
        assertTrue(fragment.IsGeoMapEnabled());

        fragment.setAutoZoomOnUser(true);
        assertTrue(fragment.isAutoZoomOnUser());
        fragment.setLocationUpdateParameters(5000, 3);
        // Location updates are requested again by this point.
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // A new element after a fix: its marker is built with the custom adapter's size.
        moveTo(LAT, LON);
        fragment.setGeoElements(List.of(element("north", LAT + 0.001, LON, GeoElementVisibility.ON_ALL)));
        fragment.refreshGeoElements();
        // Any selection is cleared before the touch, so the touch below is a plain hit on the
        // marker.
        fragment.deselectMarkers();
        orient(UPRIGHT, NORTH);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        float cx = view.getResources().getDisplayMetrics().widthPixels / 2f;
        float cy = view.getResources().getDisplayMetrics().heightPixels / 2f;
        touch(view, cx + augmented.getWidth() / 2f, cy);
        assertEquals("clicked north", controller.get().heard.get(controller.get().heard.size() - 1));
        controller.pause();
        // Pausing the activity unregisters every sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
