/*
 * Drives an alarm-based restart loop: when the "enabled" preference is true or absent, it starts
 * WaveService and WakeNotificationListenerService, asks for the listener to be rebound and
 * schedules itself to run again an hour later. When the preference is false it does nothing, so no
 * new alarm is set and the chain ends after any alarm already pending.
 */
package com.cydevex.pixelpulse;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

public class RestartIntentService extends IntentService {
    public RestartIntentService() {
        super("PulseIntentService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if(prefs.getBoolean("enabled", true)) {
            try {
                getApplicationContext().startForegroundService(new Intent(getApplicationContext(), WaveService.class));
            } catch (Exception | NoSuchMethodError e) {
                // Any exception from the foreground start, or its absence before Android 8, falls
                // back to a plain startService.
                getApplicationContext().startService(new Intent(getApplicationContext(), WaveService.class));
            }
            getApplicationContext().startService(new Intent(getApplicationContext(), WakeNotificationListenerService.class));
            // Asks the system to bind the notification listener component again.
            WakeNotificationListenerService.requestRebind(new ComponentName(getApplicationContext(), WakeNotificationListenerService.class));
            Intent restartIntent = new Intent(getApplicationContext(), RestartIntentService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT gives an equal PendingIntent on each run, so
            // setting the alarm replaces any earlier one instead of adding another.
            PendingIntent restartSender = PendingIntent.getService(getApplicationContext(), 0, restartIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // 1000 ms * 60 * 60 = 3,600,000 ms, one hour.
            long delay = 1000 * 60 * 60;
            // The elapsed-realtime clock keeps counting while the device sleeps, and the WAKEUP
            // type wakes the device when the alarm fires.
            alarm.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, restartSender);
        }
    }
}
