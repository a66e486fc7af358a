package com.solrovia.headfi.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.solrovia.headfi.DeviceInfo;
import com.solrovia.headfi.UiState;

import java.util.List;

/**
 * The screens' read-only view of UiState: the destination to navigate to, the player's target
 * latency and the speakers the proxy reports.
 */
public class MainViewModel extends ViewModel {

    private final UiState uiState;

    public MainViewModel(UiState uiState) {
        this.uiState = uiState;
    }

    public LiveData<Integer> getDestination() {
        return uiState.getDestination();
    }

    public LiveData<Integer> getLatency() {
        return uiState.getLatency();
    }

    public LiveData<List<DeviceInfo>> getDeviceList() {
        return uiState.getDevices();
    }
}
