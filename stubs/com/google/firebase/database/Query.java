// Stand-in for the Firebase Realtime Database query: a location in the in-memory tree with an order and a range.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Query {
    static final int BY_KEY = 0, BY_CHILD = 1, BY_VALUE = 2;

    final Repo repo;
    final List<String> path;
    private final int order;
    private final List<String> childPath;
    private final Double start, end;

    Query(Repo repo, List<String> path, int order, List<String> childPath, Double start, Double end) {
        this.repo = repo;
        this.path = path;
        this.order = order;
        this.childPath = childPath;
        this.start = start;
        this.end = end;
    }

    public Query orderByChild(String path) {
        return new Query(repo, this.path, BY_CHILD, Repo.split(path), start, end);
    }

    public Query orderByKey() {
        return new Query(repo, path, BY_KEY, null, start, end);
    }

    public Query orderByValue() {
        return new Query(repo, path, BY_VALUE, null, start, end);
    }

    public Query startAt(double value) {
        return new Query(repo, path, order, childPath, value, end);
    }

    public Query endAt(double value) {
        return new Query(repo, path, order, childPath, start, value);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(repo, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        repo.listen(this, listener, null, false);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        repo.listen(this, null, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        repo.listen(this, listener, null, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        repo.unlisten(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        repo.unlisten(path, listener);
    }

    public void keepSynced(boolean keepSynced) {
    }

    /** The node as this query sees it: only the children within startAt/endAt. */
    Object view(Object node) {
        if (start == null && end == null) return node;
        if (!(node instanceof Map)) return null;
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            Object v = sortValue((String) e.getKey(), e.getValue());
            if ((start == null || compareValues(v, start) >= 0) && (end == null || compareValues(v, end) <= 0)) {
                out.put((String) e.getKey(), e.getValue());
            }
        }
        return out.isEmpty() ? null : out;
    }

    /** The child keys of node in this query's order. */
    List<String> sorted(Object node) {
        List<String> keys = new ArrayList<>();
        if (!(node instanceof Map)) return keys;
        Map<?, ?> map = (Map<?, ?>) node;
        for (Object k : map.keySet()) keys.add((String) k);
        keys.sort((a, b) -> {
            int c = order == BY_KEY ? 0 : compareValues(sortValue(a, map.get(a)), sortValue(b, map.get(b)));
            return c != 0 ? c : compareKeys(a, b);
        });
        return keys;
    }

    private Object sortValue(String key, Object value) {
        return order == BY_KEY ? key : order == BY_CHILD ? Repo.get(value, childPath) : value;
    }

    /** Missing first, then false, true, then numbers, then strings, then objects. */
    static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }

    /** Keys that are 32-bit integers first, numerically, then the others as strings. */
    static int compareKeys(String a, String b) {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    }

    private static Integer intKey(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) return null;
        long v = Long.parseLong(key);
        return v == (int) v ? (int) v : null;
    }
}
