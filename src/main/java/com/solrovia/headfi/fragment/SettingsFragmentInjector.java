package com.solrovia.headfi.fragment;

/**
 * Type that generatedComponent() is cast to in HiltSettingsPreferenceFragmentBase.injectOnce.
 */
public interface SettingsFragmentInjector {
    void inject(SettingsFragment settingsFragment);
}
