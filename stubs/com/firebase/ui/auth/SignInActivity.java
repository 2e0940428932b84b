package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in sign-in screen of FirebaseUI (see AuthUI): takes an email address and signs that
 * user in locally, with no server and no password; the uid is derived from the address. It
 * finishes with RESULT_OK and the response; leaving it gives RESULT_CANCELED.
 */
public class SignInActivity extends Activity {
    static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText emailField = new EditText(this);
        emailField.setHint("Email");
        Button signInButton = new Button(this);
        signInButton.setText("Sign in");
        layout.addView(emailField);
        layout.addView(signInButton);
        setContentView(layout);

        signInButton.setOnClickListener(v -> {
            String email = emailField.getText().toString().trim().toLowerCase(Locale.ROOT);
            if (email.isEmpty()) {
                Toast.makeText(this, "Enter your email address", Toast.LENGTH_SHORT).show();
                return;
            }
            // A name-based UUID (MD5, version 3), so the same trimmed, lower-cased address always
            // gets the same uid, where Firebase Auth would assign one on its server.
            String uid = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
            FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser(uid));
            setResult(RESULT_OK, new IdpResponse(email).toIntent());
            finish();
        });
    }
}
