package com.solrovia.headfi;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Maps speaker feature states to their associated speaker icon resource.
 */
public class SpeakerIconMapper {

    /**
     * Six color resources filled only by the static block; callers get the read-only view
     * iconColors.
     */
    private final static List<Integer> iconColorsMutable = new ArrayList<Integer>();
    public final static List<Integer> iconColors = Collections.unmodifiableList(iconColorsMutable);

    static {
        iconColorsMutable.add(R.color.modular_icon_color_0);
        iconColorsMutable.add(R.color.modular_icon_color_1);
        iconColorsMutable.add(R.color.modular_icon_color_2);
        iconColorsMutable.add(R.color.modular_icon_color_3);
        iconColorsMutable.add(R.color.modular_icon_color_4);
        iconColorsMutable.add(R.color.modular_icon_color_5);
    }

    Context context;

    private final String bathroomName;
    private final String bedroomName;
    private final String diningRoomName;
    private final String entryHallName;
    private final String familyRoomName;
    private final String garageName;
    private final String gardenName;
    private final String guestRoomName;
    private final String hallwayName;
    private final String kitchenName;
    private final String libraryName;
    private final String livingRoomName;
    private final String masterBedroomName;
    private final String nurseryName;
    private final String officeName;
    private final String patioName;
    private final String poolName;
    private final String porchName;
    private final String portableName;

    /**
     * Creates an instance of the mapper with the given context.
     * @param context An Android context used to look up the default room names and icons.
     */
    public SpeakerIconMapper(Context context) {
        // Room names are read once here, so a later locale change does not update them.
        Resources res = context.getResources();

        bathroomName = res.getString(R.string.Rename_Default_Bathroom);
        bedroomName = res.getString(R.string.Rename_Default_Bedroom);
        diningRoomName = res.getString(R.string.Rename_Default_Dining_Room);
        entryHallName = res.getString(R.string.Rename_Default_Entry_Hall);
        familyRoomName = res.getString(R.string.Rename_Default_Family_Room);
        garageName = res.getString(R.string.Rename_Default_Garage);
        gardenName = res.getString(R.string.Rename_Default_Garden);
        guestRoomName = res.getString(R.string.Rename_Default_Guest_Room);
        hallwayName = res.getString(R.string.Rename_Default_Hallway);
        kitchenName = res.getString(R.string.Rename_Default_Kitchen);
        libraryName = res.getString(R.string.Rename_Default_Library);
        livingRoomName = res.getString(R.string.Rename_Default_Living_Room);
        masterBedroomName = res.getString(R.string.Rename_Default_Master_Bedroom);
        nurseryName = res.getString(R.string.Rename_Default_Nursery);
        officeName = res.getString(R.string.Rename_Default_Office);
        patioName = res.getString(R.string.Rename_Default_Patio);
        poolName = res.getString(R.string.Rename_Default_Pool);
        porchName = res.getString(R.string.Rename_Default_Porch);
        portableName = res.getString(R.string.Rename_Default_Portable);

        this.context = context;
    }

    /**
     * Returns the fallback icon used when no other icon matches.
     * @return The custom name device icon.
     */
    private int defaultIconRes() {
        return R.drawable.modular_icon_speaker_custom_name;
    }

    /**
     * Finds an appropriate icon resource based on the features of the speaker or
     * an error value if no icon is found.
     * @param features The generic features.
     * @return An icon resource for the generic features.
     */
    private int featureIconRes(long features) {
        Resources res = context.getResources();
        // -1 means no feature matched; callers test for it before falling back.
        int icon = -1;

        // Later checks overwrite earlier ones: features 0x404 yields surround sound, not line-in.
        // The TV bit applies only when neither matched.
        if ((features & 4L) > 0) {
            icon = R.drawable.modular_icon_speaker_in_use_line_in;
        }

        if ((features & 0x400L) > 0) {
            icon = R.drawable.modular_icon_surround_sound;
        }

        if (icon == -1 && (features & 0x40000000000L) > 0) {
            icon = R.drawable.modular_icon_speaker_tv;
        }

        return icon;
    }

