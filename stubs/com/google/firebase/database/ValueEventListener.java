// Stand-in for the Firebase Realtime Database listener interface (com.google.firebase.database), served by the
// in-memory FirebaseDatabase stand-in.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
