/*
 * Checks the entry points that start or pulse from outside the activity: the alarm-driven intent
 * service, the job service, the WorkManager worker after screen off, the hourly restart service
 * and the boot broadcast. Each one either starts WaveService and then the listener service or,
 * when WaveService is already running, makes it post the pulse notification. setUp turns
 * always_pulse on for every test.
 */
package com.cydevex.pixelpulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SchedulersTest {
    private Application app;
    private SharedPreferences prefs;
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("always_pulse", true).apply();
        manager = app.getSystemService(NotificationManager.class);
    }

    /**
     * Consumes two entries from the started-service queue, so each call checks exactly one pair of
     * starts.
     */
    private void assertStartsServices() {
        assertEquals(WaveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(WakeNotificationListenerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void alarmAndJobPulseTheServiceOrStartIt() {
        PulseJobService job = Robolectric.buildService(PulseJobService.class).create().get();
        // With no WaveService running, both the intent service and the job start the two services.
        Robolectric.buildIntentService(PulseIntentService.class).create().handleIntent();
        assertStartsServices();
        // onStartJob accepts null parameters here, and false means no work is left running for the
        // job.
        assertFalse(job.onStartJob(null));
        assertStartsServices();

        // Once WaveService runs with the screen off, the same two entry points post the pulse id
        // directly.
        Host.startWaveService(false);
        Robolectric.buildIntentService(PulseIntentService.class).create().handleIntent();
        assertNotNull(shadowOf(manager).getNotification(2828));
        manager.cancel(2828);
        assertFalse(job.onStartJob(null)); // the pulse is the service's own work: the job is done
        assertNotNull(shadowOf(manager).getNotification(2828));
    }

    @Test
    @Config(instrumentedPackages = "androidx.work") // WorkManager then reads Robolectric's clock
    public void workManagerRunsThePulseWorker() throws Exception {
        Host.startWaveService(false);
        // Starting the service alone posts nothing.
        assertNull(shadowOf(manager).getNotification(2828));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)); // the screen-off pulse schedule
        Host.idle();
        // get() blocks until the query completes, so the work enqueued by the screen-off handler
        // is in place before the clock moves.
        WorkManager.getInstance().getWorkInfosByTag("pulse").get(); // enqueued
        // Moves Robolectric's clock forward 70 seconds so delayed work becomes due; the Config
        // line makes WorkManager read that clock, and Host.pulse then waits for the worker's
        // thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertNotNull(Host.pulse());
    }

    @Test
    public void restartServiceRearmsItselfHourlyWhileEnabled() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Robolectric.buildIntentService(RestartIntentService.class).create().handleIntent();
        assertStartsServices();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm must be exactly one hour ahead on the elapsed-realtime clock; equality holds
        // because Robolectric's clock does not move on its own.
        assertEquals(SystemClock.elapsedRealtime() + 3600000, alarm.triggerAtTime);
        assertEquals(RestartIntentService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // With enabled off, the restart service neither starts the services nor schedules another
        // alarm.
        prefs.edit().putBoolean("enabled", false).apply();
        Robolectric.buildIntentService(RestartIntentService.class).create().handleIntent();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void bootStartsTheServicesWhenEnabled() {
        // The boot broadcast reaches the app's receiver, and idle runs the delivery.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        assertStartsServices();
    }
}
