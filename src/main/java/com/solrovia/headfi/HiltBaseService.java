/*
 * Android service base that lazily builds one Hilt service component manager and, in onCreate,
 * injects itself once through that component before the platform's own onCreate runs. Field
 * injection goes through the ProxyServiceInjector contract, so the running instance must be a
 * ProxyService.
 */
package com.solrovia.headfi;

import android.app.Service;

abstract class HiltBaseService extends Service implements dagger.hilt.internal.GeneratedComponentManager<Object> {

    /**
     * Volatile so the double-checked read in getComponentManager sees a fully built manager across
     * threads.
     */
    private volatile dagger.hilt.android.internal.managers.ServiceComponentManager componentManager;
    private final Object componentLock = new Object();
    private boolean injected = false;

    public final dagger.hilt.android.internal.managers.ServiceComponentManager getComponentManager() {
        if (componentManager == null) {
            synchronized (componentLock) {
                if (componentManager == null) {
                    componentManager = createComponentManager();
                }
            }
        }
        return componentManager;
    }

    protected dagger.hilt.android.internal.managers.ServiceComponentManager createComponentManager() {
        return new dagger.hilt.android.internal.managers.ServiceComponentManager(this);
    }

    // Returns the generated component of this service.
    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    protected void inject() {
        if (!injected) {
            // The flag is set before the component call, so any later call to inject does nothing.
            injected = true;
            ((ProxyServiceInjector) generatedComponent()).inject((ProxyService) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public void onCreate() {
        inject();
        super.onCreate();
    }
}
