package com.solrovia.headfi.fragment;

/**
 * Type that generatedComponent() is cast to in HiltPreferenceFragmentBase.injectOnce.
 */
public interface LipSyncDelaySettingFragmentInjector {
    void inject(LipSyncDelaySettingFragment lipSyncDelaySettingFragment);
}
