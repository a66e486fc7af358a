package com.solrovia.headfi;

import androidx.lifecycle.LiveData;

import java.util.List;

/**
 * Exposes device list, status code and error code only as read-only LiveData, and all writes go
 * through the setters. statusCode holds a navigation destination id such as
 * R.id.connectedFragment.
 */
public class UiState {

    private androidx.lifecycle.s_2<List<DeviceInfo>> devices;
    private androidx.lifecycle.s_2<Integer> statusCode;
    private androidx.lifecycle.s_2<Integer> errorCode;

    public UiState() {
        devices = new androidx.lifecycle.s_2<List<DeviceInfo>>();
        statusCode = new androidx.lifecycle.s_2<Integer>();
        errorCode = new androidx.lifecycle.s_2<Integer>();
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
        this.devices.j(devices);
    }

    public void setStatusCode(int statusCode) {
        this.statusCode.j(statusCode);
    }

    public void setErrorCode(int errorCode) {
        this.errorCode.j(errorCode);
    }
}
