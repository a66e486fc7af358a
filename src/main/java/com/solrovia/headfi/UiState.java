package com.solrovia.headfi;

import androidx.lifecycle.LiveData;

import java.util.List;

/**
 * Exposes device list, status code and error code only as read-only LiveData, and all writes go
 * through the setters. statusCode holds a navigation destination id such as
 * R.id.connectedFragment.
 */
public class UiState {

    private androidx.lifecycle.MutableLiveData<List<DeviceInfo>> devices;
    private androidx.lifecycle.MutableLiveData<Integer> statusCode;
    private androidx.lifecycle.MutableLiveData<Integer> errorCode;

    public UiState() {
        devices = new androidx.lifecycle.MutableLiveData<List<DeviceInfo>>();
        statusCode = new androidx.lifecycle.MutableLiveData<Integer>();
        errorCode = new androidx.lifecycle.MutableLiveData<Integer>();
    }

    public LiveData<List<DeviceInfo>> getDevices() {
        return devices;
    }

    public LiveData<Integer> getStatusCode() {
        return statusCode;
    }

    public LiveData<Integer> getErrorCode() {
        return errorCode;
    }

    public void setDevices(List<DeviceInfo> devices) {
        this.devices.postValue(devices);
    }

    public void setStatusCode(int statusCode) {
        this.statusCode.postValue(statusCode);
    }

    public void setErrorCode(int errorCode) {
        this.errorCode.postValue(errorCode);
    }
}
