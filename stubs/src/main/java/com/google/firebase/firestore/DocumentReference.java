/*
 * Stand-in for Firestore's DocumentReference (see FirebaseFirestore): reads and writes one
 * document of the in-memory store. A read from the cache fails for a document this device has
 * never written or read, as Firestore's does.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        return get(Source.DEFAULT);
    }

    public Task<DocumentSnapshot> get(Source source) {
        synchronized (firestore) {
            if (source == Source.CACHE && !firestore.cached.contains(path)) {
                return Tasks.forException(new IllegalStateException(
                        "Failed to get document from cache: " + path));
            }
            firestore.cached.add(path);
            Map<String, Object> data = firestore.server.get(path);
            return Tasks.forResult(new DocumentSnapshot(path, data == null ? null : new HashMap<>(data)));
        }
    }

    /**
     * Replaces the document's fields with those of the map.
     */
    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data) {
        synchronized (firestore) {
            firestore.server.put(path, new HashMap<>((Map<String, Object>) data));
            firestore.cached.add(path);
        }
        return Tasks.forResult(null);
    }
}
