// Stand-in for the Firebase Realtime Database service: the whole JSON tree in memory, with its listeners and events.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/** The tree holds plain values only: Map (never empty), String, Long, Double, Boolean. Every method runs under the lock on this. */
final class Repo {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private Object root;
    private boolean connected = true;
    private final List<Reg> regs = new ArrayList<>();
    private final List<Object[]> onDisconnect = new ArrayList<>();
    private final Random random = new Random();
    private final int[] pushRandom = new int[12];
    private long lastPushTime;

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) parts.add(s);
        }
        return parts;
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Returns a copy of node with value placed at path; the maps on the path are copied, the rest is shared (never mutated). */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> map = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    synchronized Object read(List<String> path) {
        // Only connected exists under .info in this stub; the real database also serves entries
        // such as .info/serverTimeOffset.
        if (!path.isEmpty() && path.get(0).equals(".info")) {
            return get(Collections.singletonMap("connected", connected), path.subList(1, path.size()));
        }
        return get(root, path);
    }

    /** Applies all writes (relative path -> Java value) at once, then fires events, then lets the backend react. */
    synchronized void update(List<String> base, Map<String, Object> values) {
        Object before = root, after = root;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            List<String> path = new ArrayList<>(base);
            path.addAll(split(e.getKey()));
            after = put(after, path, 0, Mapper.toPlain(e.getValue()));
        }
        root = after;
        fire();
        Backend.afterWrite(this, before, after);
    }

    synchronized void transact(List<String> path, Transaction.Handler handler) {
        MutableData data = new MutableData(read(path));
        DatabaseError error = null;
        boolean committed = false;
        try {
            // doTransaction runs once, on the in-memory value, under the lock; the real library
            // may call it several times, starting from a cached or null value and retrying when
            // the server disagrees.
            Transaction.Result result = handler.doTransaction(data);
            if (result != null && result.isSuccess()) {
                update(path, Collections.singletonMap("", result.data.value));
                committed = true;
            }
        } catch (RuntimeException e) {
            error = DatabaseError.fromException(e);
        }
        DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(this, path), read(path), null);
        DatabaseError finalError = error;
        boolean finalCommitted = committed;
        post(() -> handler.onComplete(finalError, finalCommitted, snapshot));
    }

    synchronized void onDisconnect(List<String> path, Object value) {
        onDisconnect.add(new Object[]{path, value});
    }

    @SuppressWarnings("unchecked")
    synchronized void setConnected(boolean on) {
        if (!on) {
            // The queued onDisconnect writes are applied to this same tree as soon as the
            // connection drops, whereas the real service applies them on the server.
            for (Object[] w : onDisconnect) update((List<String>) w[0], Collections.singletonMap("", w[1]));
            onDisconnect.clear();
        }
        connected = on;
        fire();
    }

    synchronized void listen(Query query, ValueEventListener v, ChildEventListener c, boolean once) {
        Reg reg = new Reg(query, v, c);
        if (!once) regs.add(reg);
        reg.refresh(true);
    }

    synchronized void unlisten(List<String> path, Object listener) {
        for (Iterator<Reg> it = regs.iterator(); it.hasNext(); ) {
            Reg reg = it.next();
            if ((reg.value == listener || reg.child == listener) && reg.query.path.equals(path)) {
                reg.live = false;
                it.remove();
            }
        }
    }

    private void fire() {
        for (Reg reg : new ArrayList<>(regs)) reg.refresh(false);
    }

    /** A unique key of 20 chars: 8 for the time in ms, 12 random ones counted up within the same ms, so keys sort by creation. */
    synchronized String pushId() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        if (now != lastPushTime) {
            for (int i = 0; i < 12; i++) pushRandom[i] = random.nextInt(64);
        } else {
            int i = 11;
            while (i >= 0 && pushRandom[i] == 63) pushRandom[i--] = 0;
            if (i >= 0) pushRandom[i]++;
        }
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) id[i] = PUSH_CHARS.charAt((int) (now % 64));
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(pushRandom[i]);
        return new String(id);
    }

    /** One listener on one query; view is what it was last told. */
    private final class Reg {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        volatile boolean live = true;
        Object view;

        Reg(Query query, ValueEventListener value, ChildEventListener child) {
            this.query = query;
            this.value = value;
            this.child = child;
        }

        void refresh(boolean first) {
            Object now = query.view(read(query.path));
            if (!first && Objects.equals(now, view)) return;
            Object before = view;
            view = now;
            DatabaseReference ref = query.getRef();
            if (value != null) {
                DataSnapshot snapshot = new DataSnapshot(ref, now, query);
                post(() -> { if (live) value.onDataChange(snapshot); });
                return;
            }
            Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : Collections.emptyMap();
            Map<?, ?> cur = now instanceof Map ? (Map<?, ?>) now : Collections.emptyMap();
            // Only removed, added and changed events are sent; onChildMoved and onCancelled are
            // never called here, though the real library reports a move when a child's sort
            // position changes.
            for (String key : query.sorted(old)) {
                if (cur.containsKey(key)) continue;
                DataSnapshot snapshot = new DataSnapshot(ref.child(key), old.get(key), null);
                post(() -> { if (live) child.onChildRemoved(snapshot); });
            }
            String prev = null;
            for (String key : query.sorted(cur)) {
                Object was = old.get(key);
                DataSnapshot snapshot = new DataSnapshot(ref.child(key), cur.get(key), null);
                String prevKey = prev;
                if (was == null) post(() -> { if (live) child.onChildAdded(snapshot, prevKey); });
                else if (!was.equals(cur.get(key))) post(() -> { if (live) child.onChildChanged(snapshot, prevKey); });
                prev = key;
            }
        }
    }
}
