/*
 * Static helpers that store a given Proxy and UiState directly into a MainActivity's fields.
 */
package com.solrovia.headfi;

public final class MainActivityFieldInjector {
  public static void injectProxy(MainActivity instance, Proxy proxy) {
    instance.proxy = proxy;
  }

  public static void injectNavigator(MainActivity instance, UiState navigator) {
    instance.navigator = navigator;
  }
}
