package com.solrovia.headfi.fragment;

/**
 * Type that e() is cast to in HiltWiFiFragmentBase.injectOnce.
 */
public interface WiFiOffFragmentInjector {

    void inject(WiFiOffFragment fragment);
}
