/*
 * Bodiless abstract type combining Hilt's view-model component with its view-model factories entry
 * point.
 */
package com.solrovia.headfi;

public abstract class BaseHiltComponent implements dagger.hilt.android.components.ViewModelComponent,
        dagger.hilt.android.internal.lifecycle.HiltViewModelFactory.ViewModelFactoriesEntryPoint,
        dagger.hilt.internal.GeneratedComponent {
}
