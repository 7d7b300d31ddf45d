package com.bradavan.net;

import androidx.annotation.GuardedBy;
import androidx.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 *
 * A request for retrieving a byte[] response body at a given URL.
 *
 */

public class FileRequest extends Request<byte[]> {

    /** Lock to guard mListener as it is cleared on cancel() and read on delivery. */
    private final Object mLock = new Object();

    /**
     * Cleared on cancel so a response arriving afterwards is dropped.
     */
    @GuardedBy("mLock")
    @Nullable private Response.Listener<byte[]> mListener;

    /**
     * Creates a new request with the given method.
     *
     * @param method the request {@link Method} to use
     * @param url URL to fetch the file at
     * @param listener Listener to receive the byte[] response
     * @param errorListener Error listener, or null to ignore errors
     */
    public FileRequest(int method, String url, Response.Listener<byte[]> listener,
                           @Nullable Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    /**
    * Creates a new GET request.
    *
    * @param url URL to fetch the byte[] at
    * @param listener Listener to receive the byte[] response
    * @param errorListener Error listener, or null to ignore errors
    */
  public FileRequest(
      String url, Response.Listener<byte[]> listener, @Nullable Response.ErrorListener errorListener) {
    this(Method.GET, url, listener, errorListener);
  }

    @Override
    protected void deliverResponse(byte[] response) {
        Response.Listener<byte[]> listener;
        // Copies the listener under the lock and calls it outside, so a concurrent cancel cannot
        // null it midway.
        synchronized (mLock) {
            listener = mListener;
        }
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        synchronized (mLock) {
            mListener = null;
        }
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        byte[] bytes;
        try {
            bytes = response.data;
        } catch (Exception e) {
            bytes = new byte[0];
        }
        // Caching follows the server's response headers.
        return Response.success(bytes, HttpHeaderParser.parseCacheHeaders(response));
    }
}
