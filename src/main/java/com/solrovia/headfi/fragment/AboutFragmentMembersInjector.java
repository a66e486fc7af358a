package com.solrovia.headfi.fragment;

import com.solrovia.headfi.Proxy;
import com.solrovia.headfi.UiState;

/**
 * Static setters writing the proxy and navigator fields directly.
 */
public final class AboutFragmentMembersInjector {
    public static void injectProxy(AboutFragment instance, Proxy proxy) {
        instance.proxy = proxy;
    }

    public static void injectNavigator(AboutFragment instance, UiState navigator) {
        instance.navigator = navigator;
    }
}
