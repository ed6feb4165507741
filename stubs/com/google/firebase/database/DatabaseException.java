// Stand-in for the Firebase Realtime Database exception type (FirebaseUI logs it from DatabaseError.toException).
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    DatabaseException(String message) {
        super(message);
    }
}
