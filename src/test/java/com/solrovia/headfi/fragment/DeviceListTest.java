/*
 * Drives the app under Robolectric with a speaker list written to a file that AppHost's proxy
 * reads, and checks how the device list names, describes, orders and rejects speakers and how a
 * tap leads to pairing. Each test builds its own AppHost from speaker lines, waits for the proxy's
 * first report, and then advances time with host.run before each check. Several tests rewrite the
 * same file while a dialog is open, to show that the pending choice stays tied to its speaker and
 * not to its row.
 */
package com.solrovia.headfi.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrovia.headfi.AppHost;
import com.solrovia.headfi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    /**
     * Each speaker line ends with this suffix plus a final address octet, so CAP + "3" gives a
     * speaker whose address ends in .3; later asserts use that octet to tell which speaker was
     * paired.
     */
    private static final String CAP = ";capVersion=4.7.0.100;IPAddress=192.168.1.";

    /**
     * Every test must assign this, since stopService dereferences it after each test.
     */
    private AppHost host;

    @Before
    public void acceptEula() {
        AppHost.acceptEula();
    }

    @After
    public void stopService() {
        // In the timeout test this is a second call, as that test already stops the service
        // itself.
        host.stopService();
    }

    /**
     * Starts the app on the device list and waits for the proxy's first report.
     */
    private ListView startOnList(String... speakers) {
        host = new AppHost(AppHost.speakers(speakers));
        host.waitForProxy();
        // Failing here means the app did not land on the device list, so no later tap would mean
        // anything.
        assertEquals(R.id.deviceListFragment, host.destination());
        return host.view(android.R.id.list);
    }

    private List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built anew with a null convertView, so the names come straight from the
            // adapter and not from rows laid out on screen.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.speakerNameText))
                    .getText().toString());
        }
        return names;
    }

    private String tap(ListView list, int position) {
        // Resetting first lets a null return mean the click raised no toast at all.
        ShadowToast.reset();
        shadowOf(list).performItemClick(position);
        // Times passed to run are milliseconds, as the 30 s comment with 30000 shows; 100 gives
        // the click time to raise its toast.
        host.run(100);
        return ShadowToast.getTextOfLatestToast();
    }

    private String text(int id) {
        // Resolved through the live activity so expectations use the same strings the app shows.
        return host.activity.get().getString(id);
    }

    @Test
    public void listsTheProxysSpeakersWithTheirStates() {
        ListView list = startOnList(
                "deviceID=0x1a2b3c4d5e01;deviceName=kitchen" + CAP + "1",
                "deviceID=0x1a2b3c4d5e02;deviceName=Hidden;redist=0x1000000000000" + CAP + "2",
                "deviceID=0x1a2b3c4d5e03;deviceName=Patio L;stereoPair=1;multiChannelName=Patio$S" + CAP + "3",
                "deviceID=0x1a2b3c4d5e04;deviceName=Patio R;stereoPair=1;multiChannelName=Patio$S" + CAP + "4",
                "deviceID=0x1a2b3c4d5e05;deviceName=Bedroom;connectedDevices=3" + CAP + "5",
                "deviceID=0x1a2b3c4d5e06;deviceName=Garage;updateState=1" + CAP + "6",
                "deviceID=0x1a2b3c4d5e07;deviceName=Office;capVersion=4.6.0.024",
                "deviceID=-7;deviceName=Attic" + CAP + "8");

        // Names sort case-insensitively, so "kitchen" falls between Garage and Office; the two
        // Patio halves share "Patio$S" and show once as "Patio", and Hidden is expected not to
        // appear at all.
        assertEquals(List.of("Attic - not available", "Bedroom", "Garage", "kitchen", "Office", "Patio"), names(list));
        assertEquals(text(R.string.select_source_description),
                ((TextView) host.view(R.id.list_description)).getText().toString());
        String[] descriptions = {null, text(R.string.connection_full), text(R.string.update_in_progress), null,
                text(R.string.update_required), text(R.string.break_the_stereo_pair)};
        // Same indexing, so index 4 is Office and index 5 the Patio pair.
        int[] icons = {R.drawable.modular_icon_speaker_custom_name, R.drawable.modular_icon_speaker_in_use_blocking,
                R.drawable.modular_icon_speaker_update_in_progress, R.drawable.modular_icon_speaker_custom_name,
                R.drawable.modular_icon_speaker_office, R.drawable.modular_icon_speaker_stereo_pair};
        for (int i = 0; i < descriptions.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView description = row.findViewById(R.id.speakerDescription);
            // A row with no description view compares as null, which is what Attic and kitchen
            // expect.
            assertEquals(descriptions[i], description == null ? null : description.getText().toString());
            ImageView icon = row.findViewById(R.id.speakerIcon);
            // The icon is checked by the resource id its drawable was created from.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        TextView attic = list.getAdapter().getView(0, null, list).findViewById(R.id.speakerNameText);
        assertFalse(attic.isEnabled());
        TextView bedroom = list.getAdapter().getView(1, null, list).findViewById(R.id.speakerNameText);
        // Bedroom stays enabled but its name is drawn in the disabled icon colour.
        assertEquals(host.activity.get().getColor(R.color.modular_speaker_option_icon_disabled_color),
                bedroom.getCurrentTextColor());
    }

    @Test
    public void searchingNoSourceDevicesRefreshAndSettings() throws IOException {
        // No speakers gives an empty file; its path is kept so the test can rewrite it later.
        String file = AppHost.speakers();
        host = new AppHost(file);
        host.waitForProxy();
        DeviceListFragment fragment = host.screen();
        assertEquals(text(R.string.search_devices), ((TextView) host.view(R.id.list_description)).getText().toString());
        assertEquals(View.VISIBLE, host.view(R.id.searching_progress).getVisibility());

        // after 30 s with nothing found the list shows it at once, before the proxy's next report
        host.runUntil(() -> fragment.searching, 30000);
        // A short run lets the list take up the new state before its text is read.
        host.run(20);
        assertEquals(text(R.string.no_source_devices), ((TextView) host.view(R.id.list_description)).getText().toString());
        assertEquals(View.VISIBLE, host.view(R.id.ic_refresh).getVisibility());

        // After rewriting the file, 400 ms is what these tests allow for the proxy to report the
        // change.
        Files.write(Paths.get(file), List.of("deviceID=0x1a2b3c4d5e01;deviceName=Kitchen" + CAP + "1"));
        host.view(R.id.ic_refresh).performClick();
        host.run(400);
        // Finding a speaker ends the searching state and hides the refresh icon again.
        assertFalse(fragment.searching);
        assertEquals(View.GONE, host.view(R.id.ic_refresh).getVisibility());
        assertEquals(List.of("Kitchen"), names(host.view(android.R.id.list)));

        host.view(R.id.ic_settings).performClick();
        host.run(50);
        assertEquals(R.id.settingsFragment, host.destination());
    }

    @Test
    public void pairingAsksForTheInputSourceOrPairsAtOnceWithOne() throws IOException {
        // Kitchen has three sources, current AUX; Lounge has only TV, so tapping it needs no
        // choice.
        String kitchen = "deviceID=0x1a2b3c4d5e01;deviceName=Kitchen;sources=Optical,HDMI,AUX;currentInputSource=AUX" + CAP + "1";
        String lounge = "deviceID=0x1a2b3c4d5e02;deviceName=Lounge;sources=TV;redist=0x4" + CAP + "2";
        String file = AppHost.speakers(kitchen, lounge);
        host = new AppHost(file);
        host.waitForProxy();

        // Tapping Kitchen raises no toast but opens a dialog with one item per source.
        assertNull(tap(host.view(android.R.id.list), 0));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        // a speaker listed before the Kitchen appears while the dialog is open
        Files.write(Paths.get(file), List.of("deviceID=0x1a2b3c4d5e03;deviceName=Attic" + CAP + "3", kitchen, lounge));
        // Attic now sorts first, so Kitchen moves from row 0 to row 1 while the dialog is open.
        host.run(400);
        // Item 1 is HDMI in Optical, HDMI, AUX; the pairing still goes to Kitchen, as its address
        // octet "1" shows, not to the speaker now at row 0.
        shadowOf(dialog).clickOnItem(1);
        host.run(500);
        assertEquals(R.id.connectedFragment, host.destination());
        assertEquals("HDMI", host.proxy().getPairedDevice().currentInputSource);
        assertEquals("192.168.1.1", host.proxy().getPairedDevice().IPAddress);

        host.proxy().unpair();
        // Unpairing returns the app from the connected screen to the list within this 1500 ms.
        host.run(1500);
        assertEquals(R.id.deviceListFragment, host.destination());
        // Cleared so that a null below proves the Lounge tap opened no dialog.
        ShadowDialog.reset();
        // Row 2 is Lounge in Attic, Kitchen, Lounge; with one source it pairs at once.
        tap(host.view(android.R.id.list), 2);
        host.run(500);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(R.id.connectedFragment, host.destination());
        assertEquals("Lounge", host.proxy().getPairedDevice().deviceName);
    }

    @Test
    public void rejectionsComeInTheirOrder() {
        // Names A to F sort in file order, so positions 0 to 5 match the lines; each speaker
        // carries two blockers, so each tap shows which one is reported first.
        ListView list = startOnList(
                "deviceID=0x1a2b3c4d5e01;deviceName=A;stereoPair=1;multiChannelName=A$S;connectedDevices=3" + CAP + "1",
                "deviceID=0x1a2b3c4d5e02;deviceName=B;connectedDevices=3;updateState=1" + CAP + "2",
                "deviceID=0x1a2b3c4d5e03;deviceName=C;updateState=1;capVersion=4.0.0.000",
                "deviceID=0x1a2b3c4d5e04;deviceName=D;redist=0x200;capVersion=4.0.0.000",
                "deviceID=0x1a2b3c4d5e05;deviceName=E;redist=0x400" + CAP + "5",
                "deviceID=0x1a2b3c4d5e06;deviceName=F;redist=0x1000000000000000;connectedDevices=3" + CAP + "6");

        // Stereo pair is reported ahead of a full connection.
        assertEquals(text(R.string.break_the_stereo_pair), tap(list, 0));
        // Full is reported ahead of an update in progress.
        assertEquals(text(R.string.connection_full), tap(list, 1));
        // An update in progress is reported ahead of an old capVersion.
        assertEquals(text(R.string.update_in_progress), tap(list, 2));
        assertEquals(text(R.string.update_required), tap(list, 3));
        // E's line has no stereo pair, update or old version; its redist value alone gives
        // break_the_surround.
        assertEquals(text(R.string.break_the_surround), tap(list, 4));
        // a multiroom speaker is not rejected as full: it offers the connection types
        ShadowDialog.reset();
        assertNull(tap(list, 5));
        // The connection-type dialog is recognised by its headphones-only button.
        assertNotNull(((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.button_headphones_only));
    }

    @Test
    public void joiningAnExistingSessionUnpairsANonHeadphoneDeviceFirstWhenFull() throws IOException {
        // TV Room is full, has no headphones and names a non-headphone device; Attic sorts before
        // it, so it starts at row 1.
        String tvRoom = "deviceID=0x1a2b3c4d5e01;deviceName=TV Room;redist=0x40004000000;connectedDevices=3;headphoneCount=0;"
                + "nonHeadphoneDeviceID=0x99;sources=TV;currentInputSource=TV" + CAP + "1";
        String file = AppHost.speakers("deviceID=0x1a2b3c4d5e02;deviceName=Attic" + CAP + "2", tvRoom);
        host = new AppHost(file);
        host.waitForProxy();

        tap(host.view(android.R.id.list), 1);
        AlertDialog join = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(text(R.string.message_joining_existing_tv_session), shadowOf(join).getMessage().toString());
        // the speaker listed before it leaves while the dialog is open
        Files.write(Paths.get(file), List.of(tvRoom));
        // With Attic gone TV Room moves to row 0, yet confirming the open dialog still pairs TV
        // Room.
        host.run(400);
        join.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(500);
        assertEquals(R.id.connectedFragment, host.destination());
        assertEquals("TV Room", host.proxy().getPairedDevice().deviceName);
        // After joining, the speaker still reports three connected devices.
        assertEquals(3, host.proxy().getPairedDevice().connectedDevices);
    }

    @Test
    public void connectionTypesForMultiroomSpeakersAndPairingErrors() throws Exception {
        // Sorted rows are Den, Hall, Pool, so Hall is at 1 and Pool at 2; Den carries partner and
        // product ids, and Pool has two sources.
        String file = AppHost.speakers(
                "deviceID=0x1a2b3c4d5e01;deviceName=Hall;redist=0x1000000000000000;connectedDevices=3;sources=TV" + CAP + "1",
                "deviceID=0x1a2b3c4d5e02;deviceName=Den;partnerID=Vestel;productID=Vestel_MTK_LinuxTV;sources=TV" + CAP + "2",
                "deviceID=0x1a2b3c4d5e03;deviceName=Pool;sources=A,B" + CAP + "3");
        host = new AppHost(file);
        host.waitForProxy();
        ListView list = host.view(android.R.id.list);
        // Failure toasts start with this text and the speaker name, then ": " and a reason when
        // there is one.
        String unable = text(R.string.unable_to_connect);

        // headphones only on a full speaker with no device to drop: full, and the proxy refuses (-4)
        tap(list, 1);
        ((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.button_headphones_only).performClick();
        host.run(100);
        // Hall's failure carries connection_full as its reason.
        assertEquals(unable + " Hall: " + text(R.string.connection_full), ShadowToast.getTextOfLatestToast());

        // the speaker is gone by the time the source is picked (-1)
        tap(list, 2);
        // Emptied before a source is picked, so the pairing finds no speaker and the toast gives
        // no reason.
        Files.write(Paths.get(file), List.of());
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        host.run(100);
        assertEquals(unable + " Pool", ShadowToast.getTextOfLatestToast());

        // -5 says the speaker is cleaning up
        Method showPairingError = DeviceListFragment.class.getDeclaredMethod("showPairingError", int.class);
        // showPairingError is private, so it is reached by reflection.
        showPairingError.setAccessible(true);
        showPairingError.invoke(host.screen(), -5);
        // Unlike the unable-to-connect toasts, this one puts the name of the last speaker tried,
        // Pool, before the message.
        assertEquals("Pool " + text(R.string.cleaning_up), ShadowToast.getTextOfLatestToast());

        // the TV model takes the connection types too; all devices pairs with the current source
        Files.write(Paths.get(file),
                List.of("deviceID=0x1a2b3c4d5e02;deviceName=Den;partnerID=Vestel;productID=Vestel_MTK_LinuxTV;sources=TV" + CAP + "2"));
        host.run(400);
        // Den is now the only row; its tap opens the connection-type dialog.
        tap(host.view(android.R.id.list), 0);
        ((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.button_all_devices).performClick();
        host.run(500);
        assertEquals(R.id.connectedFragment, host.destination());
    }

    @Test
    public void pairingThatNeverCompletesTimesOutAfterThirtySeconds() {
        // One source, so the tap pairs at once without a dialog.
        ListView list = startOnList("deviceID=0x1a2b3c4d5e01;deviceName=Kitchen;sources=TV" + CAP + "1");
        // the speaker stops answering: the proxy runs no more passes
        host.stopService();
        tap(list, 0);
        // tap already ran 100 ms, so 29100 ms have passed here and no toast may show yet.
        host.run(29000);
        assertNull(ShadowToast.getTextOfLatestToast());
        // At 31100 ms the 30 s limit has passed: the failure toast names Kitchen and the app stays
        // on the list.
        host.run(2000);
        assertEquals(text(R.string.unable_to_connect) + " Kitchen", ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.deviceListFragment, host.destination());
    }
}
