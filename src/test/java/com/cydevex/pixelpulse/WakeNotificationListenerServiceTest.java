/*
 * Checks which notifications WakeNotificationListenerService keeps in its notifications list and
 * when it starts WaveService. post() adds a notification to the shadow's active list and returns
 * the StatusBarNotification that the service itself reports for that key. titles() reads
 * EXTRA_TITLE from each entry of the service's list, in list order. Which packages count comes
 * from the "pulse_packages" string set, which each test writes before creating the service, since
 * the list is built from it.
 */
package com.cydevex.pixelpulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WakeNotificationListenerServiceTest {
    private static final String CHAT = "com.example.chat";
    private static final String MAIL = "com.example.mail";
    private Application app;
    private SharedPreferences prefs;
    private ServiceController<WakeNotificationListenerService> controller;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        controller = Robolectric.buildService(WakeNotificationListenerService.class);
    }

    private StatusBarNotification post(String pkg, int id, String title, String group) {
        Notification notification = new Notification.Builder(app, "c").setSmallIcon(R.drawable.icon_chat)
                .setContentTitle(title).setGroup(group).build();
        String key = shadowOf(controller.get()).addActiveNotification(pkg, id, notification);
        for (StatusBarNotification sbn : controller.get().getActiveNotifications()) {
            if (sbn.getKey().equals(key)) {
                return sbn;
            }
        }
        // Reached only if the service's listing lacks the key just added; the key becomes the
        // failure message.
        throw new AssertionError(key);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (StatusBarNotification sbn : controller.get().notifications) {
            titles.add(sbn.getNotification().extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    @Test
    public void handsWaveServiceOneNotificationPerGroupFromFilteredApps() throws Exception {
        // The app's own package is in the set, yet "own" must not be listed; "game" is outside the
        // set.
        prefs.edit().putStringSet("pulse_packages", new HashSet<>(Arrays.asList(CHAT, MAIL, app.getPackageName()))).apply();
        WaveService wave = Host.startWaveService(false);
        post(app.getPackageName(), 1, "own", null);
        post("com.example.game", 2, "game", null);
        // Two posts in the "chats" group: only the first, Ann, is kept, one entry per group.
        post(CHAT, 3, "Ann", "chats");
        post(CHAT, 4, "Bob", "chats");
        post(MAIL, 5, "Invoice", null);
        // Created after the posts, so the list is built from notifications that are already
        // active, in the order asserted below.
        controller.create();

        assertEquals(Arrays.asList("Ann", "Invoice"), titles());
        wave.pulse(false);
        // The pulse carries the list's first entry, Ann.
        assertEquals("Ann", Host.pulse().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON)); // ends the pulse before "Invoice"
        Host.idle();
    }

    @Test
    public void postsAndRemovalsOfFilteredAppsRefreshTheList() {
        prefs.edit().putBoolean("enabled", true).putStringSet("pulse_packages", new HashSet<>(Arrays.asList(CHAT))).apply();
        controller.create();
        // Drops whatever create() started, so the checks below see only starts caused by the
        // posts.
        shadowOf(app).clearStartedServices();

        controller.get().onNotificationPosted(post("com.example.game", 1, "game", null));
        assertEquals(Arrays.asList(), titles());
        // A post from a package outside the set neither joins the list nor starts WaveService.
        assertNull(shadowOf(app).getNextStartedService());

        StatusBarNotification ann = post(CHAT, 2, "Ann", null);
        controller.get().onNotificationPosted(ann);
        assertEquals(Arrays.asList("Ann"), titles());
        assertEquals(WaveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The set is emptied before the removal. Afterwards "game", refused earlier, is listed, so
        // the list is rebuilt from everything still active, and an empty set keeps every package.
        prefs.edit().putStringSet("pulse_packages", new HashSet<>()).apply();
        // Cancelled first so that Ann is no longer active when the removal rebuilds the list.
        controller.get().cancelNotification(ann.getKey());
        controller.get().onNotificationRemoved(ann);
        assertEquals(Arrays.asList("game"), titles());

        post(MAIL, 3, "Invoice", null);
        controller.get().onListenerConnected(); // active notifications are readable from here on
        // Invoice arrives without its own onNotificationPosted call, because connecting rereads
        // the active notifications.
        assertEquals(Arrays.asList("game", "Invoice"), titles());
    }
}
