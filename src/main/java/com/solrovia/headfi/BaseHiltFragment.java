/*
 * Bodiless abstract type combining Hilt's activity-retained component with entry points for
 * building activity components and reaching the retained lifecycle.
 */
package com.solrovia.headfi;

public abstract class BaseHiltFragment implements dagger.hilt.android.components.ActivityRetainedComponent,
        dagger.hilt.android.internal.managers.ActivityComponentManager.ActivityComponentBuilderEntryPoint,
        dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
        dagger.hilt.internal.GeneratedComponent {
}
