/*
 * Builds the app's object graph by hand. AppComponentBuilder takes an ApplicationContextModule,
 * and the root it builds creates three memoized providers for UiState, Proxy and Player. Nested
 * scopes are created through their builders: service, activity-retained, activity, view-model and
 * fragment. Each scope keeps a reference back to the root and reads those same providers, so every
 * consumer gets one shared UiState, Proxy and Player. Proxy and Player both take the application
 * context and the shared UiState, so requesting either first builds UiState. Each builder needs
 * its single argument set before build.
 */
package com.solrovia.headfi;

import android.app.Activity;
import android.app.Service;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.solrovia.headfi.fragment.AboutFragment;
import com.solrovia.headfi.fragment.AboutFragmentMembersInjector;
import com.solrovia.headfi.fragment.ConnectedFragment;
import com.solrovia.headfi.fragment.ConnectedFragmentMembersInjector;
import com.solrovia.headfi.fragment.DeviceListFragment;
import com.solrovia.headfi.fragment.DeviceListFragmentMembersInjector;
import com.solrovia.headfi.fragment.EULAFragment;
import com.solrovia.headfi.fragment.EULAFragmentMembersInjector;
import com.solrovia.headfi.fragment.LipSyncDelaySettingFragment;
import com.solrovia.headfi.fragment.LipSyncDelaySettingFragmentMembersInjector;
import com.solrovia.headfi.fragment.SettingsFragment;
import com.solrovia.headfi.fragment.SettingsFragmentMembersInjector;
import com.solrovia.headfi.fragment.WiFiOffFragment;
import com.solrovia.headfi.fragment.WiFiOffFragmentMembersInjector;
import com.solrovia.headfi.viewmodel.MainViewModel;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppComponent extends BaseHiltApplication {
    /**
     * initialize wraps each provider in Dagger's DoubleCheck, which caches the first result
     * thread-safely. The first get builds the object, and every later get from any scope returns
     * that same instance. All three stay null until the constructor has run initialize.
     */
    private Provider<UiState> uiStateProvider;
    private Provider<Proxy> proxyProvider;
    private Provider<Player> playerProvider;
    /**
     * Alias of this that is handed to the SwitchingProviders and to the nested builders; it refers
     * to the same object as this.
     */
    private final AppComponent self = this;
    private final ApplicationContextModule appModule;

    /**
     * Reachable only through AppComponentBuilder.build, which has already rejected a missing
     * module.
     */
    private AppComponent(ApplicationContextModule appModule) {
        this.appModule = appModule;
        initialize(appModule);
    }

    public static AppComponentBuilder builder() {
        return new AppComponentBuilder();
    }

    /**
     * The order of these three lines does not matter, because a provider resolves its dependencies
     * only when get is first called. By then all three fields are assigned, even though Proxy and
     * Player read uiStateProvider.
     */
    private void initialize(ApplicationContextModule appModule) {
        uiStateProvider = DoubleCheck.provider(new SwitchingProvider<>(self, 0));
        proxyProvider = DoubleCheck.provider(new SwitchingProvider<>(self, 1));
        playerProvider = DoubleCheck.provider(new SwitchingProvider<>(self, 2));
    }

    /**
     * Returning an empty set contributes no value for this flag.
     */
    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
        return Collections.emptySet();
    }

    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
        return new ServiceComponentBuilder(self);
    }

    @Override
    public void inject(PlayFiHeadphonesApplication application) {}

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
        return new ActivityRetainedComponentBuilder(self);
    }

    // Ids: 0 = UiState, 1 = Proxy, 2 = Player
    private static final class SwitchingProvider<T> implements Provider<T> {
        private final AppComponent appComponent;
        private final int id;

        SwitchingProvider(AppComponent appComponent, int id) {
            this.appComponent = appComponent;
            this.id = id;
        }

        @Override
        public T get() {
            if (id != 0) {
                if (id != 1) {
                    if (id != 2) {
                        throw new AssertionError(id);
                    }
                    // The Context comes from the module given to AppComponentBuilder, which
                    // InjectableApplication builds around itself.
                    return (T) new Player(ApplicationContextModule_ProvideContextFactory.provideContext(appComponent.appModule), appComponent.uiStateProvider.get());
                }
                return (T) new Proxy(ApplicationContextModule_ProvideContextFactory.provideContext(appComponent.appModule), appComponent.uiStateProvider.get());
            }
            // UiState has no dependencies, so this branch needs neither the root's module nor the
            // other providers.
            return (T) new UiState();
        }
    }

    /**
     * Service scope that holds no objects of its own and only forwards to the root's singleton
     * providers. The Service passed to the constructor is required by the builder but is not
     * stored.
     */
    private static final class ServiceCImpl extends BaseHiltService {
        private final ServiceCImpl self = this;
        private final AppComponent appComponent;

        private ServiceCImpl(AppComponent appComponent, Service service) {
            this.appComponent = appComponent;
        }

        /**
         * ProxyService reads proxy, player and uiState in onStartCommand and in its listeners, so
         * all three must be set before the service starts handling commands.
         */
        private ProxyService injectProxyService(ProxyService proxyService) {
            ProxyServiceFieldInjector.injectProxy(proxyService, appComponent.proxyProvider.get());
            ProxyServiceFieldInjector.injectPlayer(proxyService, appComponent.playerProvider.get());
            ProxyServiceFieldInjector.injectUiState(proxyService, appComponent.uiStateProvider.get());
            return proxyService;
        }

        @Override
        public void inject(ProxyService proxyService) {
            injectProxyService(proxyService);
        }
    }

    /**
     * Scope that outlives a single activity instance. It creates the ActivityComponentBuilders and
     * owns one ActivityRetainedLifecycle per instance.
     */
    private static final class ActivityRetainedCImpl extends BaseHiltFragment {
        private Provider<ActivityRetainedLifecycle> activityRetainedManagerProvider;
        private final ActivityRetainedCImpl self = this;
        private final AppComponent appComponent;

        private ActivityRetainedCImpl(AppComponent appComponent) {
            this.appComponent = appComponent;
            initialize();
        }

        private void initialize() {
            // DoubleCheck makes getActivityRetainedLifecycle return the same lifecycle object on
            // every call for this scope.
            activityRetainedManagerProvider = DoubleCheck.provider(new SwitchingProvider<>(appComponent, self, 0));
        }

        @Override
        public ActivityComponentBuilder activityComponentBuilder() {
            return new ActivityComponentBuilder(appComponent, self);
        }

        @Override
        public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
            return activityRetainedManagerProvider.get();
        }

        private static final class SwitchingProvider<T> implements Provider<T> {
            private final AppComponent appComponent;
            private final ActivityRetainedCImpl activityRetainedCImpl;
            private final int id;

            SwitchingProvider(AppComponent appComponent, ActivityRetainedCImpl activityRetainedCImpl, int id) {
                this.appComponent = appComponent;
                this.activityRetainedCImpl = activityRetainedCImpl;
                this.id = id;
            }

            @Override
            public T get() {
                // initialize only ever creates this provider with id 0, so any other id throws
                // AssertionError.
                if (id != 0) {
                    throw new AssertionError(id);
                }
                return (T) dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_Lifecycle_Factory.newInstance();
            }
        }
    }

    /**
     * Created for each view-model request through ViewModelComponentBuilder. The SavedStateHandle
     * must be supplied, but MainViewModel does not receive it.
     */
    private static final class ViewModelCImpl extends BaseHiltComponent {
        private Provider<MainViewModel> mainViewModelProvider;
        private final ViewModelCImpl self = this;
        private final AppComponent appComponent;
        private final ActivityRetainedCImpl activityRetainedCImpl;

        private ViewModelCImpl(AppComponent appComponent, ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandle) {
            this.appComponent = appComponent;
            this.activityRetainedCImpl = activityRetainedCImpl;
            initialize(savedStateHandle);
        }

        private void initialize(SavedStateHandle savedStateHandle) {
            // Not wrapped in DoubleCheck, so each get constructs a new MainViewModel, and all of
            // them share the single UiState from the root.
            mainViewModelProvider = new MainViewModelProvider<>(appComponent, activityRetainedCImpl, self, 0);
        }

        @Override
        public Map<String, Provider<ViewModel>> getHiltViewModelMap() {
            // The key is the view model's fully qualified class name, the same string that
            // ActivityCImpl.getViewModelKeys returns. Both places must be changed together when a
            // view model is added or renamed.
            return Collections.<String, Provider<ViewModel>>singletonMap("com.solrovia.headfi.viewmodel.MainViewModel",
                    (Provider) mainViewModelProvider);
        }

        private static final class MainViewModelProvider<T> implements Provider<T> {
            private final AppComponent appComponent;
            private final ActivityRetainedCImpl activityRetainedCImpl;
            private final ViewModelCImpl viewModelCImpl;
            private final int id;

            MainViewModelProvider(AppComponent appComponent, ActivityRetainedCImpl activityRetainedCImpl,
                    ViewModelCImpl viewModelCImpl, int id) {
                this.appComponent = appComponent;
                this.activityRetainedCImpl = activityRetainedCImpl;
                this.viewModelCImpl = viewModelCImpl;
                this.id = id;
            }

            @Override
            public T get() {
                if (id != 0) {
                    throw new AssertionError(id);
                }
                return (T) new MainViewModel(appComponent.uiStateProvider.get());
            }
        }
    }

    /**
     * Activity scope; the Activity argument is required by its builder but not stored.
     */
    private static final class ActivityCImpl extends BaseHiltActivity {
        private final ActivityCImpl self = this;
        private final AppComponent appComponent;
        private final ActivityRetainedCImpl activityRetainedCImpl;

        private ActivityCImpl(AppComponent appComponent, ActivityRetainedCImpl activityRetainedCImpl, Activity activity) {
            this.appComponent = appComponent;
            this.activityRetainedCImpl = activityRetainedCImpl;
        }

        private MainActivity injectMainActivity(MainActivity mainActivity) {
            // MainActivity receives the shared UiState as its navigator together with the shared
            // Proxy. These are the same instances that ProxyService and the fragments get.
            MainActivityFieldInjector.injectNavigator(mainActivity, appComponent.uiStateProvider.get());
            MainActivityFieldInjector.injectProxy(mainActivity, appComponent.proxyProvider.get());
            return mainActivity;
        }

        @Override
        public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
            // Builds a new factory on each call from three parts: the Application taken from the
            // module, the key set from getViewModelKeys, and a fresh ViewModelComponentBuilder
            // tied to this activity's retained scope.
            return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(ApplicationContextModule_ProvideApplicationFactory.provideApplication(appComponent.appModule), getViewModelKeys(),
                    new ViewModelComponentBuilder(appComponent, activityRetainedCImpl));
        }

        @Override
        public void inject(MainActivity mainActivity) {
            injectMainActivity(mainActivity);
        }

        @Override
        public FragmentComponentBuilder fragmentComponentBuilder() {
            // Each fragment gets its own FragmentCImpl, linked to this activity scope and to its
            // retained scope.
            return new FragmentComponentBuilder(appComponent, activityRetainedCImpl, self);
        }

        public Set<String> getViewModelKeys() {
            return Collections.singleton("com.solrovia.headfi.viewmodel.MainViewModel");
        }
    }

    /**
     * Per-fragment injector. Each injectX sets only the fields that fragment type declares, and
     * UiState is injected as the navigator.
     */
    private static final class FragmentCImpl extends BaseHostActivity {
        private final FragmentCImpl self = this;
        private final AppComponent appComponent;
        private final ActivityRetainedCImpl activityRetainedCImpl;
        private final ActivityCImpl activityCImpl;

        private FragmentCImpl(AppComponent appComponent, ActivityRetainedCImpl activityRetainedCImpl,
                ActivityCImpl activityCImpl, Fragment fragment) {
            this.appComponent = appComponent;
            this.activityRetainedCImpl = activityRetainedCImpl;
            this.activityCImpl = activityCImpl;
        }

        private AboutFragment injectAboutFragment(AboutFragment aboutFragment) {
            // Among these injectors, ConnectedFragment is the only one that receives Proxy, Player
            // and UiState together. EULAFragment and WiFiOffFragment receive only the navigator.
            AboutFragmentMembersInjector.injectProxy(aboutFragment, appComponent.proxyProvider.get());
            AboutFragmentMembersInjector.injectNavigator(aboutFragment, appComponent.uiStateProvider.get());
            return aboutFragment;
        }

        private ConnectedFragment injectConnectedFragment(ConnectedFragment connectedFragment) {
            ConnectedFragmentMembersInjector.injectProxy(connectedFragment, appComponent.proxyProvider.get());
            ConnectedFragmentMembersInjector.injectPlayer(connectedFragment, appComponent.playerProvider.get());
            ConnectedFragmentMembersInjector.injectNavigator(connectedFragment, appComponent.uiStateProvider.get());
            return connectedFragment;
        }

        private DeviceListFragment injectDeviceListFragment(DeviceListFragment deviceListFragment) {
            DeviceListFragmentMembersInjector.injectProxy(deviceListFragment, appComponent.proxyProvider.get());
            DeviceListFragmentMembersInjector.injectNavigator(deviceListFragment, appComponent.uiStateProvider.get());
            return deviceListFragment;
        }

        private EULAFragment injectEULAFragment(EULAFragment eulaFragment) {
            EULAFragmentMembersInjector.injectNavigator(eulaFragment, appComponent.uiStateProvider.get());
            return eulaFragment;
        }

        private LipSyncDelaySettingFragment injectLipSyncDelaySettingFragment(
                LipSyncDelaySettingFragment lipSyncDelaySettingFragment) {
            LipSyncDelaySettingFragmentMembersInjector.injectPlayer(lipSyncDelaySettingFragment,
                    appComponent.playerProvider.get());
            LipSyncDelaySettingFragmentMembersInjector.injectNavigator(lipSyncDelaySettingFragment,
                    appComponent.uiStateProvider.get());
            return lipSyncDelaySettingFragment;
        }

        private SettingsFragment injectSettingsFragment(SettingsFragment settingsFragment) {
            SettingsFragmentMembersInjector.injectPlayer(settingsFragment, appComponent.playerProvider.get());
            SettingsFragmentMembersInjector.injectNavigator(settingsFragment, appComponent.uiStateProvider.get());
            return settingsFragment;
        }

        private WiFiOffFragment injectWiFiOffFragment(WiFiOffFragment wiFiOffFragment) {
            WiFiOffFragmentMembersInjector.injectNavigator(wiFiOffFragment, appComponent.uiStateProvider.get());
            return wiFiOffFragment;
        }

        @Override
        public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
            // Fragments reuse the activity's factory, so a view model requested from a fragment is
            // resolved with the activity's key set and retained scope.
            return activityCImpl.getHiltInternalFactoryFactory();
        }

        @Override
        public void inject(SettingsFragment fragment) {
            injectSettingsFragment(fragment);
        }

        @Override
        public void inject(DeviceListFragment fragment) {
            injectDeviceListFragment(fragment);
        }

        @Override
        public void inject(LipSyncDelaySettingFragment fragment) {
            injectLipSyncDelaySettingFragment(fragment);
        }

        @Override
        public void inject(EULAFragment fragment) {
            injectEULAFragment(fragment);
        }

        @Override
        public void inject(WiFiOffFragment fragment) {
            injectWiFiOffFragment(fragment);
        }

        @Override
        public void inject(ConnectedFragment fragment) {
            injectConnectedFragment(fragment);
        }

        @Override
        public void inject(AboutFragment fragment) {
            injectAboutFragment(fragment);
        }
    }

    /**
     * service stores the service and returns this for chaining. build then creates the service
     * scope from it.
     */
    private static final class ServiceComponentBuilder implements dagger.hilt.android.internal.builders.ServiceComponentBuilder {
        private Service service;
        private final AppComponent appComponent;

        private ServiceComponentBuilder(AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public BaseHiltService build() {
            // checkBuilderRequirement throws IllegalStateException when service was never called,
            // so no ServiceCImpl is created without a Service.
            Preconditions.checkBuilderRequirement(service, Service.class);
            return new ServiceCImpl(appComponent, service);
        }

        @Override
        public ServiceComponentBuilder service(Service service) {
            // checkNotNull throws NullPointerException on null, so an unset field can only mean
            // the setter was skipped.
            this.service = Preconditions.checkNotNull(service);
            return this;
        }
    }

    /**
     * savedStateHandle stores the handle, and build passes it to a new ViewModelCImpl.
     */
    private static final class ViewModelComponentBuilder implements dagger.hilt.android.internal.builders.ViewModelComponentBuilder {
        private SavedStateHandle savedStateHandle;
        private final AppComponent appComponent;
        private final ActivityRetainedCImpl activityRetainedCImpl;

        private ViewModelComponentBuilder(AppComponent appComponent, ActivityRetainedCImpl activityRetainedCImpl) {
            this.appComponent = appComponent;
            this.activityRetainedCImpl = activityRetainedCImpl;
        }

        @Override
        public BaseHiltComponent build() {
            // Throws IllegalStateException if savedStateHandle was not supplied, even though
            // ViewModelCImpl does not pass the handle on to MainViewModel.
            Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
            return new ViewModelCImpl(appComponent, activityRetainedCImpl, savedStateHandle);
        }

        @Override
        public ViewModelComponentBuilder savedStateHandle(SavedStateHandle savedStateHandle) {
            this.savedStateHandle = Preconditions.checkNotNull(savedStateHandle);
            return this;
        }
    }

    /**
     * fragment stores the fragment, and build passes it to a new FragmentCImpl tied to this
     * activity scope.
     */
    private static final class FragmentComponentBuilder implements dagger.hilt.android.internal.builders.FragmentComponentBuilder {
        private Fragment fragment;
        private final AppComponent appComponent;
        private final ActivityRetainedCImpl activityRetainedCImpl;
        private final ActivityCImpl activityCImpl;

        private FragmentComponentBuilder(AppComponent appComponent, ActivityRetainedCImpl activityRetainedCImpl,
                ActivityCImpl activityCImpl) {
            this.appComponent = appComponent;
            this.activityRetainedCImpl = activityRetainedCImpl;
            this.activityCImpl = activityCImpl;
        }

        @Override
        public BaseHostActivity build() {
            // Throws IllegalStateException if fragment was never called; otherwise the new scope
            // shares this builder's activity and retained scopes.
            Preconditions.checkBuilderRequirement(fragment, Fragment.class);
            return new FragmentCImpl(appComponent, activityRetainedCImpl, activityCImpl, fragment);
        }

        @Override
        public FragmentComponentBuilder fragment(Fragment fragment) {
            this.fragment = Preconditions.checkNotNull(fragment);
            return this;
        }
    }

    /**
     * activity stores the activity, and build passes it to a new ActivityCImpl.
     */
    private static final class ActivityComponentBuilder implements dagger.hilt.android.internal.builders.ActivityComponentBuilder {
        private Activity activity;
        private final AppComponent appComponent;
        private final ActivityRetainedCImpl activityRetainedCImpl;

        private ActivityComponentBuilder(AppComponent appComponent, ActivityRetainedCImpl activityRetainedCImpl) {
            this.appComponent = appComponent;
            this.activityRetainedCImpl = activityRetainedCImpl;
        }

        @Override
        public ActivityComponentBuilder activity(Activity activity) {
            this.activity = Preconditions.checkNotNull(activity);
            return this;
        }

        @Override
        public BaseHiltActivity build() {
            // Throws IllegalStateException if activity was never called; a null activity is
            // already rejected with NullPointerException in the setter.
            Preconditions.checkBuilderRequirement(activity, Activity.class);
            return new ActivityCImpl(appComponent, activityRetainedCImpl, activity);
        }
    }

    /**
     * Takes no argument. Every call to build creates a separate ActivityRetainedCImpl.
     */
    private static final class ActivityRetainedComponentBuilder implements dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder {
        private final AppComponent appComponent;

        private ActivityRetainedComponentBuilder(AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public BaseHiltFragment build() {
            // Nothing is cached here, so the lifecycle object held by one retained scope is never
            // shared with another.
            return new ActivityRetainedCImpl(appComponent);
        }
    }

    /**
     * InjectableApplication uses this builder by calling appModule and then build. Calling build
     * without appModule throws IllegalStateException, and appModule(null) throws
     * NullPointerException.
     */
    public static final class AppComponentBuilder {
        private ApplicationContextModule appModule;

        private AppComponentBuilder() {}

        public AppComponentBuilder appModule(ApplicationContextModule appModule) {
            this.appModule = Preconditions.checkNotNull(appModule);
            return this;
        }

        public BaseHiltApplication build() {
            Preconditions.checkBuilderRequirement(appModule, ApplicationContextModule.class);
            return new AppComponent(appModule);
        }
    }
}
