// Stand-in for Firebase Auth's AuthResult: the result type of the FirebaseAuth stand-in's sign-in tasks.
package com.google.firebase.auth;

/**
 * Has no members; Firebase's AuthResult has getUser.
 */
public interface AuthResult {
}
