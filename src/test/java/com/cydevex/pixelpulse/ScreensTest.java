/*
 * Drives three small screens under Robolectric by clicking their buttons. The help screen must
 * start a SENDTO mail intent addressed to support. The icon chooser must store the tapped icon's
 * drawable id under the package named in its "package" extra, then finish. Both message windows
 * must finish on dismiss.
 */
package com.cydevex.pixelpulse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void helpWritesAMailToSupport() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.emailBtn).performClick();

        Intent mail = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The data is exactly "mailto:" with no address in the URI, so the recipient travels only
        // in EXTRA_EMAIL, as an array of one.
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[] {"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void iconChooserStoresTheTappedIconForThePackage() {
        IconChooser chooser = Robolectric.buildActivity(IconChooser.class,
                new Intent().putExtra("package", "com.example.chat")).setup().get();
        chooser.findViewById(R.id.starIcon).performClick();

        // The preference key is the package name itself. The default of 0 can never equal a
        // generated resource id, so a missing entry fails this assert.
        assertEquals(R.drawable.icon_star, PreferenceManager.getDefaultSharedPreferences(chooser).getInt("com.example.chat", 0));
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void messageWindowsDismiss() {
        Activity first = Robolectric.buildActivity(MessageWindow.class).setup().get();
        first.findViewById(R.id.dismissMessage).performClick();
        assertTrue(first.isFinishing());
        Activity second = Robolectric.buildActivity(MessageWindow2.class).setup().get();
        second.findViewById(R.id.dismissMessage2).performClick();
        assertTrue(second.isFinishing());
    }
}
