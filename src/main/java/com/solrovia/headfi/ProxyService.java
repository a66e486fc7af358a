/*
 * Foreground service that runs the Proxy on a background thread bound to the current Wi-Fi
 * interface and reacts to pairing changes. onStartCommand takes a multicast lock and wires the
 * pairing listener and player into the injected Proxy. startProxy then derives the interface name
 * from the Wi-Fi IP and launches the thread. The pairing listener moves UiState's destination,
 * starts or stops the player and shows or drops the foreground notification. A broadcast receiver
 * handles the notification's disconnect action, Wi-Fi loss or return, and latency auto-detection
 * notices.
 */
package com.solrovia.headfi;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteOrder;

public class ProxyService extends HiltBaseService {
    /**
     * These three fields are set by injection before onStartCommand and are the shared singletons,
     * so the activity and fragments see the same instances.
     */
    Proxy proxy;
    Player player;
    UiState uiState;

    private String interfaceName;
    /**
     * Only the most recent thread is kept here.
     */
    private Thread proxyThread;
    private boolean paired;
    /**
     * Wall-clock milliseconds at which onPaired ran. onUnpaired turns the elapsed time into whole
     * seconds for analytics and resets this field to 0.
     */
    private long pairedSince;

    private WifiManager wifiManager;
    private WifiManager.MulticastLock multicastLock;
    private final String multicastLockTag = "com.solrovia.headfi.multicast_lock";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The three actions correspond to the three branches in receiver.onReceive.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.headfi.ACTION_UNPAIR_FROM_USER");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("com.solrovia.headfi.ACTION_LATENCY_AUTO_DETECTION");

        // From TIRAMISU the export flag is passed, and RECEIVER_NOT_EXPORTED limits delivery to
        // this app; before it, the app's own signature permission does. The disconnect broadcast
        // still arrives because showConnectedNotification sets its package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter, "com.solrovia.headfi.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("ProxyService", "transition - onDestroy");

        if (proxy != null) {
            // Ask the paired device to unpair before shutting down
            if (proxy.isProxyRunning()) {
                Log.d("ProxyService", "Send unpair request!");
                // The result is only logged, so shutdown continues whether or not the unpair
                // request and the local unpair succeed.
                boolean ret = proxy.requestUnpairing(proxy.mPairedDevice.deviceID, true, 3);
                Log.d("ProxyService", "requestUnpairing return: " + ret);
                ret = proxy.unpairFromHeadFi() == 0;
                Log.d("ProxyService", "unpairFromHeadFi return: " + ret);
            }
        }

        if (proxyThread != null && proxyThread.isAlive()) {
            // An interrupt during the thread's initial 3 s sleep throws InterruptedException,
            // which run catches, so proxy.start is never reached.
            proxyThread.interrupt();
        }

