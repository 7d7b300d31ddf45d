/*
 * Holds one RecognitionModels row: the model's code and id, its local and server hashes, a
 * download URL, a quantization flag, an input shape (height, width, channel, batch) and a list of
 * class labels. The labels can be set as a list or parsed from a bracketed string.
 * getListClassAsString writes them back as plain comma-joined text, which the string setter can
 * parse again.
 */
package com.bradavan.ar.recognition.data.models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The local 'RecognitionModels' table record raw representation
 */
public class DeepModel {
    private int _id;
    private String _code;
    private String _localHash;
    private String _serverHash;
    private Date _updateDate;
    private Date _downloadDate;
    private String _url;
    private boolean _isQuantized;
    int _height;
    int _width;
    int _channel;
    int _batch;
    /**
     * Stays null after the no-argument constructor until a setListClass call, and
     * getListClassAsString needs it set.
     */
    List<String> _listClass;

    public DeepModel(){

    }

    /**
     * Keeps the caller's list itself, so later changes to that list also show here.
     */
    public DeepModel(int id, String code, String localHash, String serverHash, Date updateDate, Date downloadDate, String url, boolean quantized, int height, int width, int channel, int batch, List<String> listClass) {
        _id = id;
        _code = code;
        _localHash = localHash;
        _serverHash = serverHash;
        _updateDate = updateDate;
        _downloadDate = downloadDate;
        _url = url;
        _isQuantized = quantized;

        _height = height;
        _width = width;
        _channel = channel;
        _batch = batch;
        _listClass = listClass;
    }
    /**
     * Differs from the list constructor only in parsing listClass from a string.
     */
    public DeepModel(int id, String code, String localHash, String serverHash, Date updateDate, Date downloadDate, String url, boolean quantized, int height, int width, int channel, int batch, String listClass) {
        _id = id;
        _code = code;
        _localHash = localHash;
        _serverHash = serverHash;
        _updateDate = updateDate;
        _downloadDate = downloadDate;
        _url = url;
        _isQuantized = quantized;

        _height = height;
        _width = width;
        _channel = channel;
        _batch = batch;

        // Splits on brackets, quotes and commas with the spaces around them, e.g.
        // "[\"cat\", \"dog\"]" gives ["cat","dog"] once empty tokens are removed. Labels that
        // contain commas get split apart. A null string throws.
        this._listClass = new ArrayList<>(Arrays.asList(listClass.split("\\s*[\\[\",\\]]\\s*")));
        // split keeps a leading empty token when the string starts with a delimiter and drops only
        // trailing ones, so this call is what clears the leading one.
        this._listClass.removeAll(Arrays.asList(""));
    }

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        _id = id;
    }

    public String getCode() {
        return _code;
    }

    public void setCode(String code) {
        _code = code;
    }

    public String getLocalHash() {
        return _localHash;
    }

    public void setLocalHash(String localHash) {
        _localHash = localHash;
    }

    public String getServerHash() {
        return _serverHash;
    }

    public void setServerHash(String serverHash) {
        _serverHash = serverHash;
    }

    public Date getUpdateDate() {
        return _updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        _updateDate = updateDate;
    }

    public Date getDownloadDate() {
        return _downloadDate;
    }

    public void setDownloadDate(Date downloadDate) {
        _downloadDate = downloadDate;
    }

    public String getUrl() {
        return _url;
    }

    public void setUrl(String url) {
        _url = url;
    }

    public boolean getQuantized() {
        return _isQuantized;
    }

    public void setQuantized(boolean quantized) {
        _isQuantized = quantized;
    }

    public int getHeight() {
        return _height;
    }

    public void setHeight(int height) {
        _height = height;
    }

    public int getWidth() {
        return _width;
    }

    public void setWidth(int width) {
        _width = width;
    }

    public int getChannel() {
        return _channel;
    }

    public void setChannel(int channel) {
        _channel = channel;
    }

    public int getBatch() {
        return _batch;
    }

    public void setBatch(int batch) {
        _batch = batch;
    }

    public List<String> getListClass() {
        return _listClass;
    }

    /**
     * Joins with bare commas and adds no brackets or quotes. For example, [cat, dog] gives
     * "cat,dog", and setListClass(String) parses that back into the same two labels.
     */
    public String getListClassAsString() {
        return TextUtils.join(",", _listClass);
    }

    public void setListClass(List<String> listClass) {
        _listClass = listClass;
    }
    public void setListClass(String listClass) {
        // Same parsing as the String constructor. It replaces the whole list rather than adding to
        // it.
        this._listClass = new ArrayList<>(Arrays.asList(listClass.split("\\s*[\\[\",\\]]\\s*")));
        this._listClass.removeAll(Arrays.asList(""));
    }
}
