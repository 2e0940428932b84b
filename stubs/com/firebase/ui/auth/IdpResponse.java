package com.firebase.ui.auth;

import android.content.Intent;

/** Stand-in for FirebaseUI's sign-in response: see AuthUI. */
public class IdpResponse {
    static final String EXTRA_EMAIL = "com.firebase.ui.auth.EMAIL";

    /**
     * Unlike FirebaseUI's class, no public getter exposes this email.
     */
    private final String email;

    IdpResponse(String email) {
        this.email = email;
    }

    /** The response SignInActivity finished with, or null when nobody signed in. */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.hasExtra(EXTRA_EMAIL)) {
            return null;
        }
        return new IdpResponse(resultIntent.getStringExtra(EXTRA_EMAIL));
    }

    Intent toIntent() {
        return new Intent().putExtra(EXTRA_EMAIL, email);
    }
}
