/*
 * UI tests of the connected screen after pairing with one speaker. Each test rewrites the speaker
 * file to change the speaker's name and sources, keeping Optical as the current input. The @Before
 * method pairs through the device list and the input dialog, waits for the connected destination
 * and keeps the ConnectedFragment. The @After method unmutes its player and stops the service.
 * Tests cover volume and mute, the input source picker and its toasts, disconnecting, and the
 * screen shown without Wi-Fi.
 */
package com.solrovia.headfi.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrovia.headfi.AppHost;
import com.solrovia.headfi.DeviceInfo;
import com.solrovia.headfi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectedTest {

    /**
     * Ends with an empty deviceName so speakers() can append the name and the sources.
     */
    private static final String KITCHEN = "deviceID=0x1a2b3c4d5e01;capVersion=4.7.0.100;IPAddress=192.168.1.1;deviceName=";

    private AppHost host;
    private String file;
    private ConnectedFragment screen;

    private void speakers(String name, String sources) throws IOException {
        // Rewriting this file is how a test changes what the speaker reports.
        Files.write(Paths.get(file), List.of(KITCHEN + name + ";sources=" + sources + ";currentInputSource=Optical"));
    }

    /**
     * Pairs with Kitchen on its Optical input and waits for the connected screen.
     */
    @Before
    public void pair() throws IOException {
        AppHost.acceptEula();
        file = AppHost.speakers();
        speakers("Kitchen", "Optical,HDMI,AUX");
        host = new AppHost(file);
        host.waitForProxy();
        shadowOf((ListView) host.view(android.R.id.list)).performItemClick(0);
        // Picks the first item of the dialog shown after tapping the speaker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        host.run(500);
        assertEquals(R.id.connectedFragment, host.destination());
        screen = host.screen();
    }

    @After
    public void stopService() {
        screen.player.setMute(false);
        host.stopService();
    }

    private String name() {
        return ((TextView) host.view(R.id.name)).getText().toString();
    }

    @Test
    public void controlsVolumeMuteAndInputSourceAndFollowsSpeakerUpdates() throws IOException {
        AudioManager audio = (AudioManager) host.activity.get().getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = host.view(R.id.volumeBar);
        Button source = host.view(R.id.button_inputsourcechange);
        assertEquals("Kitchen", name());
        assertEquals("Optical", source.getText().toString());

        volume.setProgress(5);
        // Moving the bar sets the music stream volume.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        host.activity.get().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        host.run(20);
        // A change notified on system settings brings the stream volume back onto the bar.
        assertEquals(9, volume.getProgress());

        host.view(R.id.mute).performClick();
        assertTrue(screen.player.isMute());
        // While muted, the volume bar is disabled.
        assertFalse(volume.isEnabled());
        host.view(R.id.mute).performClick();
        assertFalse(screen.player.isMute());

        source.performClick();
        // Item 2 is AUX in the order Optical, HDMI, AUX.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        host.run(400);
        assertEquals("AUX", source.getText().toString());

        speakers("Kitchen Two", "Optical,HDMI,AUX");
        host.run(400);
        // A new name in the file shows on screen within 400 ms.
        assertEquals("Kitchen Two", name());
    }

    @Test
    public void inputSourceToastsForOneSourceAndForARefusedChange() throws IOException {
        speakers("Kitchen", "Optical");
        host.view(R.id.button_inputsourcechange).performClick();
        // With one source, the button shows a toast instead of a dialog.
        assertEquals("Kitchen " + host.activity.get().getString(R.string.has_only_one_input_source),
                ShadowToast.getTextOfLatestToast());

        speakers("Kitchen", "Optical,HDMI");
        host.view(R.id.button_inputsourcechange).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        speakers("Kitchen", "Optical");
        // The list shrank after the dialog opened, so picking item 1 fails with errorcode -1 and
        // the dialog closes.
        shadowOf(dialog).clickOnItem(1);
        assertEquals(host.activity.get().getString(R.string.unable_to_change_input_source) + " Kitchen, errorcode = -1",
                ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void disconnectAsksTheSpeakerThenUnpairsLocallyWhenItDoesNotAnswer() {
        host.view(R.id.ic_disconnect).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(400);
        // The negative button cancels, and the screen stays connected.
        assertEquals(R.id.connectedFragment, host.destination());

        // the speaker does not know the record the app asks it to unpair
        host.proxy().setPairedDevice(new DeviceInfo());
        host.view(R.id.ic_disconnect).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(600);
        assertFalse(host.proxy().isPaired());
        // The speaker's unpair request fails, yet the app unpairs itself and returns to the device
        // list.
        assertEquals(R.id.deviceListFragment, host.destination());
    }

    @Test
    public void losingWifiShowsTheWifiOffScreen() {
        host.setWifi(false, true);
        host.run(100);
        // Losing Wi-Fi moves navigation to the Wi-Fi-off screen.
        assertEquals(R.id.wifiOffFragment, host.destination());
    }
}
