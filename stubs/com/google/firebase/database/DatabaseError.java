// Stand-in for the Firebase Realtime Database error passed to onCancelled. The in-memory FirebaseDatabase
// stand-in has no rules and no network, so it never cancels a listener and never creates one of these;
// FirebaseUI's adapters call toException on it.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error");
    }
}
