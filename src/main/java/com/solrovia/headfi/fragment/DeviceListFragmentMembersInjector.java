/*
 * Sets a DeviceListFragment's proxy and navigator by plain field assignment, so whatever is
 * passed, null included, is stored as given.
 */
package com.solrovia.headfi.fragment;

import com.solrovia.headfi.Proxy;
import com.solrovia.headfi.UiState;

/**
 * Static setters writing fields directly.
 */
public final class DeviceListFragmentMembersInjector {
    public static void injectProxy(DeviceListFragment instance, Proxy proxy) {
        instance.proxy = proxy;
    }

    public static void injectNavigator(DeviceListFragment instance, UiState navigator) {
        instance.navigator = navigator;
    }
}
