// Stand-in for the Firebase Realtime Database reference: a path into the in-memory tree that reads and writes it.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(Repo repo, List<String> path) {
        super(repo, path, BY_KEY, null, null, null);
    }

    public DatabaseReference child(String path) {
        List<String> full = new ArrayList<>(this.path);
        full.addAll(Repo.split(path));
        return new DatabaseReference(repo, full);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(repo, path.subList(0, path.size() - 1));
    }

    public DatabaseReference getRoot() {
        return new DatabaseReference(repo, Collections.emptyList());
    }

    /** A new child with a unique key that sorts by creation time. */
    public DatabaseReference push() {
        return child(repo.pushId());
    }

    public Task<Void> setValue(Object value) {
        return updateChildren(Collections.singletonMap("", value));
    }

    /** Keys are paths below this reference; a null value deletes. All applied at once. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        repo.update(path, update);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void runTransaction(Transaction.Handler handler) {
        repo.transact(path, handler);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(repo, path);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DatabaseReference && ((DatabaseReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}
