// Stand-in for the Firebase Realtime Database client: one in-memory JSON tree on this machine.
package com.google.firebase.database;

import java.util.Collections;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final Repo repo = new Repo();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(repo, Collections.emptyList());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    public void setPersistenceEnabled(boolean enabled) {
    }

    /** Runs the queued onDisconnect writes and makes .info/connected false. */
    public void goOffline() {
        repo.setConnected(false);
    }

    public void goOnline() {
        repo.setConnected(true);
    }
}
