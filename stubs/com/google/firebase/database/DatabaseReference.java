// Stand-in for the Firebase Realtime Database DatabaseReference: a path into the in-memory tree kept by the
// FirebaseDatabase stand-in. Writes are applied at once; their Tasks are complete when returned.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path, null, null, null, 0, false);
    }

    public DatabaseReference child(String pathString) {
        // Only null is refused in this stub, while Firebase's child also throws a
        // DatabaseException for a path holding '.', '#', '$', '[' or ']'.
        Objects.requireNonNull(pathString, "Can't pass null for argument 'pathString' in child()");
        return new DatabaseReference(FirebaseDatabase.join(path, pathString));
    }

    public DatabaseReference push() {
        return child(FirebaseDatabase.getInstance().pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        Map<String, Object> writes = new HashMap<>();
        writes.put(path, StandInMapper.toPlain(value));
        FirebaseDatabase.getInstance().write(writes);
        return Tasks.forResult(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> writes = new HashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            writes.put(FirebaseDatabase.join(path, e.getKey()), StandInMapper.toPlain(e.getValue()));
        }
        FirebaseDatabase.getInstance().write(writes);
        return Tasks.forResult(null);
    }
}
