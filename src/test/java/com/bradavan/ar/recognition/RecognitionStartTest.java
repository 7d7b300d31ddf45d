/*
 * Checks under Robolectric that RecognitionActivity makes recognition depend on the licence. When
 * the licence is refused, the activity finishes and starting leaves the native wrapper idle. When
 * it is granted, start and stop change both the wrapper's running state and the mode the shadow
 * records.
 */
package com.bradavan.ar.recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bradavan.Licensed;
import com.bradavan.stubs.ShadowARNativeWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecognitionStartTest {
    /**
     * Local storage in continuous-scan mode with no cloud settings (null), shared by both tests.
     */
    private static final RecognitionOptions LOCAL = new RecognitionOptions(
            RecognitionOptions.RecognitionStorage.LOCAL, RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN, null);

    @After
    public void tearDown() {
        // Clears the licence state so a grant in one test does not carry into the next.
        Licensed.reset();
    }

    @Test
    public void refusedLicenceFinishesAndStartDoesNothing() {
        Licensed.reset();
        RecognitionActivity activity = Robolectric.buildActivity(RecognitionActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        activity.startRecognition(LOCAL);
        assertFalse(ARNativeWrapper.RecognitionRunning());
        // A refused start leaves the shadow's recorded mode at -1, whereas the granted test below
        // sees 0.
        assertEquals(-1, ShadowARNativeWrapper.getRecognitionMode());
    }

    @Test
    public void startAndStopBehindTheCheck() {
        Licensed.grant();
        RecognitionActivity activity = Robolectric.buildActivity(RecognitionActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        assertNotNull(activity._recognitionFragment);
        activity.startRecognition(LOCAL);
        // These options give mode 0 in the shadow. Recognition then runs until stopRecognition
        // clears both the activity flag and the wrapper state.
        assertEquals(0, ShadowARNativeWrapper.getRecognitionMode());
        assertTrue(ARNativeWrapper.RecognitionRunning());
        assertTrue(activity.isRecognitionActive());
        activity.stopRecognition();
        assertFalse(activity.isRecognitionActive());
        assertFalse(ARNativeWrapper.RecognitionRunning());
    }
}
