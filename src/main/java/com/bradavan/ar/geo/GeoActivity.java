/*
 * Hosts a GeoFragment declared in the layout and passes recognition, torch and focus calls through
 * to it. The static queries go straight to RecognitionFragment. It acts as both the recognition
 * listener and the geo listener, and every callback is left empty except the connection check.
 */
package com.bradavan.ar.geo;

import android.app.FragmentManager;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bradavan.ar.R;
import com.bradavan.ar.recognition.IRecognitionListener;
import com.bradavan.ar.recognition.RecognitionFragment;
import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.ar.recognition.items.Marker;
import com.bradavan.net.InternetConnection;

import java.util.List;

public class GeoActivity extends AppCompatActivity implements IRecognitionListener,IArGeoListener{
	
	/**
	 * Found in onCreate, so every instance method that uses it must run after onCreate.
	 */
	GeoFragment _recognitionFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_bradavan_ar);

		// This is the platform fragment manager, so the fragment with id R.id.fragment must be a
		// platform GeoFragment, or the cast fails.
		FragmentManager fragmentManager = getFragmentManager();
		_recognitionFragment = (GeoFragment) fragmentManager.findFragmentById(R.id.fragment);   
		_recognitionFragment.setGeoListener(this);

	}
	
	/**
	 * Passes this activity as the recognition listener, so recognition events arrive at the empty
	 * callbacks below.
	 */
	public void startRecognition(RecognitionOptions options) {
		_recognitionFragment.startRecognition(options, this);
	}
	
	public void stopRecognition() {
		_recognitionFragment.stopRecognition();	
	}

	public void changeRecognitionOptions(RecognitionOptions options) {
		_recognitionFragment.changeRecognitionOptions(options);
	}
	
	public void setMarkerCacheSize(int markerCacheSize) {
		_recognitionFragment.setMarkerCacheSize(markerCacheSize);
	}
	
	public boolean isRecognitionActive() {
		return _recognitionFragment.isRecognitionActive();
	}
	
	/**
	 * The static methods work through RecognitionFragment and never use this activity's fragment
	 * field.
	 */
	public static boolean isTracking() {
		return RecognitionFragment.isTracking();
	}
	
	public static Marker getCurrentMarker() {
		return RecognitionFragment.getCurrentMarker();
	}

	public static float[] getCurrentProjectionMatrix() {
		return RecognitionFragment.getCurrentProjectionMatrix();
	}

	public static float[] getCurrentModelViewMatrix() {
		return RecognitionFragment.getCurrentModelViewMatrix();
	}

	public static void renderCamera(int width, int height, int orientation) {
		RecognitionFragment.renderCamera(width, height, orientation);
	}

	public boolean enableTorch() {
		return _recognitionFragment.enableTorch();
	}

	public boolean disableTorch() {
		return _recognitionFragment.disableTorch();
	}
	
	public void setFocusMode(String focusMode){
		_recognitionFragment.setFocusMode(focusMode);
	}
	
	public String getFocusMode(){
		return _recognitionFragment.getFocusMode();
	}

	/**
	 * Recognition and geo events are received here and ignored.
	 */
	@Override
	public void markerFound(Marker marker) {
		
	}

	@Override
	public void executingCloudSearch() {

	}

	@Override
	public void cloudMarkerNotFound() {

	}

	@Override
	public void markerNotFound() {
		
	}

	@Override
	public void markerEngineToUpdate(String markerId) {
		
	}

	@Override
	public void markerTrackingLost(String markerId) {
		
	}

	@Override
	public boolean isConnectionAvailable(Context context) {
		// The only callback here that returns a value, taken from InternetConnection.
		return InternetConnection.isInternetAvailable(context);
	}

	@Override
	public void internetConnectionNeeded() {

	}

	@Override
	public void ARLogoFound(String markerId, int logoType) {
		
	}

	@Override
	public void sensorsMissing(List<String> sensors) {
		
	}

	@Override
	public void onGeoBringInterfaceOnTop() {
		
	}

	@Override
	public void onGeoElementClicked(GeoElement geoElem) {
		
	}

	@Override
	public void onMapOrCameraClicked() {
		
	}

	@Override
	public void onMapReady(Object map) {
		
	}

	@Override
	public void onGeolocationChanged(Location newLoc) {
		
	}

	@Override
	public void onCompassAccuracyChanged(int accuracy) {
		
	}

	
}
