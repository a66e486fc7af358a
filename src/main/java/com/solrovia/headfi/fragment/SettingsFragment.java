/*
 * HiltSettingsPreferenceFragmentBase injects player and navigator during attach, before
 * onCreatePreferences builds the list from pref_settings and fills in both summaries. onCreateView
 * then installs the custom action bar. onResume re-attaches a MainViewModel latency observer that
 * keeps the "lipsyncdelay" summary current. onPreferenceTreeClick maps the two keys to destination
 * ids posted on navigator.
 */
package com.solrovia.headfi.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;

import app.binding.ActionBarDefaultBinding;

import com.solrovia.headfi.Logger;
import com.solrovia.headfi.Player;
import com.solrovia.headfi.R;
import com.solrovia.headfi.UiState;
import com.solrovia.headfi.viewmodel.MainViewModel;

/**
 * Top-level settings list. It shows the lip-sync delay and the app version, and sends taps to
 * their screens through the navigator.
 */
public class SettingsFragment extends HiltSettingsPreferenceFragmentBase {

    private final String logTag = "com.solrovia.headfi";
    private final String logPrefix = "SettingsFragment - ";

    private ActionBarDefaultBinding binding;

    UiState navigator;
    /**
     * Package-private so SettingsFragmentMembersInjector can write them; both are set during
     * attach.
     */
    Player player;

    public SettingsFragment() {

    }

    /**
     * Returns null when the host is not an AppCompatActivity; setupToolbar uses the result
     * unchecked, so the host must be one.
     */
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

        setupToolbar();
        return super.onCreateView(inflater, container,savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    private void onBackClick(View v) {

        getActivity().onBackPressed();
    }

    /**
     * Formats the observed value, for example 120 becomes "120" followed by a space and the
     * R.string.miliseconds text.
     */
    private void updateLatencyDisplay(Integer latency){
        Preference setLatency = findPreference("lipsyncdelay");
        setLatency.setSummary(latency + " " + getString(R.string.miliseconds));
    }

    @Override
    public void onResume() {
        super.onResume();

        // This is the same activity-scoped MainViewModel instance that the lip-sync screen uses.
        MainViewModel mainViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        // One observer at a time: onResume runs again without the view being destroyed.
        mainViewModel.getLatency().removeObservers(getViewLifecycleOwner());
        mainViewModel.getLatency().observe(getViewLifecycleOwner(),
                this::updateLatencyDisplay);

        Preference setLatency = findPreference("lipsyncdelay");
        // Refreshed from the player on every resume as well as by the observer.
        setLatency.setSummary(player.getTargetLatency() + " " + getString(R.string.miliseconds));
    }

    private void setupPreferences() {

        // LIP-SYNC DELAY

        Preference setLatency = findPreference("lipsyncdelay");

        // Initial summary, set when the preferences are created.
        setLatency.setSummary(
                player.getTargetLatency() + " " + getString(R.string.miliseconds));

        // ABOUT INFO

        Preference about = findPreference("about");

        // Remains "???" if the package lookup fails; if versionName is null, the summary is set to
        // null.
        String appVersion = "???";
        try {
            PackageManager pm = getActivity().getPackageManager();
            // Flags 0 asks only for basic package information, which includes versionName.
            PackageInfo pinfo = pm.getPackageInfo(getActivity().getPackageName(), 0);

            appVersion = pinfo.versionName;

        }
        catch(PackageManager.NameNotFoundException ne) {
            // The failure is logged rather than rethrown, so the screen still opens.
            Logger.error(logTag,logPrefix+"NameNotFoundException == "+ne);
        }

        about.setSummary(appVersion);

    }

    private void setupToolbar() {
        binding = ActionBarDefaultBinding.inflate(getLayoutInflater());
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(binding.getRoot());
        actionBar.setElevation(0.0f);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
        actionBar.show();

        // Title is the settings string, and the back icon is the only visible action.
        binding.name.setText(R.string.action_settings);
        binding.icRefresh.setVisibility(View.GONE);
        binding.icSettings.setVisibility(View.GONE);
        binding.icBack.setVisibility(View.VISIBLE);
        binding.icBack.setOnClickListener(v -> onBackClick(v));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // pref_settings must define "lipsyncdelay" and "about", since setupPreferences uses the
        // lookups unchecked.
        setPreferencesFromResource(R.xml.pref_settings, rootKey);
        setupPreferences();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {

        // Navigation works by posting a destination id to the navigator. Every branch
        // returns true, so the base class's own click handling never runs.
        if (preference.getKey().equals("lipsyncdelay")) {

            // Only a destination id is posted; the navigator's observer performs the actual move.
            navigator.setDestination(R.id.lipSyncDelaySettingFragment);
        }
        else if (preference.getKey().equals("about")) {

            navigator.setDestination(R.id.aboutFragment);
        }
        else {

            // getKey() is used without a null check, so every preference on this screen needs a
            // key.
            return true;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
