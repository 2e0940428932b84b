package com.cydevex.pixelpulse;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

// Starts the services after boot when enabled
public class BootupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs only for the boot broadcast; a missing "enabled" preference counts as enabled.
        if ((intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) && (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enabled", true))) {
            try {
                // If the foreground start throws, or is missing before Android 8, a plain
                // startService is tried instead.
                context.startForegroundService(new Intent(context, WaveService.class));
            } catch (Exception | NoSuchMethodError e) {
                context.startService(new Intent(context, WaveService.class));
            }
            context.startService(new Intent(context, WakeNotificationListenerService.class));
            ComponentName thisComponent = new ComponentName(context, WakeNotificationListenerService.class);
            WakeNotificationListenerService.requestRebind(thisComponent);
        }
    }
}
