package com.solrovia.headfi.fragment;

import com.solrovia.headfi.UiState;

/**
 * Static setter. The navigation controller is stored in the field named navigator.
 */
public final class EULAFragmentMembersInjector {
    public static void injectNavigationController(EULAFragment instance, UiState navigationController) {
        instance.navigator = navigationController;
    }
}
