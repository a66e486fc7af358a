package com.solrovia.headfi;

/**
 * Activity-level component type; it must keep implementing MainActivityInjector for MainActivity
 * to be injected.
 */
public abstract class BaseHiltActivity implements MainActivityInjector, i4.a_2, m4.a_2.a_3,
        dagger.hilt.android.internal.managers.f_2.a_2, o4.a_2 {
}
