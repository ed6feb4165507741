// Stand-in for the Firebase Realtime Database: one process-wide JSON tree held in memory. Writes replace
// ServerValue.TIMESTAMP with the current time, drop nulls and empty parents, then every listener whose query
// sees a difference gets its callbacks posted on the main looper, as the real SDK delivers them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    // Firebase key order: keys that are 32-bit integers first, by value, then the other keys as strings
    static final Comparator<String> KEYS = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a);
            Integer y = asInt(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            return x != null ? -1 : y != null ? 1 : a.compareTo(b);
        }
    };

    private static FirebaseDatabase instance;

    private final Map<String, Object> root = new TreeMap<>(KEYS);
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private final int[] lastRandom = new int[12];
    private long lastPushTime;

    private static class Registration {
        Query query;
        ValueEventListener valueListener;
        ChildEventListener childListener;
        boolean started;
        boolean removed;
        Object last;
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        // Segments are joined after empty ones are dropped, but none is checked for '.', '#', '$',
        // '[' or ']', which the Firebase SDK rejects with a DatabaseException.
        return new DatabaseReference(join("", path));
    }

    synchronized void listen(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
        Registration r = new Registration();
        r.query = query;
        r.valueListener = valueListener;
        r.childListener = childListener;
        deliver(r);
        if (!once) {
            registrations.add(r);
        }
    }

    synchronized void unlisten(String path, Object listener) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.query.path.equals(path) && (r.valueListener == listener || r.childListener == listener)) {
                r.removed = true;
                registrations.remove(r);
            }
        }
    }

    // absolute path -> plain value (null removes); all applied, then listeners are told once
    synchronized void write(Map<String, Object> writes) {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Object> e : writes.entrySet()) {
            put(split(e.getKey()), resolve(e.getValue(), now));
        }
        for (Registration r : registrations) {
            deliver(r);
        }
    }

    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            for (int i = 11; i >= 0 && ++lastRandom[i] == 64; i--) {
                lastRandom[i] = 0;
            }
        } else {
            lastPushTime = now;
            for (int i = 0; i < 12; i++) {
                lastRandom[i] = random.nextInt(64);
            }
        }
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
        }
        for (int i = 0; i < 12; i++) {
            key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        }
        return new String(key);
    }

    /**
     * Only onDataChange and the child events are ever sent from here, and onCancelled is never
     * called; Firebase calls onCancelled when the server refuses a read, for example because of
     * its security rules.
     */
    private void deliver(final Registration r) {
        final Object now = r.query.select(child(root, r.query.path));
        final DatabaseReference ref = new DatabaseReference(r.query.path);
        if (r.valueListener != null) {
            if (!r.started || !Objects.equals(now, r.last)) {
                post(r, new Runnable() {
                    @Override
                    public void run() {
                        r.valueListener.onDataChange(new DataSnapshot(ref, now));
                    }
                });
            }
        } else {
            Map<String, Object> old = r.last instanceof Map ? (Map<String, Object>) r.last : Collections.<String, Object>emptyMap();
            Map<String, Object> cur = now instanceof Map ? (Map<String, Object>) now : Collections.<String, Object>emptyMap();
            // the children the listener holds, kept in step with the events sent so every previousChildName is known
            List<String> view = new ArrayList<>(old.keySet());
            for (final Map.Entry<String, Object> e : old.entrySet()) {
                if (!cur.containsKey(e.getKey())) {
                    view.remove(e.getKey());
                    post(r, new Runnable() {
                        @Override
                        public void run() {
                            r.childListener.onChildRemoved(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
                        }
                    });
                }
            }
            String prev = null;
            for (Map.Entry<String, Object> e : cur.entrySet()) {
                final String key = e.getKey();
                final String previous = prev;
                final DataSnapshot snapshot = new DataSnapshot(ref.child(key), e.getValue());
                if (!old.containsKey(key)) {
                    view.add(prev == null ? 0 : view.indexOf(prev) + 1, key);
                    post(r, new Runnable() {
                        @Override
                        public void run() {
                            r.childListener.onChildAdded(snapshot, previous);
                        }
                    });
                } else if (!Objects.equals(old.get(key), e.getValue())) {
                    post(r, new Runnable() {
                        @Override
                        public void run() {
                            r.childListener.onChildChanged(snapshot, previous);
                        }
                    });
                    if (view.indexOf(key) != (prev == null ? 0 : view.indexOf(prev) + 1)) {
                        view.remove(key);
                        view.add(prev == null ? 0 : view.indexOf(prev) + 1, key);
                        post(r, new Runnable() {
                            @Override
                            public void run() {
                                r.childListener.onChildMoved(snapshot, previous);
                            }
                        });
                    }
                }
                prev = key;
            }
        }
        r.started = true;
        r.last = now;
    }

    private void post(final Registration r, final Runnable callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!r.removed) {
                    callback.run();
                }
            }
        });
    }

    private void put(String[] path, Object value) {
        if (path.length == 0) {
            root.clear();
            if (value instanceof Map) {
                root.putAll((Map<String, Object>) value);
            }
            return;
        }
        List<Map<String, Object>> parents = new ArrayList<>();
        Map<String, Object> node = root;
        for (int i = 0; i < path.length - 1; i++) {
            parents.add(node);
            Object next = node.get(path[i]);
            if (!(next instanceof Map)) {
                if (value == null) {
                    return;
                }
                next = new TreeMap<String, Object>(KEYS);
                node.put(path[i], next);
            }
            node = (Map<String, Object>) next;
        }
        if (value == null) {
            node.remove(path[path.length - 1]);
        } else {
            node.put(path[path.length - 1], value);
        }
        for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
            parents.get(i).remove(path[i]);
            node = parents.get(i);
        }
    }

    // plain value -> stored value: server timestamps filled in, whole doubles as longs, maps without nulls
    // and in key order, empty maps as null
    private static Object resolve(Object value, long now) {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) {
                return now;
            }
            Map<String, Object> stored = new TreeMap<>(KEYS);
            for (Map.Entry<?, ?> e : map.entrySet()) {
                Object child = resolve(e.getValue(), now);
                if (child != null) {
                    stored.put((String) e.getKey(), child);
                }
            }
            return stored.isEmpty() ? null : stored;
        }
        if (value instanceof Double && (Double) value == Math.rint((Double) value) && Math.abs((Double) value) < 1e15) {
            return ((Double) value).longValue();
        }
        return value;
    }

    static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> copy = new TreeMap<>(KEYS);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            copy.put((String) e.getKey(), copy(e.getValue()));
        }
        return copy;
    }

    /** The node at the path below the given node, or null. */
    static Object child(Object node, String path) {
        for (String segment : split(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    static String[] split(String path) {
        String trimmed = join("", path);
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/");
    }

    static String join(String parent, String child) {
        StringBuilder sb = new StringBuilder();
        for (String segment : (parent + "/" + child).split("/")) {
            if (!segment.isEmpty()) {
                sb.append(sb.length() == 0 ? "" : "/").append(segment);
            }
        }
        return sb.toString();
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value == (int) value ? (int) value : null;
    }
}
