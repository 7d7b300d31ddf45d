package com.bradavan;

import android.app.Activity;

import com.bradavan.ar.recognition.ARNativeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs an activity in Robolectric the way Android starts one (create, start, resume,
 * visible), then pauses and destroys it, and prints what happened. The activity class is given by
 * -Dactivity=..., RecognitionActivity by default. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "com.bradavan.ar.recognition.RecognitionActivity");
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        System.out.println("starting " + name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
        Activity activity = controller.get();
        System.out.println("created, started and resumed: " + activity);
        System.out.println("engine running: " + ARNativeWrapper.RecognitionRunning());
        System.out.println("finishing (licence refused by the engine): " + activity.isFinishing());
        controller.pause().stop().destroy();
        System.out.println("paused, stopped and destroyed");
    }
}
