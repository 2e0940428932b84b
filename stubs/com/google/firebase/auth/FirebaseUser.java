package com.google.firebase.auth;

/** Stand-in for a signed-in Firebase user: see FirebaseAuth. */
public class FirebaseUser {
    private final String uid;

    /**
     * Firebase's FirebaseUser is abstract with no public constructor; this one is built straight
     * from a uid.
     */
    public FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
