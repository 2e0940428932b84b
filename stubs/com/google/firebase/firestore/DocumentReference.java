package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firestore's document reference: see FirebaseFirestore. A read answers later, as a
 * server read does, yet with no delay: its task completes from a post to the main looper.
 */
public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /**
     * The document as it is when the posted read runs, so that the task's listeners run after
     * what the main thread had queued at the call; the stand-in has no cache or server.
     */
    public Task<DocumentSnapshot> get(Source source) {
        TaskCompletionSource<DocumentSnapshot> read = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            Map<String, Object> data = firestore.documents.get(path);
            read.setResult(new DocumentSnapshot(data == null ? null : new HashMap<>(data)));
        });
        return read.getTask();
    }

    /** Replaces the document's fields; for a test's own call that records a purchase. */
    public Task<Void> set(Map<String, Object> data) {
        // Stores at once and returns a finished task, where Firestore's write task completes
        // later.
        firestore.documents.put(path, new HashMap<>(data));
        return Tasks.forResult(null);
    }
}
