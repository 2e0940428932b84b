/*
 * Drives the per-app filter screen and checks what each control writes to the default shared
 * preferences. setUp registers a launcher activity for com.example.chat so that package appears in
 * the list. Each test opens the screen through open(), finds that app's row with chatRow, clicks
 * its controls and reads back keys made of the package name plus a suffix such as "_hide". Paid
 * controls are checked twice: once with nothing owned, and once after the billing service reports
 * "unlock" as owned.
 */
package com.cydevex.pixelpulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.PlayBillingService;
import com.jaredrummler.android.colorpicker.ColorPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {
    /**
     * Package whose row the tests drive; its per-app keys are this name plus a suffix.
     */
    private static final String CHAT = "com.example.chat";
    private PlayBillingService billing;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        billing = Host.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Robolectric's package manager knows only the app itself until a component is added, and
        // the MAIN/LAUNCHER filter makes this package a launchable app.
        ComponentName chat = new ComponentName(CHAT, CHAT + ".Chat");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(chat);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(chat, launcher);
    }

    /** The filter screen, opened from the settings screen as the app opens it. */
    private FilterActivity open() {
        // MainActivity is set up first because FilterActivity finishes itself when started without
        // it, as the first test asserts.
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle();
        FilterActivity activity = Robolectric.buildActivity(FilterActivity.class).setup().get();
        Host.idle();
        return activity;
    }

    /** The chat app's row. */
    private static View chatRow(FilterActivity activity) {
        // Only children attached to the RecyclerView are searched, so the chat row must be among
        // those laid out; rows are matched with startsWith on their app text.
        RecyclerView list = activity.findViewById(R.id.packageList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.appText)).getText().toString().startsWith(CHAT)) {
                return row;
            }
        }
        // Reaching this means the list never showed the chat package.
        throw new AssertionError("no row for " + CHAT);
    }

    @Test
    public void selectAllAndClearAllStoreThePulsePackages() {
        // Without the settings screen, as after a process restart, it closes
        assertTrue(Robolectric.buildActivity(FilterActivity.class).setup().get().isFinishing());
        FilterActivity activity = open();

        // Select all stores every listed package: the chat app plus the app's own package, which
        // is launchable too.
        activity.findViewById(R.id.selectAllBtn).performClick();
        Host.idle();
        assertEquals(new HashSet<>(Arrays.asList(CHAT, activity.getPackageName())), prefs.getStringSet("pulse_packages", null));
        // The check box is read after idle, so the rebound row reflects the stored set.
        assertTrue(((android.widget.CheckBox) chatRow(activity).findViewById(R.id.pulseBox)).isChecked());

        activity.findViewById(R.id.clearAllBtn).performClick();
        Host.idle();
        // Clear all must store an empty set; a removed key would return the null default and fail
        // here.
        assertEquals(Collections.emptySet(), prefs.getStringSet("pulse_packages", null));
    }

    @Test
    public void rowControlsStoreTheirPackageSettings() {
        View row = chatRow(open());

        // Clicking the box adds the package; clicking the row itself toggles the same setting, so
        // the set is empty again.
        row.findViewById(R.id.pulseBox).performClick();
        assertEquals(Collections.singleton(CHAT), prefs.getStringSet("pulse_packages", null));
        row.performClick();
        assertEquals(Collections.emptySet(), prefs.getStringSet("pulse_packages", null));

        row.findViewById(R.id.contentBox).performClick();
        assertTrue(prefs.getBoolean(CHAT + "_hide", false));
        // Each default is the opposite of the expected value, so a key that was never written
        // fails the assertion. The content box and the all box clear each other: one sets _hide
        // and clears _show and _ninja, the other sets _show and clears _hide.
        assertFalse(prefs.getBoolean(CHAT + "_show", true));
        assertFalse(prefs.getBoolean(CHAT + "_ninja", true));
        row.findViewById(R.id.allBox).performClick();
        assertTrue(prefs.getBoolean(CHAT + "_show", false));
        assertFalse(prefs.getBoolean(CHAT + "_hide", true));
    }

    @Test
    public void paidRowFeaturesAskForAPurchase() {
        View row = chatRow(open());

        row.findViewById(R.id.iconOnly).performClick();
        // With nothing owned, both paid controls open a dialog titled "Paid Feature", and the
        // icon-only key is never written.
        assertTrue(Host.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Paid Feature"));
        assertFalse(prefs.contains(CHAT + "_ninja"));

        // The first dialog is dismissed so that getLatestDialog then returns the one the colour
        // button opens.
        ShadowDialog.getLatestDialog().dismiss();
        row.findViewById(R.id.appColorButton).performClick();
        assertTrue(Host.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Paid Feature"));
    }

    @Test
    public void purchasedUserPicksIconOnlyAndAColour() {
        // Ownership is marked before the screen opens, so the app reads it during startup.
        billing.markOwned("unlock");
        View row = chatRow(open());

        row.findViewById(R.id.iconOnly).performClick();
        assertTrue(prefs.getBoolean(CHAT + "_ninja", false));
        assertFalse(prefs.getBoolean(CHAT + "_show", true));

        row.findViewById(R.id.appColorButton).performClick();
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ColorPickerView picker = Host.find(dialog.getWindow().getDecorView(), ColorPickerView.class);
        assertNotNull(picker);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN a quarter of the way in from the picker's top-left corner selects a
        // colour. Whatever colour that is must equal both the stored _color and the button's tint;
        // no fixed value is expected.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, picker.getWidth() / 4f, picker.getHeight() / 4f, 0));
        assertEquals(picker.getColor(), prefs.getInt(CHAT + "_color", 0));
        assertEquals(picker.getColor(), row.findViewById(R.id.appColorButton).getBackgroundTintList().getDefaultColor());
    }
}
