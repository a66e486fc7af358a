package com.solrovia.headfi.fragment;

import com.solrovia.headfi.Proxy;
import com.solrovia.headfi.UiState;

/**
 * Static setters writing fields directly. The navigation controller is stored in the field named
 * navController.
 */
public final class DeviceListFragmentMembersInjector {
    public static void injectProxy(DeviceListFragment instance, Proxy proxy) {
        instance.proxy = proxy;
    }

    public static void injectNavigationController(DeviceListFragment instance, UiState navigationController) {
        instance.navController = navigationController;
    }
}
