/*
 * Main screen host that picks which navigation destination to show from EULA acceptance, Wi-Fi
 * state and pairing, and keeps ProxyService running. onCreate shows the splash screen, then
 * subscribes to the view model's destination LiveData so every emitted id goes through
 * navigateToDestination. If the service is already up, it navigates at once and registers a
 * connectivity receiver. Otherwise it starts the service after 200 ms, then navigates and
 * registers after 1000 ms. Each connectivity broadcast received in the foreground restarts the
 * service on Wi-Fi if needed and calls navigateToDestination(0) to re-evaluate.
 */
package com.solrovia.headfi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import app.binding.ActivityMainBinding;

import com.solrovia.headfi.fragment.DeviceListFragment;
import com.solrovia.headfi.viewmodel.MainViewModel;

public class MainActivity extends InjectableActivity implements DeviceListFragment.SearchCallbacks {

    private ActivityMainBinding binding;
    private MainViewModel viewModel;
    /**
     * Set by the device list fragment through SearchCallbacks; while true, back presses on the
     * device list are ignored.
     */
    private boolean isSearching;
    /**
     * Time of the previous back press on the device list, 0 until the first one, so the first
     * press can only show the toast.
     */
    private long lastBackPressMs;
    /**
     * Registration happens in onCreate either at once or after longDelayMs, so this flag tells
     * onDestroy whether there is anything to unregister.
     */
    private boolean connectivityReceiverRegistered;
    Proxy proxy;
    UiState navigator;
    private final int longDelayMs = 1000;
    private final int shortDelayMs = 200;

    private void onDestinationChanged(Integer destinationId) { navigateToDestination(destinationId); }

    private void navigateToDestination(final int destinationId) {

        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        NavController navController = navHostFragment.getNavController();

        // The splash screen is shown unconditionally, before any EULA or network check.
        if ( destinationId == R.id.splashScreenFragment ) {
            navController.navigate(destinationId);
            return;
        }

        boolean eulaAccepted = getSharedPreferences("com.solrovia.headfi.HEADFI_PREFERENCES", MODE_PRIVATE).getBoolean("com.solrovia.headfi.EULA_PREFERENCE", false);
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean wifiConnected = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        int currentDestination = navController.getCurrentDestination().getId();

        int targetDestinationId = destinationId;

        // Until the EULA preference is true, every request, including 0, is redirected to the EULA
        // screen.
        if (!eulaAccepted) {
            targetDestinationId =  R.id.EULAFragment ;
        }
        else if (targetDestinationId == 0) {
            if (!wifiConnected &&
                (currentDestination == R.id.deviceListFragment
                        || currentDestination == R.id.connectedFragment)) {

                targetDestinationId = R.id.wifiOffFragment;
            }

            if (wifiConnected && currentDestination == R.id.wifiOffFragment)
                targetDestinationId = R.id.deviceListFragment;
        }

        // Nothing changed, e.g. Wi-Fi is on and the device list is already showing, so the current
        // screen stays.
        if (targetDestinationId == 0)
            return;

        if (targetDestinationId == R.id.deviceListFragment ||
                targetDestinationId == R.id.connectedFragment ||
                targetDestinationId == R.id.EULAFragment || targetDestinationId == R.id.wifiOffFragment) {

            // clear the whole back stack before navigating to a top-level destination
            while(navController.popBackStack()) {}
        }

        navController.navigate(targetDestinationId);
    }

    @Override
    public void setSearching(boolean searching) {
        isSearching = searching;
    }

    @Override
    public void onBackPressed() {
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);

        // Only the device list uses the double-press exit; other destinations use normal back
        // navigation.
        if (navHostFragment.getNavController().getCurrentDestination().getId() == R.id.deviceListFragment) {
            if (isSearching) {
                return;
            }
            // A second press within 2000 ms of the previous one exits. For example, presses at
            // t=5000 and t=6500 exit, while presses at t=5000 and t=7500 only show the toast
            // again.
            if (lastBackPressMs + 2000 > System.currentTimeMillis()) {

                // stop ourselves completely by killing the process
                android.os.Process.killProcess(android.os.Process.myPid());
            } else {
                Toast.makeText(getBaseContext(), getString(R.string.Exit_Press_Again), Toast.LENGTH_SHORT).show();
            }

            lastBackPressMs = System.currentTimeMillis();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        getSupportActionBar().hide();

        // begin navigation
        navigateToDestination(R.id.splashScreenFragment);

        viewModel = new ViewModelProvider(this).get(MainViewModel.class);
        // Every destination id the view model emits goes through the same EULA and Wi-Fi checks.
        viewModel.getDestination().observe(this, destinationId-> {
                    onDestinationChanged(destinationId);
                }
        );

        boolean isDebuggable = false;

        PackageManager pm = MainActivity.this.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(MainActivity.this.getPackageName(), 0);
            // FLAG_DEBUGGABLE is one bit of the flags mask; if the package lookup fails, the app
            // is treated as not debuggable.
            isDebuggable = (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(isDebuggable) {
            Logger.setEnabled(true);
        } else {
            Logger.setEnabled(true, true);
        }

        // Start our ProxyService
        if(isServiceRunning(ProxyService.class)) {
            // With the service already running, there is no delay: go straight to the connected
            // screen when paired, or to the device list otherwise.
            navigator.setDestination( proxy.isPaired() ? R.id.connectedFragment : R.id.deviceListFragment);
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, filter);
            connectivityReceiverRegistered = true;
        }
        else {
            // The two delays order the service start at 200 ms before navigation and receiver
            // registration at 1000 ms.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Intent intent = new Intent(MainActivity.this, ProxyService.class);
                    startService(intent);
                }
            }, shortDelayMs);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    navigator.setDestination(R.id.deviceListFragment);
                    IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                    registerReceiver(connectivityReceiver, filter);
                    connectivityReceiverRegistered = true;
                }
            }, longDelayMs);
        }
    }

    /**
     * Reacts to network changes while registered; broadcasts that arrive while the app is not in
     * the foreground are ignored.
     */
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug( "MainActivity", "intent.getAction() = "+intent.getAction());
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

                if (!isAppInForeground())
                    return;

                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                boolean wifiConnected = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
                // Only a Wi-Fi connection restarts a stopped ProxyService; any other network
                // change just re-evaluates the screen.
                if (wifiConnected) {
                    if (!isServiceRunning(ProxyService.class)) {
                        Intent serviceIntent = new Intent(MainActivity.this, ProxyService.class);
                        startService(serviceIntent);
                    }
                }
                // re-evaluate the destination for the new network state
                navigateToDestination(0);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver calls in onCreate, once one of them has run.
        if (connectivityReceiverRegistered) {
            unregisterReceiver(connectivityReceiver);
        }
    }
}
