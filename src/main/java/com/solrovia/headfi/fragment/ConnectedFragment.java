/*
 * Drives the screen for the paired device: a seek bar tied to the system music stream volume, a
 * mute toggle passed to the player, an input-source picker backed by the proxy, and a toolbar with
 * the device name, settings and disconnect. lastVolume is shared by view creation,
 * syncVolumeFromSystem and the settings observer so that only real volume changes refresh the bar.
 * onResume registers a settings ContentObserver and an audio-device callback that onPause removes,
 * and it needs audioManager, which onCreateView sets. Device-list updates from the shared
 * MainViewModel refresh the paired device, its input source label and the toolbar name.
 */
package com.solrovia.headfi.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import app.binding.ActionBarConnectedBinding;
import app.binding.FragmentConnectedBinding;

import com.solrovia.headfi.DeviceInfo;
import com.solrovia.headfi.Logger;
import com.solrovia.headfi.Player;
import com.solrovia.headfi.Proxy;
import com.solrovia.headfi.R;
import com.solrovia.headfi.UiState;
import com.solrovia.headfi.viewmodel.MainViewModel;

import java.util.List;

import javax.inject.Inject;

import androidx.core.content.res.ResourcesCompat;

public class ConnectedFragment extends BaseFragment {
    private final String packageName = "com.solrovia.headfi";
    private final String logTag = "ConnectedFragment - ";

    private FragmentConnectedBinding binding;
    private ActionBarConnectedBinding toolbarBinding;

    MainViewModel viewModel;
    @Inject UiState navigator;
    @Inject Proxy proxy;
    @Inject Player player;
    SeekBar volumeSeekBar;
    AudioManager audioManager;
    Button inputSourceButton;
    String[] inputSources;
    AlertDialog inputSourceDialog;

    /**
     * The music stream level last applied to the seek bar; volumeObserver compares against it to
     * skip settings changes that do not affect volume.
     */
    private int lastVolume;

    /**
     * Null when the host is not an AppCompatActivity; onCreateView and setupActionBar call methods
     * on the result directly.
     */
    private androidx.appcompat.app.ActionBar findActionBar() {
        return getActivity() instanceof AppCompatActivity
                ? ((AppCompatActivity)getActivity()).getSupportActionBar() : null;
    }

    private void onSettingsClicked(View v) {
        navigator.setDestination(R.id.settingsFragment);
    }

    private void onDisconnectClicked(View v) {

        AlertDialog alertDialog;

        // Both buttons share unpairClickListener, which only acts on the positive one.
        alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.disconnect)
                .setMessage(Html.fromHtml(getString(R.string.disconnect_description) + " " +
                    proxy.getPairedDevice().deviceName))
                .setPositiveButton("Yes", unpairClickListener)
                .setNegativeButton("No", unpairClickListener).show();

