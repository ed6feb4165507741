// Stand-in for Cloud Firestore's MetadataChanges: the in-memory store has no metadata-only changes to include.
package com.google.firebase.firestore;

public enum MetadataChanges {
    EXCLUDE
}
