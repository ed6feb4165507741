// Stand-in for Cloud Firestore's Query: filters, orders, cursors and limits over one collection of the
// in-memory store. Values order as Firestore orders them: null, booleans, numbers, timestamps, strings;
// documents lacking an orderBy field are left out, and ties go by document id.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StandInMapper;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {

    final String path;
    private List<String> equalFields = new ArrayList<>();
    private List<Object> equalValues = new ArrayList<>();
    private List<String> orderFields = new ArrayList<>();
    private DocumentSnapshot startAfter;
    private DocumentSnapshot endBefore;
    private long limit = -1;

    Query(String path) {
        this.path = path;
    }

    public Query whereEqualTo(String field, Object value) {
        Query query = copy();
        query.equalFields.add(field);
        query.equalValues.add(StandInMapper.toPlain(value));
        return query;
    }

    public Query orderBy(String field) {
        Query query = copy();
        query.orderFields.add(field);
        return query;
    }

    public Query startAfter(DocumentSnapshot snapshot) {
        Query query = copy();
        query.startAfter = snapshot;
        return query;
    }

    public Query endBefore(DocumentSnapshot snapshot) {
        Query query = copy();
        query.endBefore = snapshot;
        return query;
    }

    public Query limit(long limit) {
        Query query = copy();
        // A limit of zero or below is kept here, and run treats a negative one as no limit, while
        // Firestore throws an IllegalArgumentException when the limit is not positive.
        query.limit = limit;
        return query;
    }

    public Task<QuerySnapshot> get() {
        return FirebaseFirestore.read(new QuerySnapshot(Collections.<QueryDocumentSnapshot>emptyList(), run()));
    }

    public Task<QuerySnapshot> get(Source source) {
        // The source is ignored, so Source.CACHE and Source.SERVER both behave as a plain get().
        return get();
    }

    public ListenerRegistration addSnapshotListener(MetadataChanges metadataChanges,
                                                    final EventListener<QuerySnapshot> listener) {
        return FirebaseFirestore.watch(new FirebaseFirestore.Watch() {
            private List<QueryDocumentSnapshot> last;

            @Override
            void refresh() {
                List<QueryDocumentSnapshot> now = run();
                final QuerySnapshot snapshot = new QuerySnapshot(
                        last == null ? Collections.<QueryDocumentSnapshot>emptyList() : last, now);
                if (last != null && snapshot.changes.isEmpty()) {
                    return;
                }
                last = now;
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEvent(snapshot, null);
                    }
                });
            }
        });
    }

    private Query copy() {
        Query query = new Query(path);
        query.equalFields = new ArrayList<>(equalFields);
        query.equalValues = new ArrayList<>(equalValues);
        query.orderFields = new ArrayList<>(orderFields);
        query.startAfter = startAfter;
        query.endBefore = endBefore;
        query.limit = limit;
        return query;
    }

    /** The documents this query finds in the store now, in order. */
    List<QueryDocumentSnapshot> run() {
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        synchronized (FirebaseFirestore.class) {
            String prefix = path + "/";
            for (Map.Entry<String, Map<String, Object>> entry
                    : FirebaseFirestore.documents.subMap(prefix, path + "0").entrySet()) {
                if (entry.getKey().indexOf('/', prefix.length()) < 0 && matches(entry.getValue())) {
                    found.add(new QueryDocumentSnapshot(entry.getKey(), entry.getValue()));
                }
            }
        }
        Comparator<DocumentSnapshot> order = new Comparator<DocumentSnapshot>() {
            @Override
            public int compare(DocumentSnapshot a, DocumentSnapshot b) {
                for (String field : orderFields) {
                    int c = compareValues(a.value(field), b.value(field));
                    if (c != 0) {
                        return c;
                    }
                }
                return a.getId().compareTo(b.getId());
            }
        };
        Collections.sort(found, order);
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (QueryDocumentSnapshot document : found) {
            if ((startAfter == null || order.compare(document, startAfter) > 0)
                    && (endBefore == null || order.compare(document, endBefore) < 0)
                    && (limit < 0 || result.size() < limit)) {
                result.add(document);
            }
        }
        return result;
    }

    private boolean matches(Map<String, Object> data) {
        for (int i = 0; i < equalFields.size(); i++) {
            if (!data.containsKey(equalFields.get(i))
                    || compareValues(data.get(equalFields.get(i)), equalValues.get(i)) != 0) {
                return false;
            }
        }
        for (String field : orderFields) {
            if (!data.containsKey(field)) {
                return false;
            }
        }
        return true;
    }

    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0 || a == null) {
            return c;
        }
        if (a instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Timestamp) {
            return ((Timestamp) a).compareTo((Timestamp) b);
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        // Lists, maps and any other values share the last rank and compare by their toString text,
        // whereas Firestore puts arrays before maps and compares them element by element.
        return a.equals(b) ? 0 : a.toString().compareTo(b.toString());
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        if (value instanceof Timestamp) {
            return 3;
        }
        if (value instanceof String) {
            return 4;
        }
        return 5;
    }
}
