package com.google.firebase.firestore;

/** Stand-in for Firestore's read source: see FirebaseFirestore. */
public enum Source {
    /**
     * Only DEFAULT here; Firestore's Source also has SERVER and CACHE.
     */
    DEFAULT
}
