/*
 * Builds a settings-style screen listing the app version, one row per known device with its IP
 * address and CAP version, and then the entries from an XML tail resource. Device data comes from
 * the navigator's current device list when the screen is created or refreshed, and from the shared
 * MainViewModel's device list while the screen is resumed. updateDeviceList rebuilds the shared
 * devices list under a lock, merges stereo pairs, keeps the proxy's paired device current and
 * sorts by name. It rebuilds the visible screen only when pendingRefresh is set, which happens at
 * view creation and on the refresh icon.
 */
package com.solrovia.headfi.fragment;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.binding.ActionBarDefaultBinding;

import com.solrovia.headfi.DeviceInfo;
import com.solrovia.headfi.Logger;
import com.solrovia.headfi.Proxy;
import com.solrovia.headfi.R;
import com.solrovia.headfi.UiState;
import com.solrovia.headfi.viewmodel.MainViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;

public class AboutFragment extends BasePreferenceFragment {
    private final String packageName = "com.solrovia.headfi";
    private final String logTag = "AboutFragment - ";

    private ActionBarDefaultBinding binding;

    /**
     * Filled only by updateDeviceList and read by populatePreferences; it is also the lock object,
     * so it must exist before any updateDeviceList call.
     */
    private ArrayList<DeviceInfo> devices;
    private boolean debuggable;
    /**
     * When true, the next updateDeviceList also rebuilds the screen and then clears the flag;
     * observer updates alone never set it.
     */
    private boolean pendingRefresh;

    MainViewModel viewModel;
    @Inject UiState navigator;
    @Inject Proxy proxy;

    /**
     * Null when the host is not an AppCompatActivity; setupActionBar needs a non-null bar.
     */
    private androidx.appcompat.app.ActionBar findActionBar() {
        return getActivity() instanceof AppCompatActivity
                ? ((AppCompatActivity)getActivity()).getSupportActionBar() : null;
    }

    private void loadDebuggableFlag() {
        try {
            PackageManager pm = getActivity().getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(getActivity().getPackageName(), 0);
            debuggable = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            // On failure debuggable keeps its default of false.
            Logger.error(packageName, logTag + "Error: " + e);
        }
    }

    private void onRefreshClicked(View v) {
        pendingRefresh = true;
        // Uses the navigator's current snapshot, not the view model, and forces the screen to be
        // rebuilt.
        updateDeviceList(navigator.getDevices().getValue());
    }

    private void onBackClicked(View v) {
        getActivity().onBackPressed();
    }

    private void onDevicesChanged(List<DeviceInfo> devices) {
        updateDeviceList(devices);
    }

    private void setupActionBar() {
        binding = ActionBarDefaultBinding.inflate(getLayoutInflater());
        androidx.appcompat.app.ActionBar bar = findActionBar();
        bar.setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(binding.getRoot());
        bar.setElevation(0);
        bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
        bar.show();

        binding.icRefresh.setVisibility(View.VISIBLE);
        binding.icRefresh.setOnClickListener(this::onRefreshClicked);
        binding.icSettings.setVisibility(View.GONE);
        binding.icBack.setVisibility(View.VISIBLE);
        binding.icBack.setOnClickListener(this::onBackClicked);
    }

