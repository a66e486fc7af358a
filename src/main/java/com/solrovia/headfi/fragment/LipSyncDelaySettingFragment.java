/*
 * Preference screen for the player's target latency and an auto-detection switch.
 * HiltPreferenceFragmentBase injects player and navigator during attach, before
 * onCreatePreferences runs setupPreferences, which reads player. onCreateView then installs the
 * custom action bar, and onResume attaches a MainViewModel latency observer that keeps the
 * "setdelay" summary current. Tapping "setdelay" opens a NumberPicker dialog whose entries are 5
 * ms steps from the player's minimum to its maximum latency. Confirming the dialog writes the
 * chosen value to the player, while the switch persists its state to shared preferences.
 */
package com.solrovia.headfi.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import app.binding.ActionBarDefaultBinding;

import com.solrovia.headfi.HeadFiAbsActivity;
import com.solrovia.headfi.Logger;
import com.solrovia.headfi.Player;
import com.solrovia.headfi.R;
import com.solrovia.headfi.UiState;
import com.solrovia.headfi.viewmodel.MainViewModel;

public class LipSyncDelaySettingFragment extends HiltPreferenceFragmentBase {

    private final String logTag = "com.solrovia.headfi";
    private final String logPrefix = "LipSyncDelaySettingFragment - ";

    /**
     * Binding for the custom action bar view; it is replaced each time setupToolbar runs.
     */
    private ActionBarDefaultBinding binding;

    UiState navigator;
    /**
     * Package-private so LipSyncDelaySettingFragmentMembersInjector can write it; set during
     * attach, before any method here reads it.
     */
    Player player;

    public LipSyncDelaySettingFragment() {
    }

    /**
     * Returns null when the host is not an AppCompatActivity; setupToolbar uses the result without
     * a check, so the host must be one with a support action bar.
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

        // The toolbar is configured before super builds the preference list view.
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
        Preference setLatency = findPreference("setdelay");
        setLatency.setSummary(latency + " " + getString(R.string.miliseconds));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Activity-scoped, so this fragment gets the same MainViewModel instance that other
        // fragments in the activity get.
        MainViewModel mainViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);

        // One observer at a time: onResume runs again without the view being destroyed.
        mainViewModel.getLatency().removeObservers(getViewLifecycleOwner());
        mainViewModel.getLatency().observe(getViewLifecycleOwner(),
                this::updateLatencyDisplay);

        Preference setLatency = findPreference("setdelay");
        // Also set straight from the player on every resume, in addition to the observer's
        // updates.
        setLatency.setSummary(player.getTargetLatency() + " " + getString(R.string.miliseconds));
    }

    private void setupPreferences() {

        // SET DELAY (picks the target latency of the player in steps of 5 ms)

        Preference setdelay = findPreference("setdelay");
        setdelay.setSummary(player.getTargetLatency() + " " + getString(R.string.miliseconds));
        setdelay.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A new dialog is built on every click, so the picker always reflects the player's
                // current range.
                final Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.latency_picker_dialog);

                final Button setLatency = dialog.findViewById(R.id.button_setlatency);
                final Button cancel = dialog.findViewById(R.id.button_cancel);

                final NumberPicker picker = dialog.findViewById(R.id.numberPicker1);

                // Blocks focus on the picker's text field, so values can only be chosen by
                // scrolling and no keyboard opens.
                picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                int minLatency = player.getMinLatency();
                int maxLatency = player.getMaxLatency();

                // Integer division, for example min 10 and max 32 gives 22/5 = 4, plus 1 = 5
                // entries (10 to 30); a max that is not on a 5 ms step is never offered.
                int items = ((maxLatency - minLatency) / 5) + 1;
                String[] values = new String[items];

                // one entry per 5 ms step, starting at the minimum latency
                for (int pos = 0; pos < items; pos++) {

                    // Entry pos shows pos*5 + min, for example pos 3 with min 10 shows 25.
                    String value = Integer.toString(pos * 5 + minLatency) + " " + getString(R.string.miliseconds);
                    values[pos] = value;
                }

                picker.setDisplayedValues(values);
                // Picker indices 0 to items-1 map one-to-one onto the values array.
                picker.setMaxValue(items-1);
                picker.setMinValue(0);
                // Inverse of the entry mapping: target 45 with min 10 gives 35/5 = index 7; target
                // 47 also gives 7, so it is shown as 45.
                picker.setValue((player.getTargetLatency() - minLatency)
                        / 5);
                picker.setWrapSelectorWheel(false);

                setLatency.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Rebuilds the latency from the index: index 7 with min 10 gives 7*5 + 10
                        // = 45.
                        int minLatency = player.getMinLatency();
                        int selection = picker.getValue() * 5;
                        int latency = selection + minLatency;

                        player.setTargetLatency(latency);
                        // The adjust count is cleared after the new target is set.
                        player.clearAdjustCount();
                        Logger.debug(logTag,"setLatency = "+ player.getTargetLatency());

                        ((HeadFiAbsActivity) getActivity()).logEvent("delay-manual", player.getTargetLatency());

                        // The dialog closes only after the latency has been applied and reported.
                        dialog.dismiss();
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();

                // Returning true marks the click as handled.
                return true;
            }
        });

        // AUTO DETECTION

        SharedPreferences preferences = getContext().getSharedPreferences(
                "com.solrovia.headfi.HEADFI_PREFERENCES", Context.MODE_PRIVATE);
        // Defaults to false when the flag was never stored.
        boolean autoDetection = preferences.getBoolean("com.solrovia.headfi.AUTO_DETECTION",
                false);

        SwitchPreference autoDetect = findPreference("autodetect");
        autoDetect.setEnabled(true);
        autoDetect.setChecked(autoDetection);
        autoDetect.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // A SwitchPreference passes its new checked state as a Boolean.
                boolean auto = (Boolean)newValue;
                SharedPreferences preferences = getActivity().getSharedPreferences(
                        "com.solrovia.headfi.HEADFI_PREFERENCES", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                editor.putBoolean("com.solrovia.headfi.AUTO_DETECTION",auto);
                // commit writes synchronously, so the flag is on disk before the switch updates.
                editor.commit();

                // Returning true lets the switch take the new checked state.
                return true;
            }
        });
    }

    private void setupToolbar() {
        binding = ActionBarDefaultBinding.inflate(getLayoutInflater());
        ActionBar actionBar = getActionBar();
        // setDisplayOptions replaces every display option, so only the custom view is shown.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(binding.getRoot());
        actionBar.setElevation(0.0f);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
        actionBar.show();

        // The back icon is the only visible action.
        binding.name.setText(R.string.lip_sync_delay);
        binding.icRefresh.setVisibility(View.GONE);
        binding.icSettings.setVisibility(View.GONE);
        binding.icBack.setVisibility(View.VISIBLE);
        binding.icBack.setOnClickListener(v -> onBackClick(v));

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // findPreference results are used without null checks, so pref_lipsync must define
        // "setdelay" and "autodetect".
        setPreferencesFromResource(R.xml.pref_lipsync, rootKey);
        setupPreferences();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
