/*
 * Gathers the main-activity injector and Hilt's activity-level entry points into one abstract type
 * with no members of its own.
 */
package com.solrovia.headfi;

public abstract class BaseHiltActivity implements MainActivityInjector, dagger.hilt.android.components.ActivityComponent,
        dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.ActivityEntryPoint,
        dagger.hilt.android.internal.managers.FragmentComponentManager.FragmentComponentBuilderEntryPoint,
        dagger.hilt.internal.GeneratedComponent {
}
