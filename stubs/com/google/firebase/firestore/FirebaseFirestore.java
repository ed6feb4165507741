// Stand-in for Cloud Firestore's FirebaseFirestore: one in-memory store of documents for the whole process,
// keyed by path ("Users/{uid}/About/Religion"), whose writes refresh the snapshot listeners. With the network
// disabled, one-time reads fail as a client that is offline with nothing cached.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static final FirebaseFirestore instance = new FirebaseFirestore();

    // Guarded by FirebaseFirestore.class. Stored maps are never changed in place, so snapshots may share them.
    static final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private static final List<Watch> watches = new ArrayList<>();
    static volatile boolean offline;

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    /**
     * Any path is accepted here. Firestore throws for a path that names a document.
     */
    public CollectionReference collection(String collectionPath) {
        Objects.requireNonNull(collectionPath, "Provided collection path must not be null.");
        return new CollectionReference(collectionPath);
    }

    public Task<Void> disableNetwork() {
        offline = true;
        return Tasks.forResult(null);
    }

    public Task<Void> enableNetwork() {
        offline = false;
        return Tasks.forResult(null);
    }

    /** A one-time read: the result, or while offline the failure the real SDK gives. */
    static <T> Task<T> read(T result) {
        return offline ? Tasks.<T>forException(new FirebaseFirestoreException("UNAVAILABLE: the client is offline"))
                : Tasks.forResult(result);
    }

    /** Stores (or with null deletes) one document and lets every live listener look again. */
    static synchronized void write(String path, Map<String, Object> data) {
        if (data == null) {
            documents.remove(path);
        } else {
            documents.put(path, data);
        }
        for (Watch watch : new ArrayList<>(watches)) {
            watch.refresh();
        }
    }

    static synchronized ListenerRegistration watch(Watch watch) {
        watches.add(watch);
        watch.refresh();
        return watch;
    }

    /** A snapshot listener: refresh() runs under the store's lock after each write and may deliver an event. */
    abstract static class Watch implements ListenerRegistration {

        abstract void refresh();

        /** Runs the event on the main thread, as the real SDK does, unless the listener was removed by then. */
        void deliver(final Runnable event) {
            TaskExecutors.MAIN_THREAD.execute(new Runnable() {
                @Override
                public void run() {
                    boolean live;
                    synchronized (FirebaseFirestore.class) {
                        live = watches.contains(Watch.this);
                    }
                    if (live) {
                        event.run();
                    }
                }
            });
        }

        @Override
        public void remove() {
            synchronized (FirebaseFirestore.class) {
                watches.remove(this);
            }
        }
    }
}
