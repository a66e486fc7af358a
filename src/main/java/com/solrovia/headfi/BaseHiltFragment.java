package com.solrovia.headfi;

/**
 * Fragment-level component type, combining the framework entry-point interfaces.
 */
public abstract class BaseHiltFragment implements i4.b_2, dagger.hilt.android.internal.managers.a_2.a_3,
        dagger.hilt.android.internal.managers.b_2.d_2, o4.a_2 {
}
