/*
 * Bodiless abstract type that gathers the injectors for the about, connected, lip-sync delay
 * setting, settings and Wi-Fi off fragments, the fragment host and delegate contracts, and Hilt's
 * fragment component and fragment view-model factory entry point into one declaration.
 */
package com.solrovia.headfi;

import com.solrovia.headfi.fragment.AboutFragmentInjector;
import com.solrovia.headfi.fragment.ConnectedFragmentInjector;
import com.solrovia.headfi.fragment.FragmentDelegate;
import com.solrovia.headfi.fragment.FragmentHost;
import com.solrovia.headfi.fragment.LipSyncDelaySettingFragmentInjector;
import com.solrovia.headfi.fragment.SettingsFragmentInjector;
import com.solrovia.headfi.fragment.WiFiOffFragmentInjector;

public abstract class BaseHostActivity implements
  AboutFragmentInjector,
  ConnectedFragmentInjector,
  FragmentHost,
  FragmentDelegate,
  LipSyncDelaySettingFragmentInjector,
  SettingsFragmentInjector,
  WiFiOffFragmentInjector,
  dagger.hilt.android.components.FragmentComponent,
  dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.FragmentEntryPoint,
  dagger.hilt.internal.GeneratedComponent {
}
