package com.solrovia.headfi.fragment;

import com.solrovia.headfi.UiState;

/**
 * Static setter writing the navigator field directly.
 */
public final class EULAFragmentMembersInjector {
    public static void injectNavigator(EULAFragment instance, UiState navigator) {
        instance.navigator = navigator;
    }
}
