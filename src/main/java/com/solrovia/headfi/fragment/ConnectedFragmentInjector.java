/*
 * Declares a single inject method taking a ConnectedFragment instance.
 */
package com.solrovia.headfi.fragment;

public interface ConnectedFragmentInjector {
    void inject(ConnectedFragment connectedFragment);
}
