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
    public final ListenableWorker.Result d() {
        // Get our service if running
        try {
            WaveService.getInstance().pulse(false);
        } catch (Exception e) {
            // Start our service too
            a.startForegroundService(new Intent(a, WaveService.class));
            a.startService(new Intent(a, WakeNotificationListenerService.class));
            return ListenableWorker.Result.FAILURE;
        }
        return ListenableWorker.Result.SUCCESS;
    }
}
