/*
 * Drives MainActivity through AppHost: splash timing and the service request, the EULA gate and
 * its decline dialog across recreation, Wi-Fi loss and return, navigation rules, and the
 * double-Back exit. Each test builds its own AppHost with a one-speaker file. Tests that need to
 * get past the EULA call acceptEula before building the host, so the first navigation after the
 * splash already sees the stored acceptance. The @After method ends ProxyService and waits for the
 * proxy and player threads, so they do not run into the next test.
 */
package com.solrovia.headfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * No test in this class checks these fields; the line only gives the network one speaker to
     * report.
     */
    private static final String KITCHEN = "deviceID=0x1a2b3c4d5e01;deviceName=Kitchen;capVersion=4.7.0.100;sources=HDMI";

    private AppHost host;

    @After
    public void stopService() {
        // Returns at once when no service was ever built, as in tests that only idle the looper.
        host.stopService();
    }

    /**
     * Advances only the main looper's clock, without AppHost.run's real sleeps or service
     * building, so splash timing can be pinned to exact milliseconds.
     */
    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startShowsSplashAsksForServiceAndSendsTheListThroughTheEulaGate() {
        host = new AppHost(AppHost.speakers(KITCHEN));
        MainActivity activity = host.activity.get();

        assertNotNull(((PlayFiHeadphonesApplication) activity.getApplication()).getAnalytics());
        assertNotNull(activity.proxy);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(R.id.splashScreenFragment, host.destination());
        // No start request exists before the looper runs; by 200 ms one is queued, and it is only
        // peeked, so AppHost never builds the service here.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        idleFor(200);
        assertEquals(ProxyService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getComponent().getClassName());
        // Timing traced: 200 + 700 = 900 ms still shows the splash and 1000 ms shows the EULA
        // screen, so the switch falls after 900 and no later than 1000 ms.
        idleFor(700);
        assertEquals(R.id.splashScreenFragment, host.destination());
        idleFor(100);
        assertEquals(R.id.EULAFragment, host.destination());
    }

    @Test
    public void eulaAgreeNeedsBothBoxesThenStoresAcceptanceAndOpensTheList() {
        host = new AppHost(AppHost.speakers(KITCHEN));
        // 1100 ms passes the splash switch, landing on the EULA screen because nothing was
        // accepted.
        host.run(1100);
        Button agree = host.view(R.id.buttonAgree);
        CheckBox privacy = host.view(R.id.privacy_policy_checkbox);
        CheckBox terms = host.view(R.id.terms_and_conditions_checkbox);

        // Agree is enabled exactly when both boxes are checked; unchecking either one disables it
        // again.
        assertFalse(agree.isEnabled());
        privacy.performClick();
        assertFalse(agree.isEnabled());
        terms.performClick();
        assertTrue(agree.isEnabled());
        privacy.performClick();
        assertFalse(agree.isEnabled());
        // Re-checks privacy so both boxes are checked before Agree is pressed.
        privacy.performClick();
        agree.performClick();
        host.run(100);

        assertEquals(R.id.deviceListFragment, host.destination());
        // Mode 0 is MODE_PRIVATE, the same file and key that acceptEula writes.
        assertTrue(host.activity.get().getSharedPreferences("com.solrovia.headfi.HEADFI_PREFERENCES", 0)
                .getBoolean("com.solrovia.headfi.EULA_PREFERENCE", false));
    }

    @Test
    public void eulaDeclineAsksToCloseAndTheDialogComesBackAfterRecreation() {
        host = new AppHost(AppHost.speakers(KITCHEN));
        host.run(1100);
        host.view(R.id.buttonDecline).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button only dismisses; the process must stay alive.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(20);
        assertFalse(dialog.isShowing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        host.view(R.id.buttonDecline).performClick();
        // The dialog is open at recreation, and the new activity must show it again.
        host.activity.recreate();
        host.run(1100);
        AlertDialog restored = (AlertDialog) ShadowDialog.getLatestDialog();
        // A different, showing instance proves the dialog was rebuilt rather than the old one
        // kept.
        assertTrue(restored != dialog && restored.isShowing());
        assertEquals(R.id.EULAFragment, host.destination());
        restored.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(20);
        // The positive button kills the process, which Robolectric records in ShadowProcess
        // instead of ending the test run.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void withoutWifiTheListGivesWayToWifiOffAndWifiBackReturnsAndRestartsTheService() {
        AppHost.acceptEula();
        host = new AppHost(AppHost.speakers(KITCHEN));
        host.run(1100);
        assertEquals(R.id.deviceListFragment, host.destination());
        // a recreated activity leaves no receiver of network changes behind
        host.activity.recreate();
        host.run(100);
        // Counting registrations of the new receiver's class finds exactly one, so the destroyed
        // activity left none behind.
        BroadcastReceiver receiver = host.activity.get().connectivityReceiver;
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).stream()
                .filter(registered -> registered.getClass() == receiver.getClass()).count());

        host.setWifi(false, true);
        host.run(100);
        // With the broadcast, the list gives way to the Wi-Fi-off screen.
        assertEquals(R.id.wifiOffFragment, host.destination());
        // host.service is cleared only in AppHost.stopService, which run calls when the service
        // has stopped itself.
        assertNull(host.service);

        host.setWifi(true, true);
        host.run(100);
        // Wi-Fi back returns to the list and requests the service again, which run builds anew.
        assertEquals(R.id.deviceListFragment, host.destination());
        assertNotNull(host.service);

        host.setWifi(false, true);
        host.run(100);
        host.view(R.id.ic_settings).performClick();
        host.run(100);
        // The settings icon on the Wi-Fi-off screen opens settings.
        assertEquals(R.id.settingsFragment, host.destination());
    }

    @Test
    public void wifiOffScreenReturnsToTheListWhenResumedWithWifi() {
        AppHost.acceptEula();
        host = new AppHost(AppHost.speakers(KITCHEN));
        host.run(1100);
        // No broadcast, so nothing but the screen itself can react to the change.
        host.setWifi(false, false);
        host.activity.get().navigator.setDestination(R.id.wifiOffFragment);
        host.run(100);
        assertEquals(R.id.wifiOffFragment, host.destination());

        host.activity.pause();
        host.setWifi(true, false);
        // Wi-Fi comes back while paused, again without a broadcast; only the Wi-Fi-off screen's
        // onResume check can send it back to the list.
        host.activity.resume();
        host.run(100);
        assertEquals(R.id.deviceListFragment, host.destination());
    }

    @Test
    public void navigationRules() {
        host = new AppHost(AppHost.speakers(KITCHEN));
        host.run(1100);
        UiState navigator = host.activity.get().navigator;

        // until the EULA is accepted every screen but the splash screen is the EULA screen
        navigator.setDestination(R.id.settingsFragment);
        host.run(20);
        assertEquals(R.id.EULAFragment, host.destination());
        navigator.setDestination(R.id.splashScreenFragment);
        host.run(20);
        assertEquals(R.id.splashScreenFragment, host.destination());

        // Accepting while the app runs takes effect at the next destination change, so the gate
        // reads the stored flag at that point.
        AppHost.acceptEula();
        navigator.setDestination(R.id.settingsFragment);
        host.run(20);
        navigator.setDestination(R.id.aboutFragment);
        host.run(20);
        assertEquals(R.id.aboutFragment, host.destination());
        // Back from About lands on settings, so About was pushed on top of settings.
        host.activity.get().onBackPressed();
        host.run(20);
        assertEquals(R.id.settingsFragment, host.destination());

        // losing Wi-Fi leaves screens other than the list and the connected screen alone
        host.setWifi(false, true);
        host.run(20);
        assertEquals(R.id.settingsFragment, host.destination());

        // a top-level screen clears the back stack
        navigator.setDestination(R.id.deviceListFragment);
        host.run(20);
        // Settings was on the stack, yet no earlier entry remains once the list is shown.
        assertNull(host.navigation().getPreviousBackStackEntry());
    }

    @Test
    public void backOnTheListEndsTheAppOnASecondPressWithinTwoSecondsButNotWhileSearching() {
        AppHost.acceptEula();
        host = new AppHost(AppHost.speakers(KITCHEN));
        host.run(1100);
        MainActivity activity = host.activity.get();

        // While searching, two Back presses show no exit toast and leave the process alive.
        activity.setSearching(true);
        activity.onBackPressed();
        activity.onBackPressed();
        assertNull(ShadowToast.getLatestToast());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        activity.setSearching(false);
        activity.onBackPressed();
        // The first press outside a search only shows the Exit_Press_Again toast. The looper clock
        // does not move between presses, so the second falls within two seconds and ends the app.
        assertEquals(activity.getString(R.string.Exit_Press_Again), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        activity.onBackPressed();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
