// Stand-in for Cloud Firestore's DocumentReference: reads and writes one document of the in-memory store.
// Values are kept as plain trees (maps, lists, String, Long, Double, Boolean, Timestamp).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInMapper;
import com.google.firebase.Timestamp;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DocumentReference {

    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        Objects.requireNonNull(collectionPath, "Provided collection path must not be null.");
        return new CollectionReference(path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        synchronized (FirebaseFirestore.class) {
            return FirebaseFirestore.read(new DocumentSnapshot(path, FirebaseFirestore.documents.get(path)));
        }
    }

    public Task<Void> set(Object data) {
        FirebaseFirestore.write(path, fields(data));
        return Tasks.forResult(null);
    }

    public Task<Void> update(Map<String, Object> data) {
        synchronized (FirebaseFirestore.class) {
            Map<String, Object> old = FirebaseFirestore.documents.get(path);
            if (old == null) {
                return Tasks.forException(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path));
            }
            Map<String, Object> merged = new HashMap<>(old);
            // Keys are stored as they stand, so "a.b" becomes a top-level field, whereas
            // Firestore's update reads a dotted key as a nested field path.
            merged.putAll(fields(data));
            FirebaseFirestore.write(path, merged);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        FirebaseFirestore.write(path, null);
        return Tasks.forResult(null);
    }

    public ListenerRegistration addSnapshotListener(final EventListener<DocumentSnapshot> listener) {
        return FirebaseFirestore.watch(new FirebaseFirestore.Watch() {
            private boolean delivered;
            private Map<String, Object> last;

            @Override
            void refresh() {
                final Map<String, Object> now = FirebaseFirestore.documents.get(path);
                if (delivered && Objects.equals(now, last)) {
                    return;
                }
                delivered = true;
                last = now;
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEvent(new DocumentSnapshot(path, now), null);
                    }
                });
            }
        });
    }

    /** The document's fields as a plain tree, with each serverTimestamp() marker replaced by the time now. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> fields(Object data) {
        Map<String, Object> plain = (Map<String, Object>) StandInMapper.toPlain(data);
        for (Map.Entry<String, Object> entry : plain.entrySet()) {
            // Only top-level values are checked here; Firestore also replaces serverTimestamp()
            // markers nested inside maps.
            if (entry.getValue() instanceof FieldValue) {
                entry.setValue(Timestamp.now());
            }
        }
        return plain;
    }
}
