/*
 * Walks the sign-in path end to end. Running the sign_in preference's click listener must start an
 * intent for a result that resolves to SignInActivity, whose email form signs a user in. The test
 * then delivers that result back to MainActivity by hand. One test checks that a "purchases"
 * document under the user's uid turns the "purchased" preference on and enables all_mode, also
 * after a later resume. The other checks that without such a document nothing unlocks.
 */
package com.cydevex.pixelpulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.jaredrummler.android.colorpicker.ColorPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /** Signs in through the screen that the sign_in preference opens; a purchase may be on record. */
    private ActivityController<MainActivity> signIn(String email, boolean purchaseOnRecord) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Host.idle();
        Preference signIn = Host.preferences(main).findPreference("sign_in");
        signIn.getOnPreferenceClickListener().onPreferenceClick(signIn);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Resolving through the package manager makes the test fail when no declared activity
        // handles the request intent.
        assertEquals(SignInActivity.class.getName(), main.getPackageManager().resolveActivity(request.intent, 0).activityInfo.name);

        // Robolectric does not launch started activities, so the test builds the sign-in screen
        // itself from a copy of the request intent.
        Activity screen = Robolectric.buildActivity(SignInActivity.class, new Intent(request.intent)).setup().get();
        Host.find(screen.getWindow().getDecorView(), EditText.class).setText(email);
        Host.find(screen.getWindow().getDecorView(), Button.class).performClick();
        // Written after the sign-in click, so the uid of the current user exists, and before the
        // result is delivered, so the record is there when MainActivity handles the result.
        if (purchaseOnRecord) {
            FirebaseFirestore.getInstance().collection("purchases").document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                    .set(Collections.singletonMap("purchased", true));
        }
        // Hands SignInActivity's own result code and intent to MainActivity as the system would;
        // Host.idle() then runs the work this triggers.
        shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Host.idle();
        return controller;
    }

    @Test
    public void signInRestoresARecordedPurchase() {
        ActivityController<MainActivity> main = signIn("ann@example.com", true);

        assertTrue(PreferenceManager.getDefaultSharedPreferences(main.get()).getBoolean("purchased", false));
        assertTrue(Host.preferences(main.get()).findPreference("all_mode").isEnabled());

        // On the next resume the store's answer (nothing owned) comes before Firestore's
        main.pause().resume();
        Host.idle();
        // The purchase must survive that resume even though the store answers first with nothing
        // owned.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main.get()).getBoolean("purchased", false));
        // The restored purchase must also reach FilterActivity: tapping the first listed app's
        // colour button must open a dialog containing a ColorPickerView.
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class).setup().get();
        Host.idle();
        ((RecyclerView) filter.findViewById(R.id.packageList)).getChildAt(0).findViewById(R.id.appColorButton).performClick();
        Host.idle();
        assertNotNull(Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ColorPickerView.class));
    }

    @Test
    public void signInWithoutARecordUnlocksNothing() {
        MainActivity main = signIn("bob@example.com", false).get();

        // The default is true, so this passes only when "purchased" is actually stored as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("purchased", true));
        assertFalse(Host.preferences(main).findPreference("all_mode").isEnabled());
    }
}
