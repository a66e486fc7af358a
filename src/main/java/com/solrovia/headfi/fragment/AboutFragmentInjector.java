/*
 * Declares a single inject method taking an AboutFragment instance.
 */
package com.solrovia.headfi.fragment;

public interface AboutFragmentInjector {
    void inject(AboutFragment aboutFragment);
}
