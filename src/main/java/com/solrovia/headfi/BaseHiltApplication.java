/*
 * Bodiless abstract type joining the application injector with Hilt entry points for the fragment
 * context fix and for building activity-retained and service components.
 */
package com.solrovia.headfi;

public abstract class BaseHiltApplication implements PlayFiApplicationInjector, dagger.hilt.android.flags.FragmentGetContextFix.FragmentGetContextFixEntryPoint,
        dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
        dagger.hilt.android.internal.managers.ServiceComponentManager.ServiceComponentBuilderEntryPoint,
        dagger.hilt.internal.GeneratedComponent {
}
