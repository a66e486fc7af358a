/*
 * Contract for a component that injects dependencies into a ProxyService.
 */
package com.solrovia.headfi;

public interface ProxyServiceInjector {
    void inject(ProxyService proxyService);
}
