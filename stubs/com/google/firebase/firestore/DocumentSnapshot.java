// Stand-in for Cloud Firestore's DocumentSnapshot: one document of the in-memory store as it was when read.
package com.google.firebase.firestore;

import com.google.firebase.StandInMapper;
import com.google.firebase.Timestamp;

import java.util.Map;

public class DocumentSnapshot {

    final String path;
    final Map<String, Object> data;

    DocumentSnapshot(String path, Map<String, Object> data) {
        this.path = path;
        this.data = data;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public boolean exists() {
        return data != null;
    }

    public String getString(String field) {
        return (String) value(field);
    }

    public Boolean getBoolean(String field) {
        return (Boolean) value(field);
    }

    public Timestamp getTimestamp(String field) {
        return (Timestamp) value(field);
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : StandInMapper.toObject(data, valueType);
    }

    Object value(String field) {
        // Only the literal key is looked up; Firestore reads a dotted name such as "a.b" as a
        // nested field path.
        return data == null ? null : data.get(field);
    }
}
