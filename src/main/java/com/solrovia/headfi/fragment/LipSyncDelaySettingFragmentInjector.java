package com.solrovia.headfi.fragment;

/**
 * Type that e() is cast to in HiltPreferenceFragmentBase.injectOnce.
 */
public interface LipSyncDelaySettingFragmentInjector {
    void inject(LipSyncDelaySettingFragment lipSyncDelaySettingFragment);
}
