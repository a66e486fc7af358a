/*
 * Contract for a component that injects dependencies into the PlayFiHeadphonesApplication.
 */
package com.solrovia.headfi;

public interface PlayFiApplicationInjector {
    void inject(PlayFiHeadphonesApplication app);
}
