/*
 * Screen shown while Wi-Fi is off. It inflates fragment_wifi_off and installs a custom action bar
 * whose only action opens settings. On every resume it checks the active network and posts the
 * device-list destination once Wi-Fi is active. navigator is injected during attach by
 * HiltWiFiFragmentBase, so it is set before onResume or any click uses it.
 */
package com.solrovia.headfi.fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.binding.ActionBarDefaultBinding;

import com.solrovia.headfi.R;
import com.solrovia.headfi.UiState;

public class WiFiOffFragment extends HiltWiFiFragmentBase {

    private final String logTag = "com.solrovia.headfi";
    private final String logPrefix = "WiFiOffFragment - ";

    private ActionBarDefaultBinding binding;

    /**
     * Package-private so the injector can write it; this class reads it both on resume and on the
     * settings tap.
     */
    UiState navigator;

    public WiFiOffFragment() {
    }

    private ActionBar getActionBar() {
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity)getActivity();
            return activity.getSupportActionBar();
        }
        else {
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The content layout is inflated directly; the binding field holds only the action bar
        // view.
        View rootView = inflater.inflate(R.layout.fragment_wifi_off, container, false);

        // setupViews touches only the action bar, not rootView, so the order relative to inflation
        // does not matter.
        setupViews();

        return rootView;
    }

    /**
     * Settings icon handler. The destination id is posted as the next destination.
     */
    private void onSettingsClick(View v) {

        navigator.setDestination(R.id.settingsFragment);
    }

    private void setupViews() {

        binding = ActionBarDefaultBinding.inflate(getLayoutInflater());

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(binding.getRoot());
        actionBar.setElevation(0.0f);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
        actionBar.show();

        // Refresh and back are hidden, leaving settings as the only action.
        binding.icRefresh.setVisibility(View.GONE);
        binding.icSettings.setVisibility(View.VISIBLE);
        binding.icSettings.setOnClickListener(v -> onSettingsClick(v));
        binding.icBack.setVisibility(View.GONE);

    }

    @Override
    public void onResume() {
        super.onResume();

        ConnectivityManager connManager = ((ConnectivityManager)getActivity().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        // Null when there is no active network, which counts as not connected.
        NetworkInfo active = connManager.getActiveNetworkInfo();

        // True only when the active network is Wi-Fi; a mobile-only connection stays on this
        // screen.
        boolean connected = (active != null && active.getType() == ConnectivityManager.TYPE_WIFI);

        if (connected) {
            // Re-checked on every resume, so returning to this screen with Wi-Fi active navigates
            // straight on.
            navigator.setDestination(R.id.deviceListFragment);
        }
    }

}
