package com.solrovia.headfi.fragment;

/**
 * Type that generatedComponent() is cast to in HiltFragmentBase.injectOnce.
 */
public interface FragmentDelegate {
    void inject(EULAFragment fragment);
}
