/*
 * Holds the setup every test repeats, plus small view and pulse helpers. start() must run first in
 * each test. In order, it nulls the statics named there by reflection, resets notification access,
 * runs the startup provider and routes the billing bind, so WorkManager and the app's singletons
 * are rebuilt for the new test. idle() and pulse() drive the main looper, and views() underlies
 * find() and shows().
 */
package com.cydevex.pixelpulse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.android.vending.billing.PlayBillingService;
import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The host's part, as Android does it at app start; shared by AppStart and the tests. */
final class Host {
    /**
     * Every bindService call whose intent matches this action and package is answered with the
     * service passed in start.
     */
    static final Intent BILLING_BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND")
            .setPackage("com.android.vending");

    private Host() {
    }

    /**
     * A fresh process: no statics kept from an earlier test (Robolectric keeps them), WorkManager
     * started by the manifest's InitializationProvider, and the Play billing bind answered with
     * the billing stand-in, which is returned.
     */
    static PlayBillingService start() throws ReflectiveOperationException {
        // These statics must be nulled before the provider below runs, or AppInitializer and
        // WorkManager would keep the instances built for an earlier test's application.
        clear(WorkManagerImpl.class, "sDefaultInstance", null);
        clear(WorkManagerImpl.class, "sDelegatedInstance", null);
        clear(AppInitializer.class, "sInstance", null);
        // currentUser is an instance field, so the FirebaseAuth instance is passed; the other
        // fields are static and take null.
        clear(FirebaseAuth.class, "currentUser", FirebaseAuth.getInstance());
        clear(MainActivity.class, "instance", null);
        clear(WaveService.class, "instance", null);
        clear(WakeNotificationListenerService.class, "instance", null);
        // Pulses recorded by an earlier test are dropped, so pulse() sees only this test's pulses.
        PulseRecorder.PULSES.clear();

        Application app = RuntimeEnvironment.getApplication();
        // No listener has notification access yet (androidx caches the last value it read)
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        // Creating the provider runs its onCreate, which starts the initializers the manifest
        // lists, WorkManager among them.
        Robolectric.setupContentProvider(InitializationProvider.class);
        PlayBillingService billing = new PlayBillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BILLING_BIND,
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        return billing;
    }

    private static void clear(Class<?> owner, String name, Object instance) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // For a static field the instance argument is ignored, which is why null works there.
        field.set(instance, null);
    }

    static void idle() {
        // Runs every task on the main looper that is due now; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** WaveService started as MainActivity starts it, with the screen on or off. */
    static WaveService startWaveService(boolean screenOn) {
        PowerManager power = RuntimeEnvironment.getApplication().getSystemService(PowerManager.class);
        // The screen state is set before the service is created, so whatever the service reads at
        // create already sees it; startCommand(0, 1) delivers one start with flags 0 and start id
        // 1.
        shadowOf(power).setIsInteractive(screenOn);
        return Robolectric.buildService(WaveService.class).create().startCommand(0, 1).get();
    }

    /** The first pulse posted since the last call or start, waiting up to 20 s for the thread that pulses. */
    static Notification pulse() throws InterruptedException {
        return pulse(20);
    }

    /** The first pulse posted since the last call or start, waiting that long for it; null if none comes. */
    static Notification pulse(int seconds) throws InterruptedException {
        // Polls every 10 ms and idles the main looper each time, so posts queued there can run; 20
        // seconds gives 2000 tries, and the loop stops as soon as a pulse is recorded.
        for (int i = 0; i < seconds * 100 && PulseRecorder.PULSES.isEmpty(); i++) {
            idle();
            Thread.sleep(10);
        }
        Notification pulse = PulseRecorder.PULSES.isEmpty() ? null : PulseRecorder.PULSES.get(0);
        // All recorded pulses are cleared, not only the one returned, so the next call waits for a
        // newer one.
        PulseRecorder.PULSES.clear();
        return pulse;
    }

    /** root and every view under it, parents first. */
    static List<View> views(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        // Depth-first and pre-order, and hidden views are included, so callers that care about
        // visibility must check it themselves.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            views.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return views;
    }

    /** The first view of that type under root. */
    static <T extends View> T find(View root, Class<T> type) {
        // Returns null when no view of that type exists.
        return views(root).stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    /** Whether a TextView under root shows text. */
    static boolean shows(View root, String text) {
        // Matches the whole text exactly, not a substring.
        return views(root).stream().anyMatch(view ->
                view instanceof TextView && text.equals(((TextView) view).getText().toString()));
    }

    static PreferenceScreen preferences(MainActivity activity) {
        // Throws ClassCastException if the fragment in settingsContainer is of another type, and
        // NullPointerException if there is none.
        return ((MainActivity.PreferencesFragment) activity.getFragmentManager()
                .findFragmentById(R.id.settingsContainer)).getPreferenceScreen();
    }
}
