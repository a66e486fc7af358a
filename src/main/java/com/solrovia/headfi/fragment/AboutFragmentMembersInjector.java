package com.solrovia.headfi.fragment;

import com.solrovia.headfi.Proxy;
import com.solrovia.headfi.UiState;

/**
 * Static setters. The navigation controller is stored in the field named navigator.
 */
public final class AboutFragmentMembersInjector {
    public static void injectProxy(AboutFragment instance, Proxy proxy) {
        instance.proxy = proxy;
    }

    public static void injectNavigationController(AboutFragment instance, UiState navigationController) {
        instance.navigator = navigationController;
    }
}
