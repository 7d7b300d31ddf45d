package com.bradavan.ar.recognition;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bradavan.ar.R;
import com.bradavan.ar.recognition.items.Marker;
import com.bradavan.net.InternetConnection;

/**
 * Main Activity to implement in an Android application that
 * embeds a Bradavan AR Scanner inside.
 */
public class RecognitionActivity extends AppCompatActivity implements IRecognitionListener {

    /**
     * Set in onCreate from the layout, so the methods that use it must not be called before
     * onCreate.
     */
    RecognitionFragment _recognitionFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bradavan_ar);
        // Uses getFragmentManager rather than the support manager because RecognitionFragment
        // extends android.app.Fragment. The layout must hold that fragment with id "fragment".
        _recognitionFragment = (RecognitionFragment) getFragmentManager().findFragmentById(R.id.fragment);
    }

    /**
     * Answers the engine's network check through INetworkInfoProvider.
     */
    @Override
    public boolean isConnectionAvailable(Context context) {
        return InternetConnection.isInternetAvailable(context);
    }


    /**
     * The listener callbacks do nothing by default; a subclass overrides the ones it needs.
     */
    @Override
    public void markerFound(Marker marker) {

    }

    @Override
    public void markerNotFound() {

    }

    @Override
    public void executingCloudSearch() {

    }

    @Override
    public void markerTrackingLost(String imageTarget) {

    }

    @Override
    public void markerEngineToUpdate(String imageTarget) {

    }

    @Override
    public void cloudMarkerNotFound() {

    }

    @Override
    public void internetConnectionNeeded() {

    }

    @Override
    public void ARLogoFound(String logoName, int textureId) {

    }

    /**
     * Starts the tracking engine given recognition options, using this activity as callback.
     * @param recOptions recognition options
     */
    public void startRecognition(RecognitionOptions recOptions)
    {
        // This activity is passed as the listener, so engine events reach the callbacks above.
        _recognitionFragment.startRecognition(recOptions, this);
    }

    /**
     * Stops the tracking engine
     */
    public void stopRecognition()
    {
        _recognitionFragment.stopRecognition();
    }

    /**
     * Changes the options for recognition
     */
    public void changeRecognitionOptions(RecognitionOptions recOptions)
    {
        _recognitionFragment.changeRecognitionOptions(recOptions);
    }
    /**
     * Sets how many markers can fit into the cv pipeline
     */
    public void setMarkerCacheSize(int markerCacheSize)
    {
        // Stored in a static field of RecognitionManager, so it applies to every fragment.
        _recognitionFragment.setMarkerCacheSize(markerCacheSize);
    }

    public boolean isRecognitionActive()
    {
        return _recognitionFragment.isRecognitionActive();
    }

    /**
     * Returns a bool telling you if the AR engine is tracking something at the moment
     */
    public static boolean isTracking()
    {
        // These static delegates read the engine state directly and need no activity instance.
        return RecognitionFragment.isTracking();
    }

    /**
     * Returns data associated with the marker pointed by the camera right now
     */
    public static Marker getCurrentMarker()
    {
        return RecognitionFragment.getCurrentMarker();
    }

    /**
     * Returns the projection matrix the SDK user needs to render its OpenGL geometry
     */
    public static float[] getCurrentProjectionMatrix()
    {
        return RecognitionFragment.getCurrentProjectionMatrix();
    }

    /**
     * Returns the modelview matrix the SDK user needs to render its OpenGL geometry
     */
    public static float[] getCurrentModelViewMatrix()
    {
        return RecognitionFragment.getCurrentModelViewMatrix();
    }

    /**
     * Renders the camera texture on screen
     */
    public static void renderCamera(int surfaceWidth, int surfaceHeight, int screenOrientation)
    {
        RecognitionFragment.renderCamera(surfaceWidth, surfaceHeight, screenOrientation);
    }

    /**
     * Enables LED torch for cameras (if available)
     */
    public boolean enableTorch()
    {
        return _recognitionFragment.enableTorch();
    }

    /**
     * Disables LED torch for cameras (if available and enabled)
     */
    public boolean disableTorch()
    {
        return _recognitionFragment.disableTorch();
    }

    /**
     * Sets the used camera focus mode.
     * @param mode focus mode that has to be set
     */
    public void setFocusMode(String mode)
    {
        _recognitionFragment.setFocusMode(mode);
    }

    /**
     * Returns a string representing the camera focus mode actually used by the device camera.
     * @return String containing focus mode
     */
    public String getFocusMode()
    {
        return _recognitionFragment.getFocusMode();
    }

}
