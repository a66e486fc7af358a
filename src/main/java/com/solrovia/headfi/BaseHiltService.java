/*
 * Bodiless abstract type pairing the proxy service injector with Hilt's service component.
 */
package com.solrovia.headfi;

public abstract class BaseHiltService implements ProxyServiceInjector, dagger.hilt.android.components.ServiceComponent,
        dagger.hilt.internal.GeneratedComponent {
}
