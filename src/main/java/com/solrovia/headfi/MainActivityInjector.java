/*
 * Contract for a component that injects dependencies into a MainActivity.
 */
package com.solrovia.headfi;

public interface MainActivityInjector {
    void inject(MainActivity mainActivity);
}
