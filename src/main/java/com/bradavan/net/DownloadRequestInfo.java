/*
 * Describes one download for DownloadManager and DownloadTask: the URL, optional headers and post
 * parameters, the mode that selects a file or text result, and an optional target path. The
 * various constructors fill different subsets of these fields and leave the others null.
 */
package com.bradavan.net;

import android.util.Log;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DownloadRequestInfo {

    private String fileRequestId;
    private String fileRequestType;
    private String fileRequestPath;
    private URL url;
    /**
     * A non-empty map turns the request into a POST in DownloadManager.
     */
    private HashMap<String, String> postParameters;
	private HashMap<String, String> headers;

    public enum DownloadFileMode {
        WriteTempFile,
        GetTextFileContent
    }

    /**
     * This decides whether DownloadManager writes the body to a file or returns it as text; any
     * other value leads to a null result.
     */
    private DownloadFileMode downloadMode;

    public DownloadFileMode getDownloadMode() {
        return downloadMode;
    }


    public String getFileRequestId() {
        return fileRequestId;
    }

    public String getFileRequestType() {
        return fileRequestType;
    }

    public HashMap<String, String> getHeaders() {
		return headers;
	}

	/**
	 * Headers are set only here or by the constructor that takes headers; when they are null,
	 * default headers are used.
	 */
	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}

    public String getFileRequestPath() {
        return fileRequestPath;
    }


    /**
     * Initializes a new instance of the DownloadRequestInfo class.
     *
     * @param url
     * @param postParameters
     * @param downloadMode
     */
    public DownloadRequestInfo(URL url, HashMap<String, String> postParameters, DownloadFileMode downloadMode)
    {
        this.url = url;
        this.postParameters = postParameters;
        this.downloadMode = downloadMode;
    }  
    
    
    /**
     * Initializes a new instance of the DownloadRequestInfo class.
     *
     * @param url
     * @param postParameters
     * @param downloadMode
     * @param fileRequestId
     * @param fileRequestType
     */
    public DownloadRequestInfo(URL url, HashMap<String, String> postParameters, DownloadFileMode downloadMode, String fileRequestId, String fileRequestType) {
        this(url, postParameters, downloadMode);
        this.fileRequestId = fileRequestId;
        this.fileRequestType = fileRequestType;
    }

    /**
     * Initializes a new instance of the DownloadRequestInfo class.
     *
     * @param url
     * @param postParameters
     * @param downloadMode
     * @param fileRequestPath
     */
    public DownloadRequestInfo(URL url, HashMap<String, String> postParameters, DownloadFileMode downloadMode, String fileRequestPath) {
        // A non-empty path sends WriteTempFile output to that file instead of a generated cache
        // file.
        this(url, postParameters, downloadMode);
        this.fileRequestPath = fileRequestPath;
    }
    
    public DownloadRequestInfo(URL url, HashMap<String, String> headers, HashMap<String, String> postParameters, DownloadFileMode downloadMode) {
        this(url, postParameters, downloadMode);
        this.headers = headers;
    }

    public URL getUrl() {
        return url;
            
    }

    public HashMap<String, String> getPostParameters() {
        return postParameters;
    }

    /**
     * Transforms post parameters to single string for post request
     *
     * @return
     */
    public String postParametersToString() {
        // Returning null here, rather than an empty string, tells the caller there is no body to
        // send.
        if (postParameters == null || postParameters.isEmpty())
        {
            return null;
        }

        String postString = "";

        try {

            StringBuilder s = new StringBuilder();

            // Keys and values are URL-encoded as UTF-8, and every pair ends with '&', so {a: "x
            // y"} gives "a=x+y&". The pair order follows the HashMap's iteration order, which is
            // unspecified.
            for (Map.Entry<String, String> param : postParameters.entrySet()) {
                s.append(java.net.URLEncoder.encode(param.getKey(), "UTF-8"));
                s.append('=');
                s.append(java.net.URLEncoder.encode(param.getValue(), "UTF-8"));
                s.append('&');
            }
            postString = new String(s.toString().getBytes("UTF-8"));

        } catch (Exception e) {
           
        	// Any encoding exception, such as one caused by a null key or value, is logged, and
        	// the method then returns the empty initial string.
        	Log.e("download", "Error encoding post parameters: " + e.getMessage());
        }

        return postString;
    }
}
