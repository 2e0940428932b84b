package com.google.firebase.firestore;

import java.util.Map;

/** Stand-in for a Firestore document read: see FirebaseFirestore. */
public class DocumentSnapshot {
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public boolean contains(String field) {
        // Only a top-level key matches; Firestore also reads a dotted field path.
        return data != null && data.containsKey(field);
    }
}
