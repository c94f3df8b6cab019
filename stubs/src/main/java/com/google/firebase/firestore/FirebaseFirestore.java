/*
 * Stand-in for Firebase Firestore (com.google.firebase:firebase-firestore), which no registry here
 * serves. The documents live in this process's memory: the "server" store holds every document
 * written, and the local cache knows the documents this device has written or read from the
 * server, as Firestore's offline cache does. Only the members the app calls are here.
 */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();

    final Map<String, Map<String, Object>> server = new HashMap<>();
    final Set<String> cached = new HashSet<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }
}
