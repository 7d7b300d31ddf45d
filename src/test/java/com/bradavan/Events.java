/*
 * Records each recognition callback as a short text line, so tests can check what the listener
 * heard and how often; markerFound also keeps the Marker object itself for later identity checks.
 * Every write to the lines and every read through lines() or count() takes the object's lock, and
 * the connection answer is a volatile flag that a test can change while recognition runs.
 */
package com.bradavan;

import android.content.Context;

import com.bradavan.ar.recognition.IRecognitionListener;
import com.bradavan.ar.recognition.items.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A recognition listener that records each event as a line, for the tests; online or not as set.
 */
public class Events implements IRecognitionListener {
    public volatile boolean online;
    public final List<String> lines = new ArrayList<>();
    public final List<Marker> found = new ArrayList<>();

    public Events(boolean online) {
        this.online = online;
    }

    /**
     * Every callback except markerFound records through here; markerFound already holds the same
     * lock, which Java monitors allow it to take again.
     */
    private synchronized void add(String line) {
        lines.add(line);
    }

    /**
     * Returns a copy, so a caller can look through it while callbacks keep adding.
     */
    public synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }

    /**
     * Counts only exact matches: "found m1" is not counted by a search for "found".
     */
    public synchronized int count(String line) {
        return Collections.frequency(lines, line);
    }

    @Override
    public boolean isConnectionAvailable(Context context) {
        return online;
    }

    @Override
    public synchronized void markerFound(Marker marker) {
        found.add(marker);
        // A null marker is still recorded, as the line "found null".
        add("found " + (marker == null ? null : marker.getId()));
    }

    @Override
    public void markerNotFound() {
        add("notFound");
    }

    @Override
    public void executingCloudSearch() {
        add("cloudSearch");
    }

    @Override
    public void markerTrackingLost(String imageTarget) {
        add("lost " + imageTarget);
    }

    @Override
    public void markerEngineToUpdate(String imageTarget) {
        add("engineToUpdate " + imageTarget);
    }

    @Override
    public void cloudMarkerNotFound() {
        add("cloudNotFound");
    }

    @Override
    public void internetConnectionNeeded() {
        add("internetNeeded");
    }

    @Override
    public void ARLogoFound(String logoName, int textureId) {
        add("logo " + logoName + " " + textureId);
    }
}
