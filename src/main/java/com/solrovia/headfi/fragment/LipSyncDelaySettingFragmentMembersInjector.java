/*
 * Static setters that write a LipSyncDelaySettingFragment's player and navigator fields directly,
 * so those fields must stay package-private.
 */
package com.solrovia.headfi.fragment;

import com.solrovia.headfi.Player;
import com.solrovia.headfi.UiState;

public final class LipSyncDelaySettingFragmentMembersInjector {
    public static void injectPlayer(LipSyncDelaySettingFragment instance, Player player) {
        instance.player = player;
    }

    public static void injectNavigator(LipSyncDelaySettingFragment instance, UiState navigator) {
        instance.navigator = navigator;
    }
}
