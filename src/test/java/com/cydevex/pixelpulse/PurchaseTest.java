/*
 * Covers the purchase screen and what an owned item does at startup. Store calls go through the
 * billing service that Host.start binds, so setUp keeps a reference to it to mark items owned; one
 * test instead makes the bind fail.
 */
package com.cydevex.pixelpulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import com.android.vending.billing.PlayBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private PlayBillingService billing;

    @Before
    public void setUp() throws Exception {
        billing = Host.start();
    }

    @Test
    public void donateButtonLaunchesTheStoreBuyFlow() {
        PurchaseWindow window = Robolectric.buildActivity(PurchaseWindow.class).setup().get();
        Host.idle();

        // donate2 and donate3 each start the store's buy flow through an intent sender; the first
        // check reads the request code, the second the product id the pending intent carries.
        window.findViewById(R.id.donate2).performClick();
        assertEquals(1001, shadowOf(window).getLastIntentSenderRequest().requestCode);
        window.findViewById(R.id.donate3).performClick();
        RoboIntentSender buy = (RoboIntentSender) shadowOf(window).getLastIntentSenderRequest().intentSender;
        assertEquals("donate3", shadowOf(buy.getPendingIntent()).getSavedIntent().getStringExtra("productId"));
    }

    @Test
    public void donateWithoutTheBillingServiceAsksToRetry() {
        // Binding now fails, so the screen has no billing connection when the button is clicked.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(Host.BILLING_BIND.getAction());
        PurchaseWindow window = Robolectric.buildActivity(PurchaseWindow.class).setup().get();

        window.findViewById(R.id.donate1).performClick();
        // The toast text must match exactly, double space included.
        assertEquals("In app billing service currently unavailable.  Please try again in a few minutes.",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(window).getLastIntentSenderRequest());
    }

    @Test
    public void ownedItemUnlocksTheSettings() {
        // The item is marked owned before launch, so the app's startup check sees it; owning
        // donate3 alone is enough to set purchased.
        billing.markOwned("donate3");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("purchased", false));
        // The unlock button is not found in the view tree at all.
        assertNull(activity.findViewById(R.id.unlockBtn));
        assertTrue(Host.preferences(activity).findPreference("ninja_mode").isEnabled());
    }
}
