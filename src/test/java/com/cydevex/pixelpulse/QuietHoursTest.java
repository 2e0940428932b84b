/*
 * Checks quiet hours in two ways: the two time preferences must store what was picked, and
 * WaveService must hold a pulse back inside the quiet window and post it outside. Time is
 * controlled by moving the default time zone, not the clock: nowAt picks a zone in which the real
 * current time falls at half past the given hour. tearDown restores the original zone, because
 * TimeZone.setDefault lasts for the whole JVM.
 */
package com.cydevex.pixelpulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class QuietHoursTest {
    /**
     * Captured when the test instance is built, before any test changes the zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private SharedPreferences prefs;
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        Host.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Moves the default time zone so that it is now half past hour, and stores quiet hours 22:00 to 07:00. */
    private void nowAt(int hour) {
        long now = System.currentTimeMillis();
        // now % 86400000 is the UTC time of day, and the offset is what must be added to it to
        // reach hour:30; for example, at 10:00 UTC with hour 23, 23.5 h − 10 h gives 13.5 h.
        long offset = Math.floorMod(hour * 3600000L + 1800000L - now % 86400000L, 86400000L);
        // Offsets over 12 h are moved back a day, so 13.5 h becomes −10.5 h; both give 23:30
        // local, but the raw offset stays within ±12 h.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 43200000L ? offset - 86400000L : offset), "test"));
        // Quiet hours are stored after the zone change, so today(22) and today(7) are computed in
        // the new zone.
        prefs.edit().putLong("start_quiet", today(22).getTimeInMillis()).putLong("end_quiet", today(7).getTimeInMillis()).apply();
    }

    private static Calendar today(int hour) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    private void pick(PreferenceScreen screen, String key, int hour, int minute) {
        TimePreference preference = (TimePreference) screen.findPreference(key);
        // performClick opens the preference's dialog; the picker inside is then set and OK
        // pressed, which runs TimePreference.onDialogClosed with a positive result.
        preference.performClick(screen);
        AlertDialog dialog = (AlertDialog) preference.getDialog();
        TimePicker picker = Host.find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle lets the dialog's queued work finish before the next pick.
        Host.idle();
    }

    @Test
    public void pickedQuietHoursAreStored() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceScreen screen = Host.preferences(activity);
        pick(screen, "start_quiet", 22, 0);
        pick(screen, "end_quiet", 7, 0);
        ((SwitchPreference) screen.findPreference("use_quiet_hours")).setChecked(true);

        assertTrue(prefs.getBoolean("use_quiet_hours", false));
        // Stored values are read back as times of day in the current zone; their date is not
        // checked.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(prefs.getLong("start_quiet", 0));
        assertEquals(22, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, start.get(Calendar.MINUTE));
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(prefs.getLong("end_quiet", 0));
        assertEquals(7, end.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void pulseInQuietHoursWaitsForTheirEnd() {
        nowAt(23);
        prefs.edit().putBoolean("use_quiet_hours", true).putBoolean("always_pulse", true).apply();
        WaveService service = Host.startWaveService(false);

        // At 23:30, inside 22:00 to 07:00, nothing is posted under the pulse id, and an RTC_WAKEUP
        // alarm is set for 07:00 the next day.
        service.pulse(false);
        assertNull(shadowOf(manager).getNotification(2828));
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        Calendar end = today(7);
        end.add(Calendar.DAY_OF_YEAR, 1);
        assertTrue(alarms.getScheduledAlarms().stream().anyMatch(alarm ->
                alarm.type == AlarmManager.RTC_WAKEUP && alarm.triggerAtTime == end.getTimeInMillis()));

        // pulse(true) posts even inside the quiet window.
        service.pulse(true);
        assertNotNull(shadowOf(manager).getNotification(2828));
    }

    @Test
    public void quietHoursSpanMidnight() {
        prefs.edit().putBoolean("use_quiet_hours", true).putBoolean("always_pulse", true).apply();
        // At 06:30 the window began the day before, so the alarm is for 07:00 today, not tomorrow.
        nowAt(6);
        WaveService service = Host.startWaveService(false);
        service.pulse(false);
        assertNull(shadowOf(manager).getNotification(2828));
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        assertTrue(alarms.getScheduledAlarms().stream().anyMatch(alarm ->
                alarm.type == AlarmManager.RTC_WAKEUP && alarm.triggerAtTime == today(7).getTimeInMillis()));

        // At 12:30 the 22:00 to 07:00 window no longer applies, so the pulse is posted.
        nowAt(12);
        service.pulse(false);
        assertNotNull(shadowOf(manager).getNotification(2828));

        // nowAt also rewrites 22:00 to 07:00, so the 13:00 to 17:00 window is stored after it. The
        // earlier notification is cancelled, so the last assertion sees only the new post.
        nowAt(9); // outside 13:00 to 17:00
        prefs.edit().putLong("start_quiet", today(13).getTimeInMillis()).putLong("end_quiet", today(17).getTimeInMillis()).apply();
        manager.cancel(2828);
        service.pulse(false);
        assertNotNull(shadowOf(manager).getNotification(2828));
    }
}
