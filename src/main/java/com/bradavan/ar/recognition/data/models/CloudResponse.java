/*
 * Wraps the result of a network request: a success flag, an error message and an untyped payload.
 */
package com.bradavan.ar.recognition.data.models;

/**
 * A base wrapper class to hold information from a network request
 */
public class CloudResponse {

    private boolean _success;
    private String _errorMessage;
    /**
     * Typed as Object, so callers cast it to the type they expect. It is the only field that can
     * change after construction.
     */
    private Object _dataObject;

    public boolean isSuccess() {
        return _success;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }

    public Object getDataObject() {
        return _dataObject;
    }

    public void setDataObject(Object dataObject) {
        _dataObject = dataObject;
    }

    public CloudResponse(boolean success, String errorMsg, Object dataObject) {
        _success = success;
        _errorMessage = errorMsg;
        setDataObject(dataObject);
    }
}
