package com.bradavan.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Downloads straight to mOutputFile via HttpURLConnection, holding a partial wake lock for the
 * task's lifetime.
 */
public class DownloadTask extends AsyncTask<Void, Integer, String>
{

    private Context context;
    private IDownloadManagerCallback mListener = null;
    private String mOutputFile;
    private DownloadRequestInfo mRequestInfo = null;
    private PowerManager.WakeLock mWakeLock;

    public DownloadTask(Context context, String outputPath, DownloadRequestInfo requestInfo, IDownloadManagerCallback downloadCallback)
    {
        this.context = context;
        this.mListener = downloadCallback;
        this.mOutputFile = outputPath;
        this.mRequestInfo = requestInfo;
    }

    @Override
    protected String doInBackground(Void... arg0) {
        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) mRequestInfo.getUrl().openConnection();
            if (mRequestInfo.getHeaders() != null)
                for (Map.Entry<String, String> header : mRequestInfo.getHeaders().entrySet())
                    connection.setRequestProperty(header.getKey(), header.getValue());
            connection.connect();
            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Non-200 responses are returned as a message instead of saved, and onPostExecute
                // reports it as a failure.
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            output = new FileOutputStream(mOutputFile);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            // The cancel check happens after each read, so one chunk may be read but not written.
            while ((count = input.read(data)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Reported by onPostExecute, on the main thread.
            return e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException e) {}

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        // Acquired here and released in onPostExecute, or in onCancelled for a cancelled task.
        mWakeLock.acquire();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // if we get here, length is known
        mListener.onProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        mWakeLock.release();
        // A result string is the error that stopped the download.
        DownloadResponseInfo info = result == null ? new DownloadResponseInfo(mRequestInfo,null,mOutputFile) : new DownloadResponseInfo(new Exception(result));
        mListener.onSuccess(info);
    }

    @Override
    protected void onCancelled(String result) {
        mWakeLock.release();
    }

}
