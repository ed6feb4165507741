// Stand-in for Cloud Firestore's EventListener: the callback of the in-memory store's snapshot listeners.
package com.google.firebase.firestore;

public interface EventListener<T> {

    void onEvent(T value, FirebaseFirestoreException error);
}
