// Stand-in for the Firebase Realtime Database onDisconnect: writes kept until the client goes offline.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class OnDisconnect {
    private final Repo repo;
    private final List<String> path;

    OnDisconnect(Repo repo, List<String> path) {
        this.repo = repo;
        this.path = path;
    }

    /** The value is converted when the write runs, so ServerValue.TIMESTAMP gives the time of going offline. */
    public Task<Void> setValue(Object value) {
        repo.onDisconnect(path, value);
        return Tasks.forResult(null);
    }
}
