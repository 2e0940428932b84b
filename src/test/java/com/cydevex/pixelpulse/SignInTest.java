package com.cydevex.pixelpulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /** Signs in through the screen that the sign_in preference opens; a purchase may be on record. */
    private MainActivity signIn(String email, boolean purchaseOnRecord) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        Preference signIn = Host.preferences(main).findPreference("sign_in");
        signIn.getOnPreferenceClickListener().onPreferenceClick(signIn);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), main.getPackageManager().resolveActivity(request.intent, 0).activityInfo.name);

        Activity screen = Robolectric.buildActivity(SignInActivity.class, new Intent(request.intent)).setup().get();
        Host.find(screen.getWindow().getDecorView(), EditText.class).setText(email);
        Host.find(screen.getWindow().getDecorView(), Button.class).performClick();
        if (purchaseOnRecord) {
            FirebaseFirestore.getInstance().collection("purchases").document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                    .set(Collections.singletonMap("purchased", true));
        }
        shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Host.idle();
        return main;
    }

    @Test
    public void signInRestoresARecordedPurchase() {
        MainActivity main = signIn("ann@example.com", true);

        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("purchased", false));
        assertTrue(Host.preferences(main).findPreference("all_mode").isEnabled());
    }

    @Test
    public void signInWithoutARecordUnlocksNothing() {
        MainActivity main = signIn("bob@example.com", false);

        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("purchased", true));
        assertFalse(Host.preferences(main).findPreference("all_mode").isEnabled());
    }
}
