/*
 * Static helpers that write a given Player, Proxy or UiState straight into the matching field of a
 * ProxyService instance.
 */
package com.solrovia.headfi;

public final class ProxyServiceFieldInjector {
  public static void injectPlayer(ProxyService instance, Player player) {
    instance.player = player;
  }

  public static void injectProxy(ProxyService instance, Proxy proxy) {
    instance.proxy = proxy;
  }

  public static void injectUiState(ProxyService instance, UiState uiState) {
    instance.uiState = uiState;
  }
}
