package com.cydevex.pixelpulse;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

public class PulseJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        // Just pulse
        WaveService service = WaveService.getInstance();
        if(service == null) {
            startService(new Intent(getApplicationContext(), WaveService.class));
            startService(new Intent(getApplicationContext(), WakeNotificationListenerService.class));
            WakeNotificationListenerService.requestRebind(new ComponentName(getApplication(), WaveService.class));
        } else {
            Log.d(getPackageName(), "Job Pulse!");
            service.pulse(false);
            return true;
        }

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
