package com.solrovia.headfi.fragment;

/**
 * Type that generatedComponent() is cast to in HiltWiFiFragmentBase.injectOnce.
 */
public interface WiFiOffFragmentInjector {

    void inject(WiFiOffFragment fragment);
}