        // Passing true removes the connected notification posted by showConnectedNotification.
        stopForeground(true);

        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);

        if (multicastLock.isHeld()) {
            multicastLock.release();
        }

        Log.d("ProxyService", "Exit onDestory function");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("ProxyService", "onStartCommand");

        wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The lock is created once per service instance and reused across repeated start commands.
        // Acquiring only when it is not held keeps a multicast lock, which counts acquisitions by
        // default, from being acquired more than once.
        if (multicastLock == null) {
            multicastLock = wifiManager.createMulticastLock(multicastLockTag);
        }
        if (!multicastLock.isHeld()) {
            multicastLock.acquire();
        }

        // The listener and player are set on every start command, before startProxy, including
        // when startProxy then returns early because a thread is alive.
        proxy.setPairingListener(pairingListener);
        proxy.setPlayer(player);
        startProxy();

        // Not recreated by the system after being killed
        return START_NOT_STICKY;
    }

    private void startProxy() {

        // One proxy thread at a time: onDestroy interrupts only the latest, so a second start
        // (the activity asks at create and at resume) would leave the proxy running for good.
        if (proxyThread != null && proxyThread.isAlive()) {
            return;
        }

        // Reset so that a failed lookup below leaves the name empty instead of keeping a previous
        // interface.
        interfaceName = "";

        WifiInfo connectionInfo = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        int ipAddress = connectionInfo.getIpAddress();
        // getIpAddress gives 0 when Wi-Fi has no address. The thread is then not started, and a
        // later CONNECTIVITY_ACTION on Wi-Fi calls startProxy again.
        if (ipAddress == 0) {
            Logger.error("ProxyService", "WiFi is not connected.");
            return;
        }

        // Convert little-endian to big-endian if needed
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ipAddress = Integer.reverseBytes(ipAddress);
        }

        // toByteArray yields big-endian two's-complement bytes, so 0xC0A80105 becomes {C0, A8, 01,
        // 05}, the four-byte form getByAddress accepts.
        byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();

        try {
            InetAddress address = InetAddress.getByAddress(ipByteArray);
            // Any failure here, including no interface matching the address, is caught below and
            // leaves interfaceName empty. The thread is still started afterwards.
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
            interfaceName = networkInterface.getName();
            Logger.info("ProxyService", "Play-Fi headphones app is going to use '" + interfaceName + "'");
        } catch (Exception e) {
            Logger.error("ProxyService", "Failed to get Wi-Fi interface name.", e);
        }

        paired = false;
        // Waits 3 s off the main thread, then calls proxy.start with the interface name. paired is
        // cleared once that call returns, and exceptions are only logged.
        proxyThread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    Logger.debug("Proxy", "proxy.startProxy");
                    proxy.start(interfaceName);
                    Logger.debug("Proxy", "proxy.startProxy - finished");
                    paired = false;
                } catch (Exception e) {
                    Logger.error("ProxyService", "Proxy exception!", e);
                }

            }
        };
        proxyThread.setPriority(Thread.MAX_PRIORITY);
        proxyThread.start();
    }

    public boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills in this process's importance. Foreground or visible counts as in
        // the foreground, and anything lower does not.
        ActivityManager.getMyMemoryState(myProcess);

        if (myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
            return true;
        return false;
    }

    final Proxy.PairingListener pairingListener = new Proxy.PairingListener() {

        @Override
        public void onPaired() {
            paired = true;

            // With auto-detection on, the target latency restarts at 0 for each new pairing.
            // Either way, the adjust count is cleared before the player loop starts.
            boolean isAutoDetectOn = getSharedPreferences("com.solrovia.headfi.HEADFI_PREFERENCES", Context.MODE_PRIVATE)
                    .getBoolean("com.solrovia.headfi.AUTO_DETECTION", false);
            if (isAutoDetectOn) {
                player.setTargetLatency(0);
            }
            player.clearAdjustCount();

            player.startPlayerLoop();

            // UiState.setDestination uses postValue, so this navigation request can be made from
            // whatever thread calls the listener.
            uiState.setDestination(R.id.connectedFragment);
            // Posting the notification through startForeground promotes the service to the
            // foreground while paired.
            showConnectedNotification();

            pairedSince = System.currentTimeMillis();
            Logger.debug("ProxyService", "transition - pair() done");
        }

        @Override
        public void onUnpaired() {

            paired = false;
            player.stop();
            uiState.setDestination(R.id.deviceListFragment);

            // Blocks the calling thread for 1 s after the player stops and the UI moves, and only
            // then drops the foreground notification.
            SystemClock.sleep(1000);

            stopForeground(true);

            Logger.debug("ProxyService", "transition - unpair() done");

            // Elapsed time is truncated to whole seconds; a pairing that lasted 95,400 ms is
            // reported as 95.
            int time = (int) ((System.currentTimeMillis() - pairedSince) / 1000);
            pairedSince = 0;
            Logger.info("ProxyService", "Reporting unpair, time: " + time);
            reportAnalyticsEvent("unpair", time);
        }
    };

    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Logger.debug("ProxyService", "intent.getAction() = " + intent.getAction());

            if (intent.getAction() == "com.solrovia.headfi.ACTION_UNPAIR_FROM_USER") {

                // Asks the paired device to unpair. A new thread then waits 2 s and forces the
                // local unpair if still paired, so onReceive itself returns at once.
                proxy.requestUnpairing(proxy.mPairedDevice.deviceID, true, 3);

                new Thread() {

                    @Override
                    public void run() {

                        SystemClock.sleep(2000);

                        if (proxy.isPaired()) {
                            proxy.unpairFromHeadFi();
                        }

                        if (!isAppInForeground()) {
                            // With no visible UI, the process is killed outright, which ends the
                            // service without going through onDestroy.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }

                        Logger.debug("ProxyService", "transition - UNPAIR_FROM_USER done");
                    }
                }.start();

            } else if (intent.getAction() == ConnectivityManager.CONNECTIVITY_ACTION) {

                // Only an active Wi-Fi network counts as connected. Mobile data or no network
                // stops the service, after clearing devices if the proxy is running.
                boolean isConnected = false;
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    isConnected = true;
                }

                if (isConnected == false) {
                    Logger.debug("ProxyService", "No Network connection");
                    if (proxy.isProxyRunning()) {
                        proxy.clearAllDevices();
                    }
                    stopSelf();
                } else {
                    if (!proxy.isProxyRunning()) {
                        // Wi-Fi is back and the proxy is not running, so this tries again;
                        // startProxy itself skips if its thread is still alive.
                        startProxy();
                    }
                }
            } else if ("com.solrovia.headfi.ACTION_LATENCY_AUTO_DETECTION".equals(intent.getAction())) {
                // Missing extras fall back in turn: previous defaults to the player's current
                // target, and new defaults to previous. An intent carrying neither extra therefore
                // reports no change.
                int previousLatency = intent.getIntExtra("com.solrovia.headfi.EXTRA_PREVIOUS_LATENCY", player.getTargetLatency());
                int newLatency = intent.getIntExtra("com.solrovia.headfi.EXTRA_NEW_LATENCY", previousLatency);
                Logger.debug("ProxyService", "LATENCY_AUTO_DETECTION previous: " + previousLatency + ", new: " + newLatency);
                Toast.makeText(getApplicationContext(), "Play-Fi Headphones: Latency Adjusted from " + previousLatency + "ms to " + newLatency + "ms", Toast.LENGTH_SHORT).show();
                reportAnalyticsEvent("delay-auto", newLatency);
            }
        }
    };

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("ProxyService", "onTaskRemoved");

        // Removing the app's task stops the service, which runs onDestroy's unpair request and
        // cleanup.
        stopSelf();
    }

    public void showConnectedNotification() {
        Intent actionIntent = new Intent("com.solrovia.headfi.ACTION_UNPAIR_FROM_USER");
        actionIntent.setPackage(getPackageName());
        // Request codes 1 and 0 keep the broadcast and activity PendingIntents distinct.
        // FLAG_UPDATE_CURRENT reuses each of them across repeated pairings.
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent unPairIntent = PendingIntent.getBroadcast(this, 1, actionIntent, flags);

        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendIntent = PendingIntent.getActivity(this, 0, intent, flags);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists reuses that channel, so calling
            // this on every pairing does not add a second one.
            NotificationChannel nc = new NotificationChannel("com.solrovia.headfi.connected",
                    getApplicationContext().getString(R.string.notification_name_connected),
                    NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(nc);
            builder = new NotificationCompat.Builder(getApplicationContext(), nc.getId());
        } else {
            builder = new NotificationCompat.Builder(getApplicationContext());
        }

        builder.setSmallIcon(R.drawable.play_fi_headphones_notification_area)
                .setTicker(getString(R.string.notification_ticker))
                .setContentTitle(getString(R.string.notification_title))
                .addAction(R.drawable.ic_notification_close, getString(R.string.disconnect), unPairIntent)
                .setContentIntent(pendIntent)
                .setAutoCancel(false)
                .setOngoing(true);
        Notification notification = builder.build();
        // Reusing id 1348 replaces any earlier connected notification. stopForeground(true) in
        // onUnpaired and in onDestroy removes it.
        startForeground(1348, notification);
    }

    public void reportAnalyticsEvent(String param, int value)
    {
        // Nothing is logged when the application returns no analytics instance. The event name
        // doubles as the key of the int value, so onUnpaired logs event "unpair" with unpair=95
        // plus the device maker and model.
        FirebaseAnalytics firebaseAnalytics = ((PlayFiHeadphonesApplication)getApplication()).getAnalytics();
        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(param, value);
            bundle.putString("manufacturer", Build.MANUFACTURER);
            bundle.putString("model", Build.MODEL);
            firebaseAnalytics.logEvent(param, bundle);
        }
    }
}
