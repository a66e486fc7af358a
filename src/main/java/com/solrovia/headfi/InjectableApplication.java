/*
 * Base Application that lazily builds the root AppComponent around itself as the context module,
 * and injects itself in onCreate before calling the framework's onCreate.
 */
package com.solrovia.headfi;

import android.app.Application;

abstract class InjectableApplication
    extends Application
    implements dagger.hilt.internal.GeneratedComponentManager<Object>
{
    /**
     * The supplier runs only on the first generatedComponent call. ApplicationComponentManager
     * keeps its result, so the whole app shares one root component.
     */
    private final dagger.hilt.android.internal.managers.ApplicationComponentManager componentManager= new dagger.hilt.android.internal.managers.ApplicationComponentManager(
        new dagger.hilt.android.internal.managers.ComponentSupplier() {
          @Override
          public Object get() {
            return AppComponent.builder()
                    .appModule(new dagger.hilt.android.internal.modules.ApplicationContextModule(InjectableApplication.this))
                    .build();
          }
        });
    
    public final dagger.hilt.android.internal.managers.ApplicationComponentManager
        getComponentManager()
    {
        return this.componentManager;
    }
    
    @Override
    public final Object generatedComponent()
    {
        return this.getComponentManager().generatedComponent();
    }
    
    @Override
    public void
        onCreate()
    {
        ((PlayFiApplicationInjector) (generatedComponent())).inject((PlayFiHeadphonesApplication) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
        
        // Injection runs first, so the subclass's members are set before any startup work in the
        // superclass onCreate.
        super.onCreate();
    }
}
