package com.solrovia.headfi;

import androidx.lifecycle.LiveData;

import java.util.List;

/**
 * Exposes device list, destination and target latency only as read-only LiveData, and all
 * writes go through the setters. destination holds a navigation destination id such as
 * R.id.connectedFragment.
 */
public class UiState {

    private androidx.lifecycle.MutableLiveData<List<DeviceInfo>> devices;
    private androidx.lifecycle.MutableLiveData<Integer> destination;
    private androidx.lifecycle.MutableLiveData<Integer> latency;

    public UiState() {
        devices = new androidx.lifecycle.MutableLiveData<List<DeviceInfo>>();
        destination = new androidx.lifecycle.MutableLiveData<Integer>();
        latency = new androidx.lifecycle.MutableLiveData<Integer>();
    }

    public LiveData<List<DeviceInfo>> getDevices() {
        return devices;
    }

    public LiveData<Integer> getDestination() {
        return destination;
    }

    public LiveData<Integer> getLatency() {
        return latency;
    }

    public void setDevices(List<DeviceInfo> devices) {
        this.devices.postValue(devices);
    }

    public void setDestination(int destination) {
        this.destination.postValue(destination);
    }

    public void setLatency(int latency) {
        this.latency.postValue(latency);
    }
}
