/*
 * Static setters that write a SettingsFragment's player and navigator fields directly, so those
 * fields must stay package-private.
 */
package com.solrovia.headfi.fragment;

import com.solrovia.headfi.Player;
import com.solrovia.headfi.UiState;

public final class SettingsFragmentMembersInjector {
    public static void injectPlayer(SettingsFragment instance, Player player) {
        instance.player = player;
    }

    public static void injectNavigator(SettingsFragment instance, UiState navigator) {
        instance.navigator = navigator;
    }
}