        ((TextView)alertDialog.findViewById(android.R.id.message))
                .setTypeface(ResourcesCompat.getFont(getContext(),R.font.avenir_medium));

    }

    private void onDevicesChanged(List<DeviceInfo> devices) {
        updatePairedDevice(devices);
    }

    private void setupActionBar() {
        toolbarBinding = ActionBarConnectedBinding.inflate(getLayoutInflater());
        androidx.appcompat.app.ActionBar bar = findActionBar();
        bar.setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(toolbarBinding.getRoot());
        bar.setElevation(0);
        bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
        bar.show();

        String deviceName = proxy.getPairedDevice().deviceName;
        // fromHtml renders any markup or entities in the device name.
        toolbarBinding.name.setText(Html.fromHtml(deviceName));
        toolbarBinding.icBack.setVisibility(View.GONE);
        toolbarBinding.icSettings.setOnClickListener(this::onSettingsClicked);
        toolbarBinding.icDisconnect.setVisibility(View.VISIBLE);
        toolbarBinding.icDisconnect.setOnClickListener(this::onDisconnectClicked);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        binding = FragmentConnectedBinding.inflate(inflater, container, false);
        final View view = binding.getRoot();

        androidx.appcompat.app.ActionBar bar = findActionBar();
        bar.show();

        viewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        // Each device-list change goes to updatePairedDevice.
        viewModel.getDeviceList().observe(getViewLifecycleOwner(), this::onDevicesChanged);

        // Register volume listener
        audioManager = ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE));

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starts the bar at the current level so the observer does not treat it as a change.
        lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        volumeSeekBar = binding.volumeBar;
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(lastVolume);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for every progress change, both user drags and setProgress calls from
                // syncVolumeFromSystem; flags 0 asks for no system volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Overrides no method, so this listener reacts to proxy volume updates only as its type
        // does by default.
        Proxy.VolumeUpdateListener volumeUpdateListener = new Proxy.VolumeUpdateListener() {
        };
        proxy.setVolumeUpdateListener(volumeUpdateListener);

        // Register mute listener
        ToggleButton muteButton = view.findViewById(R.id.mute);
        muteButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isMuted) {
                player.setMute(isMuted);
                volumeSeekBar.setEnabled(!isMuted);
            }
        });
        // Set after the listener is attached; CompoundButton notifies only on a real state change,
        // so a stored mute state of true also disables the seek bar.
        muteButton.setChecked(player.isMute());

        // Register input source listener
        inputSourceButton = view.findViewById(R.id.button_inputsourcechange);
        inputSourceButton.setText(proxy.getPairedDevice().currentInputSource);
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        inputSourceButton.setVisibility(proxy.getNumInputSources() > 1 ? View.VISIBLE : View.INVISIBLE);
        inputSourceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                long deviceID = proxy.getPairedDevice().deviceID;
                String inputSourceString = proxy.requestInputSources(deviceID);
                if (inputSourceString == null) {
                    // A null reply becomes "", which splits to one empty entry and ends in the
                    // one-source toast.
                    inputSourceString = "";
                }
                Logger.debug(packageName, "inputSources = " + inputSourceString);
                // For example "HDMI,Optical" gives two choices; a reply without commas gives one
                // and stops below.
                inputSources = inputSourceString.split(",");

                if (inputSources.length == 1) {
                    Toast.makeText(getActivity().getApplicationContext(),
                            Html.fromHtml((proxy.getPairedDevice().deviceName +
                            " " + getString(R.string.has_only_one_input_source))),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Select Input Source");
                // Stays 0 when the current source is not in the list; on repeated names the last
                // match wins.
                int selectedIndex = 0;
                for (int i = 0; i < inputSources.length; i++) {
                    if (inputSources[i].equals(proxy.getPairedDevice().currentInputSource)) {
                        selectedIndex = i;
                    }
                }

                builder.setSingleChoiceItems(inputSources, selectedIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.debug(packageName, "selected: " + inputSources[which]);
                                int errorCode = proxy.requestInputSourceChange(proxy.getPairedDevice().deviceID, inputSources[which]);
                                // A negative code counts as failure and is reported with its
                                // value; the dialog closes either way.
                                if (errorCode < 0) {
                                    Toast.makeText(getActivity().getApplicationContext(),
                                            getString(R.string.unable_to_change_input_source) + " " +
                                                    Html.fromHtml(
                                                            proxy.getPairedDevice().deviceName +
                                                                    ", errorcode = " + errorCode),
                                            Toast.LENGTH_SHORT).show();
                                }
                                // Reads the field assigned at creation, so it is the dialog this
                                // listener belongs to.
                                inputSourceDialog.dismiss();
                            }
                        });
                builder.setNegativeButton(getString(R.string.Cancel), null);
                inputSourceDialog = builder.create();

                inputSourceDialog.show();


            }
        });

        setupActionBar();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // This undoes both registrations made in onResume, so they stay paired.
        getActivity().getContentResolver().unregisterContentObserver(volumeObserver);
        // Undoes the registration in onResume, so the callbacks do not outlive the resumed state.
        audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
    }

    @Override
    public void onResume() {
        Logger.debug(packageName, "onResume called");
        super.onResume();

        // The volume may have changed while this screen was away; display the current value.
        syncVolumeFromSystem();

        // Register ContentObserver to listen to volume change
        getActivity().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI,
                true,
                volumeObserver);

        // The Handler uses the looper of the calling thread, so callbacks arrive on the thread
        // that ran onResume.
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, new Handler());

        // Check device's Wifi status
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Only Wi-Fi counts; no active network, or mobile data, sends the user to the Wi-Fi-off
        // screen.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;

        if (!isConnected) {
            navigator.setDestination(R.id.wifiOffFragment);
        }
    }

    /**
     * Watches every Settings.System change because descendants are included at registration, so it
     * compares the music volume with lastVolume and resyncs only when it differs.
     */
    ContentObserver volumeObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE))
                    .getStreamVolume(AudioManager.STREAM_MUSIC) != lastVolume) {
                syncVolumeFromSystem();
            }
        }
    };

    DialogInterface.OnClickListener unpairClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button acts; the negative one just closes the dialog.
            if(which == AlertDialog.BUTTON_POSITIVE)
            {
                Logger.debug("FragmentConnected","transition - user pressed 'x' button - send UNPAIR_FROM_USER");
                Intent intent = new Intent("com.solrovia.headfi.ACTION_UNPAIR_FROM_USER");
                // setPackage limits delivery of the unpair broadcast to receivers in this app.
                intent.setPackage(packageName);
                getActivity().sendBroadcast(intent);
            }
        }
    };

    public void updatePairedDevice(List<DeviceInfo> newDeviceList) {
        for (DeviceInfo newDevice : newDeviceList) {
            // perform compare

            if (newDevice.deviceID == proxy.getPairedDevice().deviceID
                    || (proxy.getPairedDevice().deviceID == 0 && proxy.getPairedDevice().IPAddress.equalsIgnoreCase(newDevice.IPAddress)))
            {
                // When input source and name are unchanged, the newer object is stored and the UI
                // is left alone.
                if (    newDevice.currentInputSource.equalsIgnoreCase(proxy.getPairedDevice().currentInputSource) &&
                        newDevice.deviceName.equalsIgnoreCase(proxy.getPairedDevice().deviceName))
                {
                    proxy.setPairedDevice(newDevice);
                    break;
                }

                proxy.setPairedDevice(newDevice);

                // Labels are updated only when something shown has changed, on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        inputSourceButton.setText(proxy.getPairedDevice().currentInputSource);
                        String deviceName = proxy.getPairedDevice().deviceName;
                        toolbarBinding.name.setText(Html.fromHtml(deviceName));
                    }
                });
                break;
            }
        }
    }

    // Sync application's UI with device's real volume
    void syncVolumeFromSystem() {
        // Returns until onCreateView has set the seek bar, so an early callback does nothing.
        if (volumeSeekBar == null)
            return;

        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        volumeSeekBar.setMax(maxVolume);
        // setProgress also triggers onProgressChanged, which writes the same level back to the
        // stream.
        volumeSeekBar.setProgress(curVolume);
        // Recording the level makes later settings notifications at the same level do nothing.
        lastVolume = curVolume;
    }

    /**
     * Adding or removing an audio device can change the music stream's level and maximum, so both
     * are read again.
     */
    AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            super.onAudioDevicesAdded(addedDevices);

            syncVolumeFromSystem();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            super.onAudioDevicesRemoved(removedDevices);

            syncVolumeFromSystem();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
