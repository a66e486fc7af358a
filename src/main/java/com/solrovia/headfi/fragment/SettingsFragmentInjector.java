package com.solrovia.headfi.fragment;

/**
 * Type that e() is cast to in HiltSettingsPreferenceFragmentBase.injectOnce.
 */
public interface SettingsFragmentInjector {
    void inject(SettingsFragment settingsFragment);
}
