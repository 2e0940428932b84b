/*
 * Tracks the device's active notifications and hands them to WaveService. Each trigger rebuilds
 * notifications through refreshActiveNotifications: creation, connection, a post or removal from
 * an admitted package, or a start command. It then passes a copy to WaveService's running
 * instance. If there is none and the "enabled" preference (default false here) is set, it starts
 * WaveService instead. packageFilter holds chosen package names from preferences, kept current by
 * the change listener, and an empty filter admits every package. The static instance is set at the
 * end of onCreate and cleared in onDestroy.
 */
package com.cydevex.pixelpulse;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WakeNotificationListenerService extends NotificationListenerService implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Wrapped as synchronized because callbacks clear and refill it while copies are taken from
     * it.
     */
    List<StatusBarNotification> notifications = Collections.synchronizedList(new ArrayList<>());
    /**
     * Null before onCreate finishes and after onDestroy.
     */
    private static WakeNotificationListenerService instance;


    /**
     * An empty set means no filtering.
     */
    private Set<String> packageFilter = new HashSet<>();

    public static WakeNotificationListenerService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Loaded before the first refresh so the filter applies from the start.
        packageFilter = PreferenceManager.getDefaultSharedPreferences(this).getStringSet("pulse_packages", new HashSet<>());
        // Registered here and unregistered in onDestroy, keeping packageFilter in step with the
        // pulse_packages key.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        this.refreshActiveNotifications();
        if (WaveService.getInstance() != null) {
            // A new ArrayList is passed, so later clears of notifications do not change the list
            // WaveService received.
            WaveService.getInstance().updateNotifications(new ArrayList<StatusBarNotification>(notifications));
        } else if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("enabled", false)){
            try {
                // On Android 8 and later a background startService can throw
                // IllegalStateException; the foreground start is then tried, but only on those
                // versions.
                startService(new Intent(getApplicationContext(), WaveService.class));
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(getApplicationContext(), WaveService.class));
                }
            }
        }
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        instance = null;
    }

    @Override
    public void onListenerConnected() {
        // Active notifications can be read only once the listener is connected, so the list
        // built in onCreate is built and handed on again here.
        this.refreshActiveNotifications();
        if (WaveService.getInstance() != null) {
            WaveService.getInstance().updateNotifications(new ArrayList<StatusBarNotification>(notifications));
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The app's own notifications never trigger a refresh.
        if(sbn.getPackageName().equals("com.cydevex.pixelpulse")){
            return;
        }
        // Example: with filter {a}, a post from package b returns here; with an empty filter it
        // passes.
        if(!packageFilter.contains(sbn.getPackageName()) && !packageFilter.isEmpty()){
            return;
        }
        this.refreshActiveNotifications();
        if (WaveService.getInstance() != null) {
            WaveService.getInstance().updateNotifications(new ArrayList<StatusBarNotification>(notifications));
        } else if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("enabled", false)) {
            try {
                startService(new Intent(getApplicationContext(), WaveService.class));
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(getApplicationContext(), WaveService.class));
                }
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Same checks as for posts, so a removal from a filtered-out package changes nothing.
        if(sbn.getPackageName().equals("com.cydevex.pixelpulse")){
            return;
        }
        if(!packageFilter.contains(sbn.getPackageName()) && !packageFilter.isEmpty()){
            return;
        }
        this.refreshActiveNotifications();
        if (WaveService.getInstance() != null) {
            WaveService.getInstance().updateNotifications(new ArrayList<StatusBarNotification>(notifications));
        } else if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("enabled", false)){
            try {
                startService(new Intent(getApplicationContext(), WaveService.class));
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(getApplicationContext(), WaveService.class));
                }
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if(key.equals("pulse_packages")){
            // Replaces the filter; the current list is not rebuilt until the next trigger.
            packageFilter = prefs.getStringSet("pulse_packages", new HashSet<>());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The base binder is what lets the system connect the listener.
        return super.onBind(intent);
    }

    /**
     * Runs on each startService call, such as those from RestartIntentService, and rebuilds and
     * forwards the list each time.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.refreshActiveNotifications();
        if (WaveService.getInstance() != null) {
            WaveService.getInstance().updateNotifications(new ArrayList<StatusBarNotification>(notifications));
        } else if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("enabled", false)){
            try {
                startService(new Intent(getApplicationContext(), WaveService.class));
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(getApplicationContext(), WaveService.class));
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Rebuilds notifications from getActiveNotifications, keeping entries that are not from this
     * app, have a Notification, pass the package filter and belong to a group not already seen.
     */
    private void refreshActiveNotifications() {

        try {

            // Cleared first, so a null result leaves the list empty.
            notifications.clear();
            StatusBarNotification[] activeNotifications = getActiveNotifications();
            if (activeNotifications == null)
                return;
            // Group keys already taken; two active notifications sharing one key keep only the
            // first one returned.
            List<String> notifGroups = new ArrayList<>();
            for (StatusBarNotification sbn : activeNotifications) {
                String notifPkg = sbn.getPackageName();

                if (notifPkg.equals("com.cydevex.pixelpulse")) {
                    continue;
                }
                if (sbn.getNotification() == null)
                    continue;

                if (!packageFilter.contains(sbn.getPackageName()) && !packageFilter.isEmpty()) {
                    continue;
                }

                // only one notification per group is kept
                if (notifGroups.contains(sbn.getGroupKey()))
                    continue;

                notifGroups.add(sbn.getGroupKey());
                if (!notifications.contains(sbn)) {

                    notifications.add(sbn);

                }
            }
        }catch(Exception e){
            // Any exception is logged and leaves whatever entries were added before it.
            e.printStackTrace();
           return;
        }
    }
}