    private void populatePreferences() {
        String appVersion;
        try {
            appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(packageName, logTag + "NameNotFoundException == " + e);
            // A missing package info still yields a version row, shown as "???".
            appVersion = "???";
        }
        Resources resources = getResources();
        // A new screen on each call replaces all earlier rows, so repeated refreshes do not stack
        // duplicates.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
        Preference preference = new Preference(getActivity());

        // Application version
        preference.setLayoutResource(R.layout.pref_2row_text_item);
        preference.setTitle(resources.getString(
                R.string.app_name) + " " + resources.getString(R.string.Application));
        preference.setSummary(resources.getString(R.string.Version)
                + ": " + appVersion);
        screen.addPreference(preference);

        // Available devices
        for (DeviceInfo device : devices) {
            preference = new Preference(getActivity());
            String deviceID;

            preference.setLayoutResource(R.layout.pref_2row_text_item);
            preference.setTitle(Html.fromHtml(device.deviceName));
            deviceID = Long.toHexString(device.deviceID);
            if (deviceID != null) {
                // Drops the first 6 hex digits (all of a shorter id); the result is not shown
                deviceID = deviceID.substring(Math.min(6, deviceID.length()));
            }

            preference.setSummary(getActivity().getString(R.string.IP_Address) + ": " +
                    device.IPAddress + "\n" +
                    getActivity().getString(R.string.CAP) +
                    ": " + device.capVersion);
            screen.addPreference(preference);
        }
        setPreferenceScreen(screen);
        // The XML entries are added to the screen just set, so they always follow the device rows.
        addPreferencesFromResource(R.xml.pref_about_tail);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadDebuggableFlag();
        // Set after super.onCreate, so the first screen build happens in onCreateView.
        pendingRefresh = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pendingRefresh = true;
        // The list was created in onCreatePreferences, so this call can lock on it and rebuild the
        // screen.
        updateDeviceList(navigator.getDevices().getValue());
        setupActionBar();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        viewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        // One observer at a time: onResume runs again without the view being destroyed.
        viewModel.getDeviceList().removeObservers(getViewLifecycleOwner());
        viewModel.getDeviceList().observe(getViewLifecycleOwner(), this::onDevicesChanged);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run before any updateDeviceList call, because that method synchronizes on this
        // list.
        devices = new ArrayList<>();
        updateDeviceList(navigator.getDevices().getValue());
    }

    @Override
    public boolean onPreferenceTreeClick(Preference pref) {
        String selection = pref.getKey();
        if (selection != null) {
            // Other keys only get the default handling below.
            if (selection.equals("licenses")) {
                navigator.setDestination(R.id.licensesFragment);
            }
        }
        return super.onPreferenceTreeClick(pref);
    }

    public void updateDeviceList(List<DeviceInfo> newDeviceList) {
        // The list is cleared and refilled on every call, so the result reflects only
        // newDeviceList.
        synchronized (devices) {
            devices.clear();

            if (newDeviceList != null) {
                for (DeviceInfo newDevice : newDeviceList) {
                    boolean alreadyFound = false;
                    if (newDevice.stereoPair != 0) {
                        // Skip a stereo pair that is already listed
                        for (int dev = 0; dev < devices.size(); dev++) {
                            // Only entries accepted earlier in this call are checked, so the first
                            // pair member seen is kept and later ones with the same
                            // multiChannelName are dropped.
                            if (newDevice.multiChannelName.equals(devices.get(dev).multiChannelName)) {
                                alreadyFound = true;
                            }
                        }

                        // Use the first part of the multi-channel name as the device name
                        String[] splitTokens = newDevice.multiChannelName.split("\\$");
                        // For example "Kitchen$L" gives "Kitchen"; a name of just "$" splits to no
                        // tokens, so the device name is left as it was.
                        if (splitTokens.length > 0) {
                            newDevice.deviceName = splitTokens[0];
                        }
                    }

                    if (!alreadyFound) {
                        devices.add(newDevice);

                        // A kept entry whose id equals the paired device's id replaces the proxy's
                        // paired device, so the proxy holds the newest data.
                        if (newDevice.deviceID == proxy.getPairedDevice().deviceID) {
                            proxy.setPairedDevice(newDevice);
                        }
                    }
                }
            }

            Collections.sort(devices, new Comparator<DeviceInfo>() {
                @Override
                public int compare(DeviceInfo obj1, DeviceInfo obj2) {
                    // Case is ignored, so "alpha" sorts before "Beta".
                    return obj1.deviceName.compareToIgnoreCase(obj2.deviceName);
                }
            });

            if (pendingRefresh) {
                populatePreferences();
                pendingRefresh = false;
            }
        }
    }
}
