/*
 * Checks the pulse notification WaveService posts for one chat notification: the text, icon and
 * colour under each setting, and when a pulse is held back or cancelled. setUp installs a package
 * labelled "Chat App" for app_name_mode to show. notifyChat() creates a listener service holding
 * one active chat notification, which it hands to WaveService. pulseWith() stores the purchase
 * flag, turns on exactly the named settings, starts WaveService, notifies, pulses once and returns
 * Host.pulse(). The pulse is posted under id 2828 and the access alert under id 4.
 */
package com.cydevex.pixelpulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WaveServiceTest {
    private static final String CHAT = "com.example.chat";
    private Application app;
    private SharedPreferences prefs;
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        manager = app.getSystemService(NotificationManager.class);
        PackageInfo chatApp = new PackageInfo();
        chatApp.packageName = CHAT;
        chatApp.applicationInfo = new android.content.pm.ApplicationInfo();
        chatApp.applicationInfo.packageName = CHAT;
        // With no label resource, the package manager takes the label from nonLocalizedLabel,
        // giving "Chat App".
        chatApp.applicationInfo.nonLocalizedLabel = "Chat App";
        shadowOf(app.getPackageManager()).installPackage(chatApp);
    }

    /** A chat notification, handed to WaveService by the listener as Android starts it. */
    private void notifyChat() {
        Notification chat = new Notification.Builder(app, "chat").setSmallIcon(R.drawable.icon_chat)
                .setColor(Color.RED).setContentTitle("Ann").setContentText("Lunch?").setSubText("Chat").build();
        ServiceController<WakeNotificationListenerService> listener = Robolectric.buildService(WakeNotificationListenerService.class);
        shadowOf(listener.get()).addActiveNotification(CHAT, 1, chat);
        listener.create();
    }

    /** The notification a new WaveService pulses for the chat notification, with these settings on. */
    private Notification pulseWith(boolean purchased, String... settings) throws InterruptedException {
        SharedPreferences.Editor editor = prefs.edit().putBoolean("purchased", purchased);
        // Every listed key is written, true or false, so a setting turned on by an earlier call in
        // the same test does not carry over.
        for (String key : new String[] {"ninja_mode", "app_name_mode", "title_mode", CHAT + "_hide", CHAT + "_ninja", CHAT + "_color_override"}) {
            editor.putBoolean(key, java.util.Arrays.asList(settings).contains(key));
        }
        editor.apply();
        WaveService service = Host.startWaveService(false);
        notifyChat();
        service.pulse(false);
        return Host.pulse();
    }

    private static String text(Notification notification, String extra) {
        // An absent extra gives null rather than throwing, so the asserts can tell a missing text
        // from an empty one.
        CharSequence text = notification.extras.getCharSequence(extra);
        return text == null ? null : text.toString();
    }

    @Test
    public void unpaidPulseShowsTheWholeNotification() throws Exception {
        // Unpaid, ninja_mode and title_mode change nothing. Title, text and subtext all come
        // through, with the app's touchscreen icon and its primary colour.
        Notification pulse = pulseWith(false, "ninja_mode", "title_mode");

        assertEquals("Ann", text(pulse, Notification.EXTRA_TITLE));
        assertEquals("Lunch?", text(pulse, Notification.EXTRA_TEXT));
        assertEquals("Chat", text(pulse, Notification.EXTRA_SUB_TEXT));
        assertEquals(R.drawable.ic_icons8_touchscreen, pulse.getSmallIcon().getResId());
        assertEquals(app.getColor(R.color.colorPrimary), pulse.color);
        // The per-app _hide setting still applies when unpaid and replaces the title with
        // "Contents Hidden".
        assertEquals("Contents Hidden", text(pulseWith(false, CHAT + "_hide"), Notification.EXTRA_TITLE));
    }

    @Test
    public void displayModesApplyInTheirOrder() throws Exception {
        // The order these cases prove: ninja mode, global or per app, blanks the title above all
        // else. Otherwise _hide gives "Contents Hidden" even with app_name_mode on. Otherwise
        // app_name_mode shows "Chat App" over title_mode. title_mode alone keeps the title and
        // blanks the text.
        assertEquals("", text(pulseWith(true, "ninja_mode", CHAT + "_hide", "app_name_mode"), Notification.EXTRA_TITLE));
        assertEquals("", text(pulseWith(true, CHAT + "_ninja", "title_mode"), Notification.EXTRA_TITLE));
        assertEquals("Contents Hidden", text(pulseWith(true, CHAT + "_hide", "app_name_mode"), Notification.EXTRA_TITLE));
        assertEquals("Chat App", text(pulseWith(true, "app_name_mode", "title_mode"), Notification.EXTRA_TITLE));
        Notification titleOnly = pulseWith(true, "title_mode");
        assertEquals("Ann", text(titleOnly, Notification.EXTRA_TITLE));
        assertEquals("", text(titleOnly, Notification.EXTRA_TEXT));
    }

    @Test
    public void paidPulseUsesTheAppIconAndColourOverride() throws Exception {
        // Paid with no settings, the pulse copies the chat notification's own small icon and its
        // red colour.
        Notification pulse = pulseWith(true);
        assertEquals(R.drawable.icon_chat, pulse.getSmallIcon().getResId());
        assertEquals(Color.RED, pulse.color);

        prefs.edit().putInt(CHAT + "_color", Color.BLUE).apply();
        // The per-app override takes the int stored under CHAT + "_color", here blue, instead of
        // the notification's red.
        assertEquals(Color.BLUE, pulseWith(true, CHAT + "_color_override").color);
    }

    @Test
    public void noPulseWhileTheScreenIsOnOrAfterUnlock() throws Exception {
        WaveService service = Host.startWaveService(true);
        notifyChat();
        service.pulse(false);
        assertNull(Host.pulse(2));

        // A screen-off followed by an unlock still blocks pulses; only a screen-off after that
        // lets the next pulse through.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Host.idle();
        service.pulse(false);
        assertNull(Host.pulse(2));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.idle();
        service.pulse(false);
        assertNotNull(Host.pulse());
    }

    @Test
    public void screenOnCancelsThePulse() throws Exception {
        WaveService service = Host.startWaveService(false);
        notifyChat();
        service.pulse(false);
        assertNotNull(Host.pulse());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idle();
        // Screen-on removes the 2828 pulse and leaves no alarm aimed at PulseIntentService, so no
        // further pulse is pending.
        assertNull(shadowOf(manager).getNotification(2828));
        assertEquals(0, shadowOf(app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().stream()
                .filter(alarm -> alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getComponent()
                        .getClassName().equals(PulseIntentService.class.getName())).count());
    }

    @Test
    public void timeoutStopsPulsingUnlessAlwaysPulse() throws Exception {
        // With timeout 1, moving the clock 61 seconds on is enough for the chat notification to
        // stop pulsing.
        prefs.edit().putInt("timeout", 1).apply();
        WaveService service = Host.startWaveService(false);
        notifyChat();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        service.pulse(false);
        assertNull(Host.pulse(2));
        notifyChat(); // a new notification schedules the next pulse
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .anyMatch(alarm -> alarm.triggerAtTime == SystemClock.elapsedRealtime() + 68000));

        // always_pulse overrides the timeout for the same old notification.
        prefs.edit().putBoolean("always_pulse", true).apply();
        service.pulse(false);
        assertNotNull(Host.pulse());
    }

    @Test
    public void alwaysPulseReportsThatNothingIsPending() throws Exception {
        WaveService service = Host.startWaveService(false);
        service.pulse(false);
        // Nothing is pending here and always_pulse is off, so nothing is posted.
        assertNull(shadowOf(manager).getNotification(2828));

        prefs.edit().putBoolean("always_pulse", true).apply();
        service.pulse(false);
        // With always_pulse on, an empty list still pulses and says "Nothing To Report".
        assertEquals("Nothing To Report", text(shadowOf(manager).getNotification(2828), Notification.EXTRA_TEXT));

        prefs.edit().putBoolean("ninja_mode", true).apply();
        service.pulse(false);
        // ninja_mode blanks this text even though no purchase is stored, while pulse(true) shows
        // the text again.
        assertEquals("", text(shadowOf(manager).getNotification(2828), Notification.EXTRA_TEXT));
        service.pulse(true);
        assertEquals("Nothing To Report", text(shadowOf(manager).getNotification(2828), Notification.EXTRA_TEXT));
    }

    @Test
    public void missingNotificationAccessRaisesAnAlert() {
        Host.startWaveService(false);
        // The app is not yet in enabled_notification_listeners, so starting the service posts
        // alert 4, whose intent opens the listener settings.
        Notification alert = shadowOf(manager).getNotification(4);
        assertEquals("Notification Access Needed", text(alert, Notification.EXTRA_TITLE));
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(alert.contentIntent).getSavedIntent().getAction());

        // Cleared first, so that the null check below judges only what the second start posts.
        manager.cancel(4);
        // The secure setting lists listener components as package/class; once this app's listener
        // is named, starting the service again posts no alert.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + WakeNotificationListenerService.class.getName());
        Host.startWaveService(false);
        assertNull(shadowOf(manager).getNotification(4));
    }
}
