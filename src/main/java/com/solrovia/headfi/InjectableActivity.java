package com.solrovia.headfi;

import android.content.Context;

import androidx.lifecycle.z_2;

/**
 * Base class for MainActivity. The constructor registers a callback that injects MainActivity's
 * fields through the activity component.
 */
abstract class InjectableActivity
    extends HeadFiAbsActivity
    implements o4.b_2
{
    private volatile dagger.hilt.android.internal.managers.a_2 componentManager;
    private final java.lang.Object componentLock= new Object();
    private boolean injected= false;

    
    InjectableActivity()
    {
        registerInjector();
    }

    private void
        registerInjector()
    {
        this.s((new a.b_2()
           {
            @Override
            public void
                a(final Context context)
            {
                injectOnce();
            }
    }));
    }
    
    /**
     * Double-checked locking. volatile makes a manager created on one thread visible to the
     * others, and componentLock guards creation so only one manager is made.
     */
    public final dagger.hilt.android.internal.managers.a_2 getComponentManager() {
        if (componentManager == null) {
          synchronized (componentLock) {
            if (componentManager == null) {
              componentManager = createComponentManager();
            }
          }
        }
        return componentManager;
      }
    
    protected dagger.hilt.android.internal.managers.a_2
        createComponentManager()
    {
        return new dagger.hilt.android.internal.managers.a_2(this);
    }
    
    /**
     * The injected flag stops a repeated callback from injecting twice.
     */
    protected void
        injectOnce()
    {
        if (!injected)
        {
            injected= true;
            
            ((MainActivityInjector) e()).inject((MainActivity) o4.d_2.a(this));
        }
    }
    
    @Override
    public final java.lang.Object e() {
        return getComponentManager().e();
      }
    
    @Override
    public z_2.b_2 m() {
        return m4.a_2.a(this, super.m());
      }
}
