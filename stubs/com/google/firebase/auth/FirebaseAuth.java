package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Authentication, which no registry serves: no server; the user that the
 * stand-in sign-in screen (com.firebase.ui.auth.SignInActivity) signs in stays signed in for the
 * life of the process.
 */
public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /** null until someone signs in. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Sets the user at once and returns a finished task, where Firebase's update finishes later
     * and may fail.
     */
    public Task<Void> updateCurrentUser(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(null);
    }
}
