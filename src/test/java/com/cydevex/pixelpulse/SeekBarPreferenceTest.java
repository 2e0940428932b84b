/*
 * Opens SeekBarPreference dialogs from MainActivity's preference screen and checks how a seek
 * bar's progress maps to the stored value, the shown label and the scheduled alarm. open() builds
 * MainActivity, lets Host run pending work, finds the preference by key, clicks it and returns the
 * dialog it shows. Tests therefore change preferences, billing state or the wave service before
 * calling open(), because the dialog is built from whatever is in place at that moment.
 */
package com.cydevex.pixelpulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.SeekBar;

import com.android.vending.billing.PlayBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SeekBarPreferenceTest {
    private PlayBillingService billing;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        billing = Host.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private AlertDialog open(String key) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        PreferenceScreen screen = Host.preferences(activity);
        SeekBarPreference preference = (SeekBarPreference) screen.findPreference(key);
        preference.performClick(screen);
        return (AlertDialog) preference.getDialog();
    }

    @Test
    public void intervalDialogStoresTheProgressAndShowsItPlusFive() {
        Host.startWaveService(false);
        AlertDialog dialog = open("wake_interval2");
        SeekBar bar = Host.find(dialog.getWindow().getDecorView(), SeekBar.class);
        // Nothing stores wake_interval2 beforehand, so 60 is the progress the dialog opens on by
        // default.
        assertEquals(60, bar.getProgress());

        bar.setProgress(20);
        // The label is the progress plus five, so progress 20 reads "25 seconds".
        assertTrue(Host.shows(dialog.getWindow().getDecorView(), "25 seconds"));
        // Read just before saving: the next alarm is expected 25000 ms after this, that is (20 +
        // 5) seconds, so saving reschedules with the interval the label showed.
        long clicked = SystemClock.elapsedRealtime();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();

        assertEquals(20, prefs.getInt("wake_interval2", 0));
        assertFalse(dialog.isShowing());
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        assertEquals(clicked + 25000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void timeoutDialogOpensOnTheStoredValue() {
        billing.markOwned("unlock");
        prefs.edit().putInt("timeout", 10).apply();
        AlertDialog dialog = open("timeout");

        assertEquals(10, Host.find(dialog.getWindow().getDecorView(), SeekBar.class).getProgress());
        // A stored 10 shows as "15 minutes": the same plus-five rule, counted in minutes.
        assertTrue(Host.shows(dialog.getWindow().getDecorView(), "15 minutes"));
    }
}
