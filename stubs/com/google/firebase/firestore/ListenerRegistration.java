// Stand-in for Cloud Firestore's ListenerRegistration: the handle of a snapshot listener of the in-memory store.
package com.google.firebase.firestore;

public interface ListenerRegistration {

    void remove();
}
