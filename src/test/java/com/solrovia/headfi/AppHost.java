package com.solrovia.headfi;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app in Robolectric: creates the manifest's application and
 * MainActivity, starts ProxyService when the app asks for it and ends it when it stops itself,
 * keeps Wi-Fi connected on 127.0.0.1 (or off), and runs the main looper while the proxy's and the
 * player's threads run in real time.
 */
public class AppHost {

    public final ActivityController<MainActivity> activity;
    public ServiceController<ProxyService> service;
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Points the stand-in network at the speakers file, connects Wi-Fi and starts MainActivity.
     */
    public AppHost(String speakersFile) {
        System.setProperty("headfi.speakers", speakersFile);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = android.os.Process.myPid();
        process.processName = application.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        setWifi(true, false);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Connects or disconnects Wi-Fi, and with broadcast tells the app as the system would.
     */
    public void setWifi(boolean connected, boolean broadcast) {
        NetworkInfo wifi = connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (connected) {
            try {
                shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
            } catch (java.net.UnknownHostException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        if (broadcast) {
            application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Lets ms milliseconds pass, in steps that run the main looper and give the app's own threads
     * real time; starts and ends ProxyService as the app asks.
     */
    public void run(long ms) {
        for (long passed = 0; passed < ms; passed += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent started;
            while ((started = shadowOf(application).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(ProxyService.class, started).create();
                    setServiceRunning(true);
                }
                service.startCommand(0, 1);
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                stopService();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs as run does until the condition holds, for at most ms milliseconds.
     */
    public void runUntil(BooleanSupplier condition, long ms) {
        for (long passed = 0; passed < ms && !condition.getAsBoolean(); passed += 20) {
            run(20);
        }
    }

    /**
     * Waits for the proxy that ProxyService starts after 3 s, and for its first report.
     */
    public void waitForProxy() {
        runUntil(() -> proxy().isProxyRunning(), 10000);
        run(400);
    }

    /**
     * Ends ProxyService as the system does, and waits for the proxy's and player's threads.
     */
    public void stopService() {
        if (service == null) {
            return;
        }
        ProxyService proxyService = service.get();
        service.destroy();
        service = null;
        setServiceRunning(false);
        proxyService.player.stop();
        runUntil(() -> !proxyService.proxy.isProxyRunning(), 2000);
        try {
            if (proxyService.player.mPlayerThread != null) {
                proxyService.player.mPlayerThread.join(2000);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private void setServiceRunning(boolean running) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new android.content.ComponentName(application, ProxyService.class);
            services.add(info);
        }
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    private NavHostFragment navHost() {
        return (NavHostFragment) activity.get().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    public NavController navigation() {
        return navHost().getNavController();
    }

    /**
     * The id of the screen MainActivity's navigation shows.
     */
    public int destination() {
        return navigation().getCurrentDestination().getId();
    }

    /**
     * The fragment of the screen shown.
     */
    @SuppressWarnings("unchecked")
    public <T extends Fragment> T screen() {
        return (T) navHost().getChildFragmentManager().getPrimaryNavigationFragment();
    }

    public Proxy proxy() {
        return activity.get().proxy;
    }

    public UiState uiState() {
        return activity.get().navigator;
    }

    public <T extends View> T view(int id) {
        return activity.get().findViewById(id);
    }

    /**
     * Writes a speakers file for the stand-in network (lines as README.md describes) and returns
     * its path.
     */
    public static String speakers(String... lines) {
        try {
            File file = File.createTempFile("speakers", ".txt");
            file.deleteOnExit();
            Files.write(file.toPath(), Arrays.asList(lines));
            return file.getPath();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Stores what the EULA screen's Agree button stores.
     */
    public static void acceptEula() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.solrovia.headfi.HEADFI_PREFERENCES",
                Context.MODE_PRIVATE).edit().putBoolean("com.solrovia.headfi.EULA_PREFERENCE", true).commit();
    }
}
