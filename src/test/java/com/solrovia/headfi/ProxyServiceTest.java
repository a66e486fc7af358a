/*
 * Service-level tests that run the whole app through AppHost against a speaker list and check
 * ProxyService's lifecycle. They cover when the proxy starts, how Wi-Fi changes stop the service
 * or restart the proxy, pairing and unpairing from the notification, unpairing on destroy, and
 * latency auto-adjustment shown to the user. Each test accepts the EULA first and builds its own
 * AppHost. The @After method clears the buffer-level property and stops the service. Private
 * service fields are read by reflection, and results are checked in log lines that ShadowLog
 * records.
 */
package com.solrovia.headfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ProxyServiceTest {

    /**
     * One speaker as semicolon-separated key=value pairs, passed to AppHost.speakers, whose result
     * AppHost takes as its speaker list.
     */
    private static final String KITCHEN =
            "deviceID=0x1a2b3c4d5e01;deviceName=Kitchen;capVersion=4.7.0.100;IPAddress=192.168.1.1;sources=TV";

    private AppHost host;
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.solrovia.headfi.HEADFI_PREFERENCES", Context.MODE_PRIVATE);

    @Before
    public void acceptEula() {
        AppHost.acceptEula();
    }

    @After
    public void stopService() {
        // Clearing the property keeps a buffer level set by one test from reaching the next.
        System.clearProperty("headfi.bufferLevel");
        host.stopService();
    }

    private boolean logged(String tag, String text) {
        // True when any message logged under the tag contains the text.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    /**
     * Whether the analytics stand-in got the event with its value under its own name.
     */
    private boolean reported(String event, String value) {
        // Example: reported("delay-auto", "160") needs a message that starts with "delay-auto "
        // and contains " delay-auto=160".
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(item -> item.msg.startsWith(event + " ") && item.msg.contains(" " + event + "=" + value));
    }

    private void pairWithKitchen() {
        host = new AppHost(AppHost.speakers(KITCHEN));
        host.waitForProxy();
        shadowOf((ListView) host.view(android.R.id.list)).performItemClick(0);
        // Runs 500 ms after tapping the first speaker so pairing can finish.
        host.run(500);
    }

    @Test
    public void startsTheProxyOnTheWifiInterfaceAfterThreeSecondsWithAStoredDeviceId() throws Exception {
        host = new AppHost(AppHost.speakers(KITCHEN));
        // After one second the multicast lock is held, but the proxy is not running yet.
        host.run(1000);
        ProxyService service = host.service.get();
        // The lock is private, so it is read by reflection.
        Field multicastLock = ProxyService.class.getDeclaredField("multicastLock");
        multicastLock.setAccessible(true);
        assertTrue(((WifiManager.MulticastLock) multicastLock.get(service)).isHeld());
        assertFalse(service.proxy.isProxyRunning());

        // Polls for up to 10 s of run time.
        host.runUntil(() -> service.proxy.isProxyRunning(), 10000);
        assertTrue(service.proxy.isProxyRunning());
        // The log names the interface the proxy uses; in this environment it is 'lo'.
        assertTrue(logged("FirebaseCrashlytics", "is going to use 'lo'"));
        String deviceId = preferences.getString("com.solrovia.headfi.DEVICEID", "");
        // A 12-character id is generated and stored, and the name ends with its last four
        // characters (substring(8)).
        assertEquals(12, deviceId.length());
        assertEquals("[Headphone] " + Build.MANUFACTURER + " " + Build.MODEL + " " + deviceId.substring(8),
                service.proxy.getDeviceName());

        service.onTaskRemoved(null);
        host.run(100);
        // Removing the task ends the service, and its proxy stops.
        assertNull(host.service);
        assertFalse(service.proxy.isProxyRunning());
    }

    @Test
    public void connectivityStopsTheServiceWithoutWifiAndRestartsAStoppedProxyWithIt() throws Exception {
        host = new AppHost(AppHost.speakers(KITCHEN));
        host.waitForProxy();
        ProxyService service = host.service.get();
        Field proxyThread = ProxyService.class.getDeclaredField("proxyThread");
        proxyThread.setAccessible(true);
        ((Thread) proxyThread.get(service)).interrupt();
        host.run(200);
        assertFalse(service.proxy.isProxyRunning());

        host.setWifi(true, true);
        host.run(2000);
        // A Wi-Fi broadcast starts a stopped proxy again, but it is still not running 2 s later.
        assertFalse(service.proxy.isProxyRunning());
        // another broadcast while the proxy waits to start starts no second proxy
        Thread starting = (Thread) proxyThread.get(service);
        host.setWifi(true, true);
        host.run(20);
        // The field still holds the same thread, so the second broadcast did not replace the
        // waiting start.
        assertSame(starting, proxyThread.get(service));
        host.runUntil(() -> service.proxy.isProxyRunning(), 10000);
        assertTrue(service.proxy.isProxyRunning());

        host.setWifi(false, true);
        host.run(200);
        // Losing Wi-Fi ends the service as well as its proxy.
        assertNull(host.service);
        assertFalse(service.proxy.isProxyRunning());
    }

    @Test
    public void pairingStartsThePlayerAndNotifiesAndUnpairingFromTheNotificationUndoesIt() throws Exception {
        preferences.edit().putBoolean("com.solrovia.headfi.AUTO_DETECTION", true).commit();
        pairWithKitchen();
        ProxyService service = host.service.get();
        assertEquals(R.id.connectedFragment, host.destination());
        // Right after pairing the service's player reports a target latency of 0, unlike the 120
        // of a standalone Player.
        assertEquals(0, service.player.getTargetLatency());
        assertTrue(service.player.mPlayerRunning);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification is ongoing, and its first action is Disconnect.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(service.getString(R.string.disconnect), notification.actions[0].title.toString());

        // Sending the action's PendingIntent unpairs. The app goes back to the device list, the
        // player stops, foreground ends, and an unpair event with an empty value is reported.
        notification.actions[0].actionIntent.send();
        host.run(500);
        assertEquals(R.id.deviceListFragment, host.destination());
        assertFalse(service.player.mPlayerRunning);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(reported("unpair", ""));
    }

    @Test
    public void destroyingThePairedServiceAsksTheSpeakerToUnpair() {
        pairWithKitchen();
        host.stopService();
        // On destroy the service logs the speaker's answer to its unpair request.
        assertTrue(logged("ProxyService", "requestUnpairing return: true"));
    }

    @Test
    public void bufferReportsRaiseTheLatencyAndTheServiceTellsTheUser() {
        preferences.edit().putBoolean("com.solrovia.headfi.AUTO_DETECTION", true).commit();
        // -103 gives 60 + 103 = 163, rounded down to 160.
        System.setProperty("headfi.bufferLevel", "-103");
        pairWithKitchen();
        // 1.5 s is longer than the 1 s wait before a first report counts.
        host.run(1500);
        ProxyService service = host.service.get();
        assertEquals(160, service.player.getTargetLatency());
        assertEquals(160, preferences.getInt("com.solrovia.headfi.TARGETLATENCY", 0));
        // The toast shows the change from 0 to 160 ms.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Latency Adjusted from 0ms to 160ms"));
        assertTrue(reported("delay-auto", "160"));
        assertNotNull(service.uiState.getLatency().getValue());
        assertEquals(160, (int) service.uiState.getLatency().getValue());
    }
}
