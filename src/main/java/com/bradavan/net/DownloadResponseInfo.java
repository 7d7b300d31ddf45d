package com.bradavan.net;

/**
 * Either a success holding the request and a path or text, or a failure holding only the
 * exception.
 */
public class DownloadResponseInfo {

    private DownloadRequestInfo requestInfo; //request utilizzata
    private String downloadFilePath; //path del file di destinazione (null in caso di get text file)
    private String downloadFileText;
    private boolean success;
    private Exception innerException;

    /**
     * Gets the Download File Path
     * in case of method GetTextFileContent not used
     * @return
     */
    public String getDownloadFilePath() {
        return this.downloadFilePath;
    }

    /**
     * Gets the Download File Content if method GetTextFileContent
     * In case of method WriteTempFile 
     * the file pointed to by getDownloadFilePath method
     * has to be manually deleted by the caller class when
     * it is no longer used
     *
     * @return
     */
    public String getDownloadFileTextContent() {
        return this.downloadFileText;
    }

    /**
     * Success is always true here; a null text or path depends on the download mode.
     */
    public DownloadResponseInfo(DownloadRequestInfo requestInfo, String downloadFileText, String downloadFilePath) {
        this.success = true;
        this.requestInfo = requestInfo;
        this.downloadFileText = downloadFileText;
        this.downloadFilePath = downloadFilePath;
    }

    /**
     * A failure carries no request info, so getRequestInfo returns null for it.
     */
    public DownloadResponseInfo(Exception exception) {
        this.success = false;
        this.innerException = exception;
    }

    public boolean isSuccess() {
        return success;
    }

    public Exception getInnerException() {
        return innerException;
    }
    
    public DownloadRequestInfo getRequestInfo(){
    	return requestInfo;
    }

}
