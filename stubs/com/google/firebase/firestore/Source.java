// Stand-in for Cloud Firestore's Source: the in-memory store is both server and cache.
package com.google.firebase.firestore;

public enum Source {
    /**
     * This stub has only DEFAULT, whereas Firestore also has SERVER and CACHE.
     */
    DEFAULT
}
