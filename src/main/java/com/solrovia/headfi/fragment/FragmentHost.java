package com.solrovia.headfi.fragment;

/**
 * Type that generatedComponent() is cast to in BaseListFragment.injectOnce.
 */
public interface FragmentHost {
    void inject(DeviceListFragment fragment);
}
