package com.solrovia.headfi;

/**
 * Application-level component type, also serving as the entry point that builds service
 * components.
 */
public abstract class BaseHiltApplication implements PlayFiApplicationInjector, j4.a_2.a_3,
        dagger.hilt.android.internal.managers.b_2.b_3,
        dagger.hilt.android.internal.managers.ServiceComponentManager.ServiceComponentBuilderEntryPoint, o4.a_2 {
}
