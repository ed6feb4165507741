// Stand-in for Cloud Firestore's FieldValue: a marker the in-memory store replaces by the write's time.
package com.google.firebase.firestore;

public final class FieldValue {

    private FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue();
    }
}
