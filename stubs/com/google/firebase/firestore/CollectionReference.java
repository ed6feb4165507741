// Stand-in for Cloud Firestore's CollectionReference: a collection path of the in-memory store.
package com.google.firebase.firestore;

import java.util.Objects;

public class CollectionReference extends Query {

    CollectionReference(String path) {
        super(path);
    }

    /**
     * Any path is accepted here. Firestore throws for a path that names a collection.
     */
    public DocumentReference document(String documentPath) {
        Objects.requireNonNull(documentPath, "Provided document path must not be null.");
        return new DocumentReference(path + "/" + documentPath);
    }
}
