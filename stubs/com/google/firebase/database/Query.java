// Stand-in for the Firebase Realtime Database Query: an ordered, filtered and limited view of the children at a
// path of the in-memory tree kept by the FirebaseDatabase stand-in. Ordering follows Firebase: by key (integer
// keys first, then strings) or by a child's value (null, false, true, numbers, strings, objects; ties by key).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    static final String KEY = "$key";

    final String path;
    private final String orderBy;
    private final Object start;
    private final Object end;
    private final int limit;
    private final boolean fromLast;

    Query(String path, String orderBy, Object start, Object end, int limit, boolean fromLast) {
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
        this.limit = limit;
        this.fromLast = fromLast;
    }

    public Query orderByChild(String path) {
        // A second orderBy call replaces the first here, while Firebase throws an
        // IllegalArgumentException when a query combines orderBy calls.
        return new Query(this.path, path, start, end, limit, fromLast);
    }

    public Query orderByKey() {
        return new Query(path, KEY, start, end, limit, fromLast);
    }

    public Query startAt(String value) {
        return new Query(path, orderBy, value, end, limit, fromLast);
    }

    public Query startAt(double value) {
        return new Query(path, orderBy, value, end, limit, fromLast);
    }

    public Query endAt(String value) {
        return new Query(path, orderBy, start, value, limit, fromLast);
    }

    public Query equalTo(String value) {
        return new Query(path, orderBy, value, value, limit, fromLast);
    }

    public Query limitToFirst(int limit) {
        // A limit of zero or less is kept, and select treats it as no limit, whereas Firebase's
        // limitToFirst and limitToLast throw when the limit is not positive.
        return new Query(path, orderBy, start, end, limit, false);
    }

    public Query limitToLast(int limit) {
        return new Query(path, orderBy, start, end, limit, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().listen(this, listener, null, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.getInstance().listen(this, listener, null, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().listen(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().unlisten(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().unlisten(path, listener);
    }

    // what a listener on this query sees of the node at its path: the whole node for a plain reference,
    // otherwise the matching children in query order (null when none match)
    Object select(Object node) {
        if (orderBy == null && start == null && end == null && limit == 0) {
            return FirebaseDatabase.copy(node);
        }
        if (!(node instanceof Map)) {
            return null;
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            Object value = orderValue(e);
            if ((start == null || compare(value, start) >= 0) && (end == null || compare(value, end) <= 0)) {
                children.add(e);
            }
        }
        children.sort(new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int c = Query.this.compare(orderValue(a), orderValue(b));
                return c != 0 ? c : FirebaseDatabase.KEYS.compare(a.getKey(), b.getKey());
            }
        });
        if (limit > 0 && children.size() > limit) {
            children = fromLast ? children.subList(children.size() - limit, children.size()) : children.subList(0, limit);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children) {
            result.put(e.getKey(), FirebaseDatabase.copy(e.getValue()));
        }
        return result.isEmpty() ? null : result;
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        // With no orderBy call, this stub orders and filters by key, while Firebase orders a query
        // by priority by default.
        if (orderBy == null || orderBy.equals(KEY)) {
            return child.getKey();
        }
        return FirebaseDatabase.child(child.getValue(), orderBy);
    }

    private int compare(Object a, Object b) {
        if (orderBy == null || orderBy.equals(KEY)) {
            return FirebaseDatabase.KEYS.compare((String) a, String.valueOf(b));
        }
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0 || a == null || a instanceof Map) {
            return c;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof Boolean ? ((Boolean) a).compareTo((Boolean) b) : ((String) a).compareTo((String) b);
    }

    private static int rank(Object value) {
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2 : value instanceof String ? 3 : 4;
    }
}
