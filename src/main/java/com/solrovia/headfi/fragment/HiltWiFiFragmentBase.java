/*
 * Base class for WiFiOffFragment that ties the fragment to a Hilt fragment component and injects
 * it. Either onAttach overload first builds a context wrapper once from the base context. It then
 * calls injectOnce, which gets the generated component through a lazily created
 * FragmentComponentManager, casts it to WiFiOffFragmentInjector and passes in this fragment cast
 * to WiFiOffFragment. getContext, the layout inflater and the default ViewModel factory all go
 * through Hilt wrappers. Injection happens once per instance, during attach, before any later
 * lifecycle callback.
 */
package com.solrovia.headfi.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.UnsafeCasts;

abstract class HiltWiFiFragmentBase extends Fragment implements GeneratedComponentManager<Object> {
    /**
     * Written once under the lock; volatile lets threads that read it without the lock see the
     * fully built manager.
     */
    private volatile FragmentComponentManager componentManager;
    private final Object componentManagerLock = new Object();
    /**
     * Kept for the fragment's lifetime, so a later attach reuses it; that is why
     * onAttach(Activity) checks the activity still matches.
     */
    private ContextWrapper contextWrapper;
    // result of FragmentGetContextFix.isFragmentGetContextFixDisabled for the base context; lets getContext() answer before a base context exists
    private boolean disableGetContextFix;
    private boolean injected = false;

    HiltWiFiFragmentBase() {}

    HiltWiFiFragmentBase(int contentLayoutId) {
        super(contentLayoutId);
    }

    /**
     * Calls super.getContext() so that it bypasses this class's override, which itself calls this
     * method and returns the wrapper.
     */
    private void initializeComponentContext() {
        if (this.contextWrapper == null) {
            this.contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            // Computed once, together with the wrapper, so getContext can rely on the wrapper
            // existing whenever this flag is true.
            this.disableGetContextFix = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);

        // Views inflated through this inflater get a context bound to this fragment rather than
        // only to the activity.
        return LayoutInflater.from(FragmentComponentManager.createContextWrapper(inflater, this));
    }

    /**
     * Returns the component manager, creating it once.
     */
    public final FragmentComponentManager getComponentManager() {
        // The outer check skips locking once the manager exists; the inner check stops two threads
        // that both saw null from each creating one.
        if (componentManager == null) {
            synchronized (componentManagerLock) {
                if (componentManager == null) {
                    componentManager = createComponentManager();
                }
            }
        }
        return componentManager;
    }

    /**
     * Reached at most once per instance, through getComponentManager.
     */
    protected FragmentComponentManager createComponentManager() {
        return new FragmentComponentManager(this);
    }

    protected void injectOnce() {
        if (!injected) {
            // The flag is set before the inject call, so a second attach, or an inject that
            // throws, does not lead to another injection.
            injected = true;
            ((WiFiOffFragmentInjector) generatedComponent()).inject((WiFiOffFragment) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public final Object generatedComponent() {
        // The manager builds and caches the component; this method only delegates to it.
        return getComponentManager().generatedComponent();
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Wraps the superclass's default factory with Hilt's fragment factory, so view models
        // obtained with the default factory can be injected.
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ContextWrapper wrappedContext = this.contextWrapper;
        // Passes on the first attach because no wrapper exists yet; on a re-attach it fails if the
        // new activity is not the one the wrapper was built from.
        Preconditions.checkState(wrappedContext == null || FragmentComponentManager.findActivity(wrappedContext) == activity,
                "onAttach called multiple times with different Context! " +
                "Hilt Fragments should not be retained.");

        // The wrapper must exist before injection, so these two calls stay in this order.
        initializeComponentContext();
        injectOnce();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Same order as the Activity overload, without the same-activity check.
        initializeComponentContext();
        injectOnce();
    }

    @Override
    public Context getContext() {
        // Null while detached unless disableGetContextFix is set, which happens only once the wrapper
        // exists.
        if (super.getContext() == null && !this.disableGetContextFix) {
            return null;
        }

        initializeComponentContext();
        // Callers always receive the Hilt wrapper, never the raw base context.
        return this.contextWrapper;
    }
}
