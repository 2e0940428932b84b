package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Cloud Firestore, which no registry serves: one database kept in memory for the
 * life of the process, empty at start, with only the members the app calls.
 */
public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();

    /** Each document's fields under its path, "collection/id". */
    final Map<String, Map<String, Object>> documents = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        // Takes any path, where Firestore throws on an invalid collection path.
        return new CollectionReference(this, collectionPath);
    }
}
