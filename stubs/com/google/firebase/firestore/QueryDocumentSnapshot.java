// Stand-in for Cloud Firestore's QueryDocumentSnapshot: a document found by a query of the in-memory store.
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {

    QueryDocumentSnapshot(String path, Map<String, Object> data) {
        super(path, data);
    }
}
