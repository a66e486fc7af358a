package com.solrovia.headfi.fragment;

import com.solrovia.headfi.UiState;

/**
 * Sets the field WiFiOffFragment reads in onResume and its settings icon handler.
 */
public final class WiFiOffFragmentMembersInjector {
    public static void injectNavigator(WiFiOffFragment instance, UiState navigator) {
        instance.navigator = navigator;
    }
}
