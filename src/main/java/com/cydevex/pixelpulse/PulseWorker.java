/*
 * WorkManager task that asks the running WaveService to pulse once. When getInstance gives null or
 * pulse throws, it starts WaveService as a foreground service plus the notification listener and
 * reports failure, so WorkManager treats the run as unsuccessful.
 */
package com.cydevex.pixelpulse;

import android.content.Context;
import android.content.Intent;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class PulseWorker extends Worker {

    public PulseWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final ListenableWorker.Result doWork() {
        // Get our service if running
        try {
            // A null instance throws NullPointerException here, which the catch below treats the
            // same as a failed pulse.
            WaveService.getInstance().pulse(false);
        } catch (Exception e) {
            // Start our service too
            getApplicationContext().startForegroundService(new Intent(getApplicationContext(), WaveService.class));
            getApplicationContext().startService(new Intent(getApplicationContext(), WakeNotificationListenerService.class));
            // Failure is reported even though the services were just started, because no pulse was
            // delivered on this run.
            return ListenableWorker.Result.failure();
        }
        return ListenableWorker.Result.success();
    }
}
