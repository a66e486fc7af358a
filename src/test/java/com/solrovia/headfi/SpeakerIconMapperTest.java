/*
 * Checks the precedence of SpeakerIconMapper.getIcon over a DeviceInfo. Update state comes first,
 * then in-use and pairing states, then redist values, then names, and last the custom-name
 * default. Each case compares the resource the returned drawable was created from.
 */
package com.solrovia.headfi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeakerIconMapperTest {

    private final SpeakerIconMapper mapper = new SpeakerIconMapper(RuntimeEnvironment.getApplication());

    private static DeviceInfo speaker(String name, long redist, int stereoPair, int paired, int connected,
            int headphones, int updateState) {
        DeviceInfo device = new DeviceInfo();
        device.deviceName = name;
        device.redist = redist;
        device.stereoPair = stereoPair;
        device.paired = paired;
        device.connectedDevices = connected;
        device.headphoneCount = headphones;
        device.updateState = updateState;
        return device;
    }

    private int icon(DeviceInfo device) {
        // The same flag and colour are passed for every case, so only the device fields vary.
        return shadowOf(mapper.getIcon(device, true, R.color.modular_icon_color_2)).getCreatedFromResId();
    }

    @Test
    public void statesComeBeforeFeaturesBeforeNamesBeforeTheDefault() {
        // updateState 1 wins even with every other field set.
        assertEquals(R.drawable.modular_icon_speaker_update_in_progress, icon(speaker("Kitchen", 0x404, 1, 1, 3, 1, 1)));
        assertEquals(R.drawable.modular_icon_speaker_in_use_blocking, icon(speaker("Kitchen", 0x404, 1, 1, 3, 0, 0)));
        // Adding the 0x40000000000 bit to the case above turns the blocking icon into the
        // stereo-pair icon.
        assertEquals(R.drawable.modular_icon_speaker_stereo_pair, icon(speaker("Kitchen", 0x40000000404L, 1, 1, 3, 0, 0)));
        assertEquals(R.drawable.modular_icon_speaker_in_use_available, icon(speaker("Kitchen", 0x404, 0, 1, 0, 0, 0)));
        // Connected devices with a headphone count of 1 and no pairing still give the blocking
        // icon.
        assertEquals(R.drawable.modular_icon_speaker_in_use_blocking, icon(speaker("Kitchen", 0x40000000000L, 0, 0, 3, 1, 0)));
        // With nothing in use, the redist value chooses among surround, line-in and TV.
        assertEquals(R.drawable.modular_icon_surround_sound, icon(speaker("Kitchen", 0x40000000404L, 0, 0, 0, 0, 0)));
        assertEquals(R.drawable.modular_icon_speaker_in_use_line_in, icon(speaker("Kitchen", 0x40000000004L, 0, 0, 0, 0, 0)));
        assertEquals(R.drawable.modular_icon_speaker_tv, icon(speaker("Kitchen", 0x40000000000L, 0, 0, 0, 0, 0)));
        // Master Bedroom is matched before Bedroom, even though this name also contains "Bedroom".
        assertEquals(R.drawable.modular_icon_speaker_master_bedroom, icon(speaker("Master Bedroom 2", 0, 0, 0, 0, 0, 0)));
        assertEquals(R.drawable.modular_icon_speaker_bedroom, icon(speaker("Bedroom", 0, 0, 0, 0, 0, 0)));
        // Matching is case-sensitive: lowercase "bedroom", like a null name, falls to the
        // custom-name icon.
        assertEquals(R.drawable.modular_icon_speaker_custom_name, icon(speaker("bedroom", 0, 0, 0, 0, 0, 0)));
        assertEquals(R.drawable.modular_icon_speaker_custom_name, icon(speaker(null, 0, 0, 0, 0, 0, 0)));
    }
}
