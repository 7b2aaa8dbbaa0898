// Stand-in for firebase-auth's sign-in result (nobody is signed in, see FirebaseAuth).
package com.google.firebase.auth;

/**
 * Has none of the library's getters, such as getUser.
 */
public interface AuthResult {
}
