/*
 * Stand-in for Firebase Auth (com.google.firebase:firebase-auth), which no registry here serves:
 * a plain sign-in service. Anonymous sign-in gives this process a user with a new random id;
 * deleting the user signs it out. Only the members the app calls are here.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Signs in as an anonymous user, or keeps the one already signed in.
     */
    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser == null) {
            currentUser = new FirebaseUser(this, UUID.randomUUID().toString());
        }
        final FirebaseUser user = currentUser;
        return Tasks.forResult(() -> user);
    }

    synchronized void deleteUser(FirebaseUser user) {
        if (currentUser == user) {
            currentUser = null;
        }
    }
}
