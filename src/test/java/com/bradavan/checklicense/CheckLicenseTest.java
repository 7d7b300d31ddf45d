/*
 * Checks that the license screen asks the engine once for each entry point. Adding a
 * CheckLicenseFragment raises the engine's license-check count to 1, and finishing inflation of a
 * CheckLicenseView raises it to 2. Licensed.reset is called at the start and again in tearDown.
 */
package com.bradavan.checklicense;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.FragmentActivity;

import com.bradavan.Licensed;
import com.bradavan.stubs.ShadowARNativeWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckLicenseTest {
    @After
    public void tearDown() {
        Licensed.reset();
    }

    @Test
    public void fragmentAndViewAskTheEngine() {
        Licensed.reset();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new CheckLicenseFragment()).commitNow();
        assertEquals(1, ShadowARNativeWrapper.getLicenceChecks());
        // What the inflater does once it has built the view from a layout.
        new CheckLicenseView(host).onFinishInflate();
        assertEquals(2, ShadowARNativeWrapper.getLicenceChecks());
    }
}
