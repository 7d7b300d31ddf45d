/*
 * Runs HTTP downloads through Volley and passes each outcome to a per-call callback and then, when
 * that callback is present, to the optional listener given at construction. download_volley reads
 * the body as text and download_volley_file as raw bytes. Both choose POST when there are post
 * parameters and GET otherwise, and in WriteTempFile mode both save the body to the request's own
 * path or to a generated file in the external cache directory. The cancelled flag and progress
 * publishing are used by the stream-reading helpers, which check the flag between reads.
 */
package com.bradavan.net;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

public class DownloadManager {

    private IDownloadManagerListener _listener = null;
    private Context _context = null;
    private boolean cancelled;

    /**
     * The listener receives completion and progress events in addition to the callback passed to
     * each download call.
     */
    public DownloadManager(Context parent, IDownloadManagerListener listener)
    {
        this(parent);
        this._listener = listener;
    }

    public DownloadManager(Context parent)
    {
        this._context = parent;
    }

    public void download_volley(final DownloadRequestInfo request, final IDownloadManagerCallback downloadCallback) {

        // This only logs the problem; execution continues, and the steps below use _context.
        if (_context == null) {
            Log.e("download", "no context");
        }

        Log.w("download", "downloading:" + request.getUrl());

        String requestPath = request.getFileRequestPath();

        // write on sd card
        if (requestPath == null || requestPath.isEmpty()) {
            // The generated name carries the current epoch milliseconds, for example
            // download_1500.temp inside the external cache directory.
            requestPath = _context.getExternalCacheDir() + "/download_" + new Date().getTime() + ".temp";
        }
        final String downloadFilePath = requestPath;

        // A new request queue is created on every call, and stopped once it has answered.
        final RequestQueue queue = Volley.newRequestQueue(this._context);

        // A non-empty post parameter map switches the request to POST, and getParams below then
        // supplies that map as the form body.
        StringRequest sr = new StringRequest(request.getPostParameters() != null && request.getPostParameters().size() > 0 ? Request.Method.POST : Request.Method.GET, request.getUrl().toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Stopping the queue first ends this call's private queue whether the body
                        // is then handled successfully or not.
                        queue.stop();
                        DownloadResponseInfo drinfo = null;
                        if (request.getDownloadMode() == DownloadRequestInfo.DownloadFileMode.WriteTempFile) {

                            Log.w("download", "downloading to:" + downloadFilePath);
                            // Try-with-resources closes the file even when the write throws, and
                            // that exception becomes a failed DownloadResponseInfo instead of
                            // propagating into Volley.
                            try (FileOutputStream outputStream = new FileOutputStream(downloadFilePath)) {

                                if (!downloadStringToFile(response, outputStream, _context)) {
                                    drinfo = new DownloadResponseInfo(new Exception("Cancelled by user"));
                                } else
                                    drinfo = new DownloadResponseInfo(request, null, downloadFilePath);
                            } catch (Exception e) {
                                drinfo = new DownloadResponseInfo(e);
                                Log.e("download", "Errore nel download:" + e.getMessage());
                            }
                        } else if (request.getDownloadMode() == DownloadRequestInfo.DownloadFileMode.GetTextFileContent) {
                            // In this mode the body is kept in memory and no file is written, so
                            // downloadFilePath is not used.
                            if (response != null)
                                drinfo = new DownloadResponseInfo(request, response, null);
                            else
                                drinfo = new DownloadResponseInfo(new Exception("Cancelled by user"));
                        }


                        // If the download mode is neither of the two values, drinfo is still null
                        // here, and onSuccess receives null.
                        if (downloadCallback == null)
                            Log.e("download", "downloadCallback is null!");
                        else {
                            // onSuccess is also called for failed results, so callers must check
                            // isSuccess().
                            downloadCallback.onSuccess(drinfo);
                            if (_listener != null)
                                _listener.onDownloadCompleted(drinfo);
                        }

                    }
                }, new

                Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        // Volley failures go only to the callback; the listener is not told about
                        // them.
                        if (downloadCallback != null)
                            downloadCallback.onError(error);
                    }
                }

        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // An empty or missing header map falls back to Volley's default headers.
                if (request.getHeaders() != null && request.getHeaders().size() > 0)
                    return request.getHeaders();
                else
                    return super.getHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                // Returning null sends no form parameters, which matches the GET case chosen
                // above.
                if (request.getPostParameters() != null && request.getPostParameters().size() > 0)
                    return request.getPostParameters();
                else
                    return null;
            }
        };

        queue.add(sr);
    }

    /**
     * This works like download_volley but receives the body as bytes through FileRequest, so
     * binary content is written unchanged; only WriteTempFile mode is accepted.
     */
    public void download_volley_file(final DownloadRequestInfo request, final IDownloadManagerCallback downloadCallback) {

        if (_context == null) {
            Log.e("download", "no context");
        }

        Log.w("download", "downloading:" + request.getUrl());

        String requestPath = request.getFileRequestPath();

        // write on sd card
        if (requestPath == null || requestPath.isEmpty()) {
            requestPath = _context.getExternalCacheDir() + "/download_" + new Date().getTime() + ".temp";
        }
        final String downloadFilePath = requestPath;

        final RequestQueue queue = Volley.newRequestQueue(this._context);

        FileRequest fr = new FileRequest(request.getPostParameters() != null && request.getPostParameters().size() > 0 ? Request.Method.POST : Request.Method.GET, request.getUrl().toString(),
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        queue.stop();
                        DownloadResponseInfo drinfo = null;
                        if (request.getDownloadMode() == DownloadRequestInfo.DownloadFileMode.WriteTempFile) {

                            Log.w("download", "downloading to:" + downloadFilePath);
                            try (FileOutputStream outputStream = new FileOutputStream(downloadFilePath)) {

                                // The byte overload writes the whole array in one step, so there
                                // is no progress or cancel check along this path.
                                if (!downloadToFile(response, outputStream))
                                    drinfo = new DownloadResponseInfo(new Exception("Cancelled by user"));
                                else
                                    drinfo = new DownloadResponseInfo(request, null, downloadFilePath);
                            } catch (Exception e) {
                                drinfo = new DownloadResponseInfo(e);
                                Log.e("download", "Errore nel download:" + e.getMessage());
                            }
                        } else if (request.getDownloadMode() == DownloadRequestInfo.DownloadFileMode.GetTextFileContent) {
                            // Text content is only available from download_volley, so this mode is
                            // reported as a failed result through onSuccess.
                            drinfo = new DownloadResponseInfo(new Exception("File Download Must Have DownloadFileMode.WriteTempFile"));
                        }


                        if (downloadCallback != null) {
                            downloadCallback.onSuccess(drinfo);
                            if (_listener != null)
                                _listener.onDownloadCompleted(drinfo);
                        }

                    }
                }, new

                Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        if (downloadCallback != null)
                            downloadCallback.onError(error);
                    }
                }

        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                if (request.getHeaders() != null && request.getHeaders().size() > 0)
                    return request.getHeaders();
                else
                    return super.getHeaders();
            }
        };

        queue.add(fr);
    }

    /**
     * This copies the stream in 4096-byte chunks and reports progress along the way; it returns
     * false if the cancelled flag is set between reads.
     */
    private boolean downloadToFile(InputStream input, OutputStream fos, long fileLength) throws Exception {
        BufferedOutputStream output = new BufferedOutputStream(fos);

        byte data[] = new byte[4096];
        long total = 0;
        int count;
        while ((count = input.read(data)) != -1) {
            if (isCancelled()) {
                // cancelled: stop reading
                input.close();
                return false;
            }

            total += count;

            // publishing the progress....
            if (fileLength > 0) // only if total length is known
                publishProgress((int) (total * 100 / fileLength));

            output.write(data, 0, count);
        }

        // The buffered wrapper is never closed here, so this flush pushes its remaining bytes into
        // fos before the caller closes it.
        output.flush();
        Log.w("downloadToFile", "download complete");

        return true;
    }
    
    private boolean downloadToFile(byte[] response, OutputStream fos) throws Exception {
        BufferedOutputStream output = new BufferedOutputStream(fos);

        output.write(response, 0, response.length);

        // Without this flush, bytes still held in the buffer would be lost when the caller closes
        // only the underlying FileOutputStream.
        output.flush();
        Log.w("downloadToFile", "download complete");

        return true;
    }

    /**
     * Write errors are logged and thrown on, so the caller reports a failed download.
     */
    private boolean downloadStringToFile(String text, OutputStream fos, Context context) throws IOException {

        try {
            // String.getBytes uses the platform default charset to encode the text.
            fos.write(text.getBytes());
            fos.flush();
            Log.w("downloadToFile", "download complete");
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            throw e;
        }

        return true;
    }

    /**
     * Progress goes only to the listener and never to the per-call callback.
     */
    private void publishProgress(int downloadProgress) {
        if (_listener != null)
            _listener.onDownloadProgress(downloadProgress);
    }


    /**
     * This reads text line by line; readLine drops the line breaks, so "a\nb" becomes "ab". It
     * returns null if the cancelled flag is set between lines.
     */
    private String getResponseFileText(InputStream in) throws IOException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder builder = new StringBuilder();
        String line;

        while ((line = reader.readLine()) != null) {
            if (isCancelled()) { // cancelled....returning null!
                in.close();
                return null;
            }
            builder.append(line);
        }

        reader.close();

        return builder.toString();

    }

	public boolean isCancelled() {
		return cancelled;
	}
	/**
	 * Setting this to true makes the stream-reading loops stop at their next read.
	 */
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

}
