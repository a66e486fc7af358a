/*
 * Tests of Proxy's callbacks and settings with no native proxy running. They cover pairing status
 * updates and the listener, device list adjustment, mapping of native log levels to Logger levels,
 * logging of TV client addresses, device name and device info storage, and the DSP delay passed to
 * Player. The @Before listener records onPaired and onUnpaired in order in calls, and
 * pairingStatusRules checks that list. Tests set fields such as mbProxyRunning, and Logger's
 * private flags by reflection, to reach each branch.
 */
package com.solrovia.headfi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProxyTest {

    /**
     * saveSettings puts this separator after every field, the last one included.
     */
    private static final String DELIMITER = "123PLAYFIATV123";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences =
            context.getSharedPreferences("com.solrovia.headfi.HEADFI_PREFERENCES", Context.MODE_PRIVATE);
    private final UiState uiState = new UiState();
    private final Proxy proxy = new Proxy(context, uiState);
    private final List<String> calls = new ArrayList<>();

    @Before
    public void listen() {
        proxy.setPairingListener(new Proxy.PairingListener() {
            @Override
            public void onPaired() {
                calls.add("paired");
            }

            @Override
            public void onUnpaired() {
                calls.add("unpaired");
            }
        });
    }

    /**
     * Sets only redist and connectedDevices; every other field keeps its default.
     */
    private static DeviceInfo device(long redist, int connectedDevices) {
        DeviceInfo device = new DeviceInfo();
        device.redist = redist;
        device.connectedDevices = connectedDevices;
        return device;
    }

    @Test
    public void pairingStatusRules() {
        proxy.pairingStatusUpdate(Proxy.PAIRED, "10.0.0.7", "");
        // While mbProxyRunning is false, a PAIRED update is ignored and the listener is not
        // called.
        assertFalse(proxy.isPaired());
        assertTrue(calls.isEmpty());

        proxy.mbProxyRunning = true;
        proxy.pairingStatusUpdate(Proxy.PAIRED, "10.0.0.7", "");
        proxy.pairingStatusUpdate(Proxy.PAIRED, "10.0.0.8", "");
        assertTrue(proxy.isPaired());
        // A second PAIRED update neither changes the first address nor calls onPaired again.
        assertEquals("10.0.0.7", proxy.getPairedDevice().IPAddress);

        proxy.pairingStatusUpdate(Proxy.UNPAIRED, null, "");
        assertFalse(proxy.isPaired());
        // UNPAIRED leaves an empty record with deviceID 0.
        assertEquals(0, proxy.getPairedDevice().deviceID);

        DeviceInfo known = new DeviceInfo();
        known.deviceID = 5;
        known.IPAddress = "10.0.0.5";
        proxy.setPairedDevice(known);
        proxy.pairingStatusUpdate(Proxy.PAIRED, "10.0.0.9", "");
        // With a known device set, PAIRED keeps its stored address instead of the reported one.
        assertEquals("10.0.0.5", proxy.getPairedDevice().IPAddress);

        proxy.pairingStatusUpdate(7, null, "");
        assertFalse(proxy.isPaired());
        // Status 7 clears pairing without calling onUnpaired: the third "paired" came from the
        // update after setPairedDevice.
        assertEquals(List.of("paired", "unpaired", "paired"), calls);

        proxy.setPairingListener(null);
        proxy.pairingStatusUpdate(Proxy.PAIRED, "10.0.0.9", "");
        // With a null listener, updates still change the pairing state.
        assertTrue(proxy.isPaired());
        proxy.pairingStatusUpdate(Proxy.UNPAIRED, null, "");
        assertFalse(proxy.isPaired());
    }

    @Test
    public void deviceListUpdateDropsOneConnectedDeviceForTheFlaggedOnes() {
        // Example: the first device goes from 2 to 1, the second stays at 0, and the third, with
        // another redist value, keeps 2.
        DeviceInfo[] devices = {device(0x8000000L, 2), device(0x8000000L, 0), device(0x4000000L, 2)};
        proxy.deviceListUpdate(1, devices);
        // Idling the main looper delivers the list posted to UiState.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, devices[0].connectedDevices);
        assertEquals(0, devices[1].connectedDevices);
        assertEquals(2, devices[2].connectedDevices);
        // The same array is published in the same order.
        assertEquals(List.of(devices), uiState.getDevices().getValue());
    }

    private List<String> crashlyticsLog() {
        List<String> messages = new ArrayList<>();
        ShadowLog.getLogsForTag("FirebaseCrashlytics").forEach(item -> messages.add(item.msg));
        return messages;
    }

    @Test
    public void debugLogLevelsMapToLoggerLevels() throws Exception {
        String[] flags = {"errorEnabled", "warnEnabled", "infoEnabled", "debugEnabled"};
        // levels[i] lists the native levels that log when only flags[i] is on: 0 to 3 error, 4 and
        // 5 warn, 6 info, 7 and -1 debug.
        int[][] levels = {{0, 1, 2, 3}, {4, 5}, {6}, {7, -1}};
        Logger.setEnabled(false);
        for (int flag = 0; flag < flags.length; flag++) {
            Field enabled = Logger.class.getDeclaredField(flags[flag]);
            enabled.setAccessible(true);
            enabled.setBoolean(null, true);
            // Clears earlier logs so each pass sees only its own lines.
            ShadowLog.clear();
            for (int level = -1; level <= 7; level++) {
                proxy.debugLog(level, "native", "level " + level);
            }
            enabled.setBoolean(null, false);
            List<String> expected = new ArrayList<>();
            for (int level : levels[flag]) {
                expected.add("[native] level " + level);
            }
            expected.sort(null);
            List<String> logged = crashlyticsLog();
            // Both lists are sorted, so only the set of lines is compared, not their order.
            logged.sort(null);
            assertEquals(flags[flag], expected, logged);
        }
    }

    @Test
    public void tvAddressListIsLoggedOneAddressEach() {
        Logger.setEnabled(true);
        ShadowLog.clear();
        // The whole string is logged once, then each semicolon-separated address on its own line.
        proxy.TVMRClientUpdate("10.0.0.1;10.0.0.2");
        assertEquals(List.of("[Proxy] 10.0.0.1;10.0.0.2", "[Proxy] ipaddr = 10.0.0.1", "[Proxy] ipaddr = 10.0.0.2"),
                crashlyticsLog());
    }

    @Test
    public void deviceNameAndDeviceInfoAreStoredWithTheDelimiter() {
        preferences.edit().putString("com.solrovia.headfi.DEVICEID", "a1b2c3d4e5f6").commit();
        assertEquals("[Headphone] " + Build.MANUFACTURER + " " + Build.MODEL + " e5f6", proxy.getDeviceName());
        // With no device info stored, the name comes from manufacturer, model and the id's last
        // four characters, and loadSettings returns one empty string.
        assertArrayEquals(new String[] {""}, proxy.loadSettings());

        proxy.saveSettings(new String[] {"model", "Living Room TV"});
        assertEquals("model" + DELIMITER + "Living Room TV" + DELIMITER,
                preferences.getString("com.solrovia.playfi.tv.DEVICE_INFO", null));
        assertArrayEquals(new String[] {"model", "Living Room TV"}, proxy.loadSettings());
        // The second stored field becomes the device name.
        assertEquals("Living Room TV", proxy.getDeviceName());
    }

    @Test
    public void additionalDspDelayIsStoredThroughThePlayer() {
        Player player = new Player(context, uiState);
        proxy.setPlayer(player);
        proxy.setAdditionalDSPDelay(35);
        assertEquals(35, player.getAdditionalDelay());
        assertEquals(35, preferences.getInt("com.solrovia.headfi.ADDITIONAL_LATENCY", 0));
        // The delay is set on the player, stored under ADDITIONAL_LATENCY, and loaded again by a
        // new Player.
        assertEquals(35, new Player(context, uiState).getAdditionalDelay());
    }
}
