/*
 * Checks the settings, lip-sync delay, about and licences screens under Robolectric, each test
 * starting on the device list with four speakers. open jumps straight to a screen by setting the
 * navigation destination and returns that screen's fragment, while back presses the toolbar's back
 * icon. Stored values are read straight from the app's shared preferences file, and analytics
 * events from the Android log, where the analytics class writes each event name followed by "
 * key=value" for each parameter.
 */
package com.solrovia.headfi.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.solrovia.headfi.AppHost;
import com.solrovia.headfi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String SPEAKER = ";capVersion=4.7.0.100;IPAddress=192.168.1.";

    private AppHost host;
    private String file;
    /**
     * The file name must match the one the app writes, or the stored-value checks read an empty
     * file.
     */
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.solrovia.headfi.HEADFI_PREFERENCES", Context.MODE_PRIVATE);

    @Before
    public void startOnTheList() {
        AppHost.acceptEula();
        // The Patio halves share one group name, and attic carries its own capVersion and address,
        // not the shared suffix.
        file = AppHost.speakers("deviceID=0x1a2b3c4d5e01;deviceName=Kitchen" + SPEAKER + "1",
                "deviceID=0x1a2b3c4d5e02;deviceName=Patio L;stereoPair=1;multiChannelName=Patio$S" + SPEAKER + "2",
                "deviceID=0x1a2b3c4d5e03;deviceName=Patio R;stereoPair=1;multiChannelName=Patio$S" + SPEAKER + "3",
                "deviceID=0x1a2b3c4d5e04;deviceName=attic;capVersion=4.8.0.001;IPAddress=192.168.1.4");
        host = new AppHost(file);
        host.waitForProxy();
    }

    @After
    public void stopService() {
        // Every test gets a host from the @Before method, so this always has one to stop.
        host.stopService();
    }

    /**
     * The fragment type comes from the caller's variable, so a wrong type fails with a
     * ClassCastException at the call site.
     */
    private <T extends androidx.fragment.app.Fragment> T open(int screen) {
        host.uiState().setDestination(screen);
        host.run(50);
        assertEquals(screen, host.destination());
        return host.screen();
    }

    private void back() {
        host.view(R.id.ic_back).performClick();
        host.run(50);
    }

    @Test
    public void settingsShowTheLiveDelayAndTheVersionAndOpenTheirScreens() {
        SettingsFragment settings = open(R.id.settingsFragment);
        Preference delay = settings.findPreference("lipsyncdelay");
        // The starting delay is 120 ms; the summary shows the player's latency with a " ms"
        // suffix.
        assertEquals("120 ms", delay.getSummary().toString());
        assertEquals("1.0", settings.findPreference("about").getSummary().toString());
        settings.player.setTargetLatency(150);
        host.run(20);
        // The summary follows a change to the player without the screen being reopened.
        assertEquals("150 ms", delay.getSummary().toString());

        delay.performClick();
        host.run(50);
        assertEquals(R.id.lipSyncDelaySettingFragment, host.destination());
        back();
        // Fetched again from the host instead of reusing the reference taken before navigating
        // away.
        settings = host.screen();
        settings.findPreference("about").performClick();
        host.run(50);
        assertEquals(R.id.aboutFragment, host.destination());
        back();
        assertEquals(R.id.settingsFragment, host.destination());
    }

    @Test
    public void lipSyncPickerSetsTheTargetLatencyInFiveMillisecondStepsAndTheSwitchIsStored() {
        LipSyncDelaySettingFragment lipSync = open(R.id.lipSyncDelaySettingFragment);
        Preference delay = lipSync.findPreference("setdelay");
        delay.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(R.id.numberPicker1);
        // Picker values 0 to 80 step by 5 ms, so label i reads i×5 ms: 80 gives 400 ms and the
        // preselected 24 gives the 120 ms default.
        assertEquals(80, picker.getMaxValue());
        assertEquals("0 ms", picker.getDisplayedValues()[0]);
        assertEquals("400 ms", picker.getDisplayedValues()[80]);
        assertEquals(24, picker.getValue());

        picker.setValue(31);
        dialog.findViewById(R.id.button_setlatency).performClick();
        host.run(20);
        assertFalse(dialog.isShowing());
        // Value 31 gives 31×5 = 155 ms, set on the player, stored and shown.
        assertEquals(155, lipSync.player.getTargetLatency());
        assertEquals(155, preferences.getInt("com.solrovia.headfi.TARGETLATENCY", 0));
        assertEquals("155 ms", delay.getSummary().toString());
        // Matches the logged form: event name "delay-manual", then the parameter written as "
        // delay-manual=155".
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(item -> item.msg.startsWith("delay-manual ") && item.msg.contains(" delay-manual=155")));

        lipSync.findPreference("autodetect").performClick();
        // Read with false as default, so true proves the switch wrote the key.
        assertTrue(preferences.getBoolean("com.solrovia.headfi.AUTO_DETECTION", false));
    }

    private List<String> rows(AboutFragment about) {
        PreferenceScreen screen = about.getPreferenceScreen();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference row = screen.getPreference(i);
            // A row without summary is just its title, so "Licenses" stays bare.
            rows.add(row.getTitle() + (row.getSummary() == null ? "" : " | " + row.getSummary()));
        }
        return rows;
    }

    @Test
    public void aboutListsTheVersionAndEachSpeakerOnceRefreshesAndOpensTheLicences() throws IOException {
        AboutFragment about = open(R.id.aboutFragment);
        // Header first, then speakers sorted case-insensitively with the Patio pair shown once
        // under its group name and the address of Patio L, then Licenses.
        List<String> expected = new ArrayList<>(List.of("HeadFi Application | Version: 1.0",
                "attic | IP Address: 192.168.1.4\nCAP Version: 4.8.0.001",
                "Kitchen | IP Address: 192.168.1.1\nCAP Version: 4.7.0.100",
                "Patio | IP Address: 192.168.1.2\nCAP Version: 4.7.0.100",
                "Licenses"));
        assertEquals(expected, rows(about));

        // a speaker with a short id
        Files.write(Paths.get(file), List.of("deviceID=0x5e05;deviceName=Den" + SPEAKER + "5"),
                StandardOpenOption.APPEND);
        host.run(400);
        // The about list does not pick up the new speaker from the proxy's report on its own.
        assertEquals(expected, rows(about));
        host.view(R.id.ic_refresh).performClick();
        // After refresh, Den sorts between attic and Kitchen, at index 2 after the header.
        expected.add(2, "Den | IP Address: 192.168.1.5\nCAP Version: 4.7.0.100");
        assertEquals(expected, rows(about));

        about.getPreferenceScreen().findPreference("licenses").performClick();
        host.run(50);
        assertEquals(R.id.licensesFragment, host.destination());
        assertTrue(((TextView) host.screen().getView()).getText().toString().contains("Apache License 2.0"));
        // The licences screen hides the refresh icon.
        assertEquals(View.GONE, host.view(R.id.ic_refresh).getVisibility());
        host.view(R.id.ic_back).performClick();
        host.run(50);
        assertEquals(R.id.aboutFragment, host.destination());
        // Two steps back lead from licences through about to the device list.
        back();
        assertEquals(R.id.deviceListFragment, host.destination());
    }
}
