/*
 * Base activity that injects MainActivity's fields exactly once, when a context first becomes
 * available. The component comes from an ActivityComponentManager that is created lazily under a
 * lock. injectOnce casts the component to MainActivityInjector and this to MainActivity, so a
 * subclass must be a MainActivity.
 */
package com.solrovia.headfi;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;

abstract class InjectableActivity
    extends HeadFiAbsActivity
    implements dagger.hilt.internal.GeneratedComponentManager<Object>
{
    private volatile dagger.hilt.android.internal.managers.ActivityComponentManager componentManager;
    private final Object componentLock= new Object();
    private boolean injected= false;

    
    InjectableActivity()
    {
        // Registering in the constructor puts the listener in place before any lifecycle callback
        // can make the context available.
        registerInjector();
    }

    private void
        registerInjector()
    {
        this.addOnContextAvailableListener((new androidx.activity.contextaware.OnContextAvailableListener()
           {
            @Override
            public void
                onContextAvailable(final Context context)
            {
                injectOnce();
            }
    }));
    }
    
    public final dagger.hilt.android.internal.managers.ActivityComponentManager getComponentManager() {
        // componentManager is volatile, so the unlocked check sees a fully built manager. The
        // second check inside the lock stops two threads from each creating one.
        if (componentManager == null) {
          synchronized (componentLock) {
            if (componentManager == null) {
              componentManager = createComponentManager();
            }
          }
        }
        return componentManager;
      }
    
    protected dagger.hilt.android.internal.managers.ActivityComponentManager
        createComponentManager()
    {
        return new dagger.hilt.android.internal.managers.ActivityComponentManager(this);
    }
    
    protected void
        injectOnce()
    {
        // The flag makes any later context-available callback a no-op, so injection runs once per
        // activity instance.
        if (!injected)
        {
            injected= true;
            
            ((MainActivityInjector) generatedComponent()).inject((MainActivity) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
        }
    }
    
    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
      }
    
    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Wraps the default factory, so view models named in the component's key set are built
        // through the component and the rest fall back to super's factory.
        return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
      }
}
