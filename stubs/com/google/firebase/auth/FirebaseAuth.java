// Stand-in for firebase-auth (not served by Maven Central). Sign-in services are not rebuilt here:
// this one signs nobody in, so every credential is refused.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private String languageCode;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        // Always fails, whatever the code; the library checks the credential with its server.
        return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                "Phone sign-in is not available"));
    }
}