    /**
     * Finds an appropriate icon resource based on the name of the speaker or
     * an error value if no icon is found.
     * @param name The name of the speaker.
     * @return An icon resource for the speaker name.
     */
    private int nameIconRes(String name) {
        // First match wins, using case-sensitive substring tests; a null name yields -1.
        if (name != null) {
            if (name.contains(bathroomName)) {
                return R.drawable.modular_icon_speaker_bathroom;
            } else if (name.contains(masterBedroomName)) {
                return R.drawable.modular_icon_speaker_master_bedroom;
            } else if (name.contains(bedroomName)) {
                return R.drawable.modular_icon_speaker_bedroom;
            } else if (name.contains(kitchenName)) {
                return R.drawable.modular_icon_speaker_kitchen;
            } else if (name.contains(livingRoomName)) {
                return R.drawable.modular_icon_speaker_living_room;
            } else if (name.contains(officeName)) {
                return R.drawable.modular_icon_speaker_office;
            } else if (name.contains(diningRoomName)) {
                return R.drawable.modular_icon_speaker_dining_room;
            } else if (name.contains(entryHallName)) {
                return R.drawable.modular_icon_speaker_entry_hall;
            } else if (name.contains(familyRoomName)) {
                return R.drawable.modular_icon_speaker_family_room;
            } else if (name.contains(garageName)) {
                return R.drawable.modular_icon_speaker_garage;
            } else if (name.contains(gardenName)) {
                return R.drawable.modular_icon_speaker_garden;
            } else if (name.contains(guestRoomName)) {
                return R.drawable.modular_icon_speaker_guest_room;
            } else if (name.contains(hallwayName)) {
                return R.drawable.modular_icon_speaker_hallway;
            } else if (name.contains(libraryName)) {
                return R.drawable.modular_icon_speaker_library;
            } else if (name.contains(nurseryName)) {
                return R.drawable.modular_icon_speaker_nursery;
            } else if (name.contains(patioName)) {
                return R.drawable.modular_icon_speaker_patio;
            } else if (name.contains(poolName)) {
                return R.drawable.modular_icon_speaker_pool;
            } else if (name.contains(porchName)) {
                return R.drawable.modular_icon_speaker_porch;
            } else if (name.contains(portableName)) {
                return R.drawable.modular_icon_speaker_portable;
            } else {
                // -1 tells getIcon() to fall back to the default icon.
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Returns the relevant icon resource for the {@link DeviceInfo} state.
     *
     * @param device        The settings for the speaker.
     * @param tint          true if the icon should be tinted, false otherwise.
     * @param tintColorRes  The color resource of the tint.
     * @return A speaker icon drawable to be used in the UI.
     */
    public Drawable getIcon(DeviceInfo device, boolean tint, int tintColorRes) {
        // Precedence is update, blocking, stereo pair, in use, feature bits, name, default; each
        // step runs only while icon is still -1.
        int icon = -1;

        // If the device is actively being updated we show an update icon.
        if (device.updateState != 0) {
            icon = R.drawable.modular_icon_speaker_update_in_progress;
        }

        // With three or more connected devices the speaker is shown as blocked,
        // unless the 0x40000000000 redist flag is set and no headphones are connected.
        boolean redirectable = (device.redist & 0x40000000000L) != 0;
        // Example: 3 connected devices, redist flag set and 0 headphones is not blocked, and falls
        // through to the in-use icon because connectedDevices > 0.
        if ((icon == -1) && (device.connectedDevices >= 3) && (!redirectable || (device.headphoneCount > 0))) {
            icon = R.drawable.modular_icon_speaker_in_use_blocking;
        }

        // A speaker that is part of a stereo pair shows the stereo pair icon.
        if ((icon == -1) && (device.stereoPair > 0)) {
            icon = R.drawable.modular_icon_speaker_stereo_pair;
        }

        // A paired speaker or one with connected devices is in use but still available.
        if ((icon == -1) && ((device.paired > 0) || (device.connectedDevices > 0))) {
            icon = R.drawable.modular_icon_speaker_in_use_available;
        }

        if (icon == -1) {
            // Feature icons come from redist, so the same 0x40000000000 bit that relaxes blocking
            // also selects the TV icon here.
            icon = featureIconRes(device.redist);
        }

        if (icon == -1) {
            icon = nameIconRes(device.deviceName);
        }

        if (icon == -1) {
            // The default resource is the final fallback for a device that matched no state,
            // feature or name.
            icon = defaultIconRes();
        }

        Drawable d = null;

        if (icon != -1) {
            // mutate() gives this drawable its own state, so the tint below does not change other
            // drawables loaded from the same resource.
            d = DrawableCompat.wrap(ContextCompat.getDrawable(this.context, icon).mutate());

            if (tint) {
                // tintColorRes is a color resource id, resolved against the stored context.
                DrawableCompat.setTint(d, ContextCompat.getColor(this.context, tintColorRes));
            }
        }

        return d;
    }
}
