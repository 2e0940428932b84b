/*
 * Job entry point that pulses the running WaveService, or starts WaveService and the notification
 * listener and requests a rebind when no instance exists. Both branches report the job finished at
 * once.
 */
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
        // When no instance exists, both services are started with plain startService and no pulse
        // is sent for this run.
        if(service == null) {
            startService(new Intent(getApplicationContext(), WaveService.class));
            startService(new Intent(getApplicationContext(), WakeNotificationListenerService.class));
            WakeNotificationListenerService.requestRebind(new ComponentName(getApplication(), WakeNotificationListenerService.class));
        } else {
            Log.d(getPackageName(), "Job Pulse!");
            service.pulse(false);
            // The pulse runs on the service's own thread, so the job has no work left.
            return false;
        }

        // False tells the scheduler the job is already finished, so nothing stays running after a
        // restart.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False asks the scheduler not to reschedule a job that was stopped.
        return false;
    }
}
