package com.bradavan;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.data.SQLiteRecognitionStorageOpenHelper;
import com.bradavan.stubs.ShadowARNativeWrapper;
import com.bradavan.stubs.ShadowGeoNativeWrapper;
import com.bradavan.stubs.ShadowRenderingNativeWrapper;
import com.bradavan.ar.rendering.RenderingNativeWrapper;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Among the tests alone: sets the state that a valid licence leaves behind, since the engine
 * stand-in refuses every licence. Tests begin behind the check from here.
 */
public final class Licensed {
    private Licensed() {}

    public static void grant() {
        // The state is cleared first, so whatever an earlier test or activity left behind cannot
        // survive the grant.
        reset();
        setStatic(RecognitionManager.class, "LicenceChecked", true);
        RecognitionManager.NativeWrapperInitialized = true;
        // The cloud frame is whatever buffer ARNativeWrapper.GetServerBuffer returns at this
        // moment.
        setStatic(RecognitionManager.class, "CloudRecognitionFrame", ARNativeWrapper.GetServerBuffer());
        setStatic(RecognitionManager.class, "ImageDescriptor", new StringBuilder());
    }

    /**
     * The state of a fresh process: no licence checked, no engine state.
     */
    public static void reset() {
        ShadowARNativeWrapper.reset();
        setStatic(RecognitionManager.class, "LicenceChecked", false);
        RecognitionManager.NativeWrapperInitialized = false;
        ((Map<?, ?>) getStatic(ARNativeWrapper.class, "activeMarkers")).clear();
        setStatic(ARNativeWrapper.class, "lastMarker", null);
        // Unregisters the manager held by ARNativeWrapper, so each test begins with none
        // registered.
        ARNativeWrapper.SetRecognitionManager(null);
        setStatic(SQLiteRecognitionStorageOpenHelper.class, "_dbChecked", false);
        setStatic(SQLiteRecognitionStorageOpenHelper.class, "_databasePath", null);
        ShadowGeoNativeWrapper.reset();
        ShadowRenderingNativeWrapper.reset();
        RenderingNativeWrapper.VideoAssets.clear();
        RenderingNativeWrapper.AudioAssets.clear();
        RenderingNativeWrapper.VideoLoopingParameters.clear();
        RenderingNativeWrapper.AudioLoopingParameters.clear();
        try {
            // The class is looked up by name; if it cannot be found, the test fails with an
            // AssertionError.
            setStatic(Class.forName("com.bradavan.ar.geo.GeoLocationManager"), "_location", null);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * getDeclaredField finds only fields declared on the type itself, not inherited ones; the null
     * target reads a static field, and any reflective failure becomes an AssertionError that
     * carries its cause.
     */
    public static Object getStatic(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Works like getStatic but writes; a value of the wrong type for the field makes Field.set
     * throw, which also ends as an AssertionError.
     */
    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
