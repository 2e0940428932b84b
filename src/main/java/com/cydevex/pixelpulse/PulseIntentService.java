/*
 * Turns each delivered intent into one pulse from the running WaveService, handled on the
 * IntentService worker thread. When no WaveService instance exists, it starts that service (as a
 * foreground service on Android O and above) together with the notification listener and asks for
 * a listener rebind, but skips the pulse for that intent.
 */
package com.cydevex.pixelpulse;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class PulseIntentService extends IntentService {
    public PulseIntentService() {
        // The string names the worker thread.
        super("PulseIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(getPackageName(), "Pulse Intent Handled");
        // A null instance means WaveService is not running, so starting it takes the place of this
        // pulse.
        WaveService service = WaveService.getInstance();
        if(service != null) {
            service.pulse(false);
        } else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(getApplicationContext(), WaveService.class));
            } else {
                startService(new Intent(getApplicationContext(), WaveService.class));
            }
            // Failures while starting the listener or requesting a rebind are ignored, so the
            // intent still counts as handled.
            try {
                startService(new Intent(getApplicationContext(), WakeNotificationListenerService.class));
                WakeNotificationListenerService.requestRebind(new ComponentName(getApplication(), WakeNotificationListenerService.class));
            } catch (Exception e) {
            }
        }
    }
}
