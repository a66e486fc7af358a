package com.solrovia.headfi;

import android.app.Application;

abstract class InjectableApplication
    extends Application
    implements o4.b_2
{
    /**
     * The supplier builds AppComponent with a module wrapping this application.
     */
    private final dagger.hilt.android.internal.managers.d_2 componentManager= new dagger.hilt.android.internal.managers.d_2(
        new dagger.hilt.android.internal.managers.e_2() {
          @Override
          public java.lang.Object get() {
            return AppComponent.builder()
                    .appModule(new n4.a_2(InjectableApplication.this))
                    .build();
          }
        });
    
    public final dagger.hilt.android.internal.managers.d_2
        getComponentManager()
    {
        return this.componentManager;
    }
    
    @Override
    public final java.lang.Object e()
    {
        return this.getComponentManager().e();
    }
    
    /**
     * Injection runs before Application.onCreate, so whatever follows super.onCreate sees injected
     * state.
     */
    @Override
    public void
        onCreate()
    {
        ((PlayFiApplicationInjector) (e())).inject((PlayFiHeadphonesApplication) o4.d_2.a(this));
        
        super.onCreate();
    }
}
