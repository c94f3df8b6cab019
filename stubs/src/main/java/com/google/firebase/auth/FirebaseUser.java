/*
 * Stand-in for Firebase Auth's FirebaseUser (see FirebaseAuth): a signed-in user and its id.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;

    FirebaseUser(FirebaseAuth auth, String uid) {
        this.auth = auth;
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public Task<Void> delete() {
        auth.deleteUser(this);
        return Tasks.forResult(null);
    }
}
