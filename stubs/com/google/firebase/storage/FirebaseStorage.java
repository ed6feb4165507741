// Stand-in for Firebase Storage's FirebaseStorage: the bucket is a folder on this machine
// (java.io.tmpdir/storage-standin).
package com.google.firebase.storage;

public class FirebaseStorage {

    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
