/*
 * Checks the main settings screen: which preferences stay locked while nothing is bought, where
 * each button and menu item leads, how the enabled switch starts and stops the two services, how
 * display modes switch each other off, and how an old wake-interval string is migrated. Each test
 * resets the host with Host.start and opens a fresh activity through launch(), which also runs the
 * looper work posted at startup.
 */
package com.cydevex.pixelpulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationListenerService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        return activity;
    }

    /**
     * getNextStartedActivity hands out started intents one at a time in start order, so each call
     * consumes one. Explicit intents are named by class and implicit ones by action; if nothing
     * was started, this throws.
     */
    private String nextStarted(MainActivity activity) {
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    @Test
    public void paidFeaturesStayDisabledWhileUnpaid() {
        MainActivity activity = launch();

        // The default of true makes this pass only if purchased was actually written as false.
        assertFalse(prefs.getBoolean("purchased", true));
        PreferenceScreen screen = Host.preferences(activity);
        // These keys stay disabled without a purchase, while those in the next list stay enabled
        // either way.
        for (String key : new String[] {"timeout", "ninja_mode", "enable_swipe", "use_app", "app_name_mode", "title_mode", "all_mode"}) {
            assertFalse(key, screen.findPreference(key).isEnabled());
        }
        for (String key : new String[] {"enabled", "wake_interval2", "use_quiet_hours", "start_quiet", "filter_button", "sign_in"}) {
            assertTrue(key, screen.findPreference(key).isEnabled());
        }
        assertTrue(activity.findViewById(R.id.unlockBtn).isShown());
        assertTrue(activity.findViewById(R.id.accessButton).isShown());
        // Started services are taken in order: WaveService first, then the listener service.
        assertEquals(WaveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(WakeNotificationListenerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void buttonsAndMenuOpenTheirScreens() {
        MainActivity activity = launch();

        activity.findViewById(R.id.disableOptimizationsButton).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextStarted(activity));
        activity.findViewById(R.id.accessButton).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", nextStarted(activity));
        activity.findViewById(R.id.unlockBtn).performClick();
        assertEquals(PurchaseWindow.class.getName(), nextStarted(activity));
        // The filter preference's click listener is called directly, with the preference as its
        // argument.
        Host.preferences(activity).findPreference("filter_button").getOnPreferenceClickListener()
                .onPreferenceClick(Host.preferences(activity).findPreference("filter_button"));
        assertEquals(FilterActivity.class.getName(), nextStarted(activity));

        // PopupMenu supplies an empty Menu for onCreateOptionsMenu to fill, so items can then be
        // looked up by id.
        Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.help));
        assertEquals(HelpActivity.class.getName(), nextStarted(activity));
        activity.onOptionsItemSelected(menu.findItem(R.id.donate));
        assertEquals(PurchaseWindow.class.getName(), nextStarted(activity));
    }

    @Test
    public void accessButtonHiddenOnceNotificationAccessIsGranted() {
        // The setting holds a package/class entry for each listener that has access; it is written
        // before launch because Host.start left it empty.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + WakeNotificationListenerService.class.getName());
        MainActivity activity = launch();

        // The button must be GONE, not merely invisible.
        assertEquals(View.GONE, activity.findViewById(R.id.accessButton).getVisibility());
    }

    @Test
    public void enabledSwitchStopsAndRestartsTheServices() {
        MainActivity activity = launch();
        // Starts made during launch are cleared, so the assertions below see only those caused by
        // the switch.
        shadowOf(app).clearStartedServices();
        SwitchPreference enabled = (SwitchPreference) Host.preferences(activity).findPreference("enabled");

        enabled.setChecked(false);
        assertEquals(WaveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(WakeNotificationListenerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The rebind count lives in Robolectric statics, so only the increase caused by turning
        // the switch back on is checked.
        int rebinds = ShadowNotificationListenerService.getRebindRequestCount();
        enabled.setChecked(true);
        assertEquals(WaveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(WakeNotificationListenerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount());
    }

    @Test
    public void displayModesExcludeEachOther() {
        MainActivity activity = launch();
        PreferenceScreen screen = Host.preferences(activity);

        ((SwitchPreference) screen.findPreference("title_mode")).setChecked(true);
        ((SwitchPreference) screen.findPreference("ninja_mode")).setChecked(true);
        // Turning on ninja_mode after title_mode turns title_mode off, both in storage and in the
        // switch shown; the opposite default makes a missing key fail.
        assertFalse(prefs.getBoolean("title_mode", true));
        assertFalse(((SwitchPreference) screen.findPreference("title_mode")).isChecked());

        ((SwitchPreference) screen.findPreference("all_mode")).setChecked(true);
        // Each newly checked mode clears the one before it: all_mode clears ninja_mode, then
        // app_name_mode clears all_mode and stays on itself.
        assertFalse(prefs.getBoolean("ninja_mode", true));
        ((SwitchPreference) screen.findPreference("app_name_mode")).setChecked(true);
        assertFalse(prefs.getBoolean("all_mode", true));
        assertTrue(prefs.getBoolean("app_name_mode", false));
    }

    @Test
    public void oldWakeIntervalIsMigratedAndCapped() {
        // A legacy string is stored before launch; startup converts it to an int under
        // wake_interval2 and removes the old key, and 30000 comes out as 22.
        prefs.edit().putString("wake_interval", "30000").apply();
        launch();
        assertEquals(22, prefs.getInt("wake_interval2", 0));
        assertFalse(prefs.contains("wake_interval"));

        // Storing the old key again makes the next launch migrate again and overwrite
        // wake_interval2; the larger 600000 is expected to come out as 112.
        prefs.edit().putString("wake_interval", "600000").apply();
        launch();
        assertEquals(112, prefs.getInt("wake_interval2", 0));
    }
}
