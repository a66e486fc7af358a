package com.solrovia.headfi;

/**
 * HiltBaseService casts its generated component to ProxyServiceInjector, which this type provides.
 */
public abstract class BaseHiltService implements ProxyServiceInjector, i4.d_2, o4.a_2 {
}
