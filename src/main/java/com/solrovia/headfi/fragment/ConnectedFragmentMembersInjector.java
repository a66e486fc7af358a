package com.solrovia.headfi.fragment;

import com.solrovia.headfi.Player;
import com.solrovia.headfi.Proxy;
import com.solrovia.headfi.UiState;

/**
 * Static setters writing fields directly. The player, proxy and navigator fields must
 * stay non-private.
 */
public final class ConnectedFragmentMembersInjector {

    public static void injectPlayer(ConnectedFragment instance, Player player) {
        instance.player = player;
    }

    public static void injectProxy(ConnectedFragment instance, Proxy proxy) { instance.proxy = proxy; }

    public static void injectNavigator(ConnectedFragment instance, UiState navigator) {
        instance.navigator = navigator;
    }
}
