/*
 * Callbacks for marker progress reported as a double with the current Marker, for errors keyed by
 * an ID string, and for a final success flag with a message.
 */
package com.bradavan.ar.recognition.data;

import com.bradavan.ar.recognition.data.models.Marker;

public interface IMarkerProgressListener {

    void onProgressChange(double progress, Marker marker);

    void onProgressError(String id, Ref<Boolean> exitFlag);

    void onComplete(boolean success, String msg);

    /**
     * Mutable holder: a callee can assign Value, and the caller holding the same Ref sees the new
     * value.
     */
    class Ref<T> {

        public T Value;

        public Ref(T value) {
            Value = value;
        }
    }
}
