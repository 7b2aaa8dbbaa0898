// Stand-in for firebase-auth's phone credential: the verification id and the code the user typed.
package com.google.firebase.auth;

/**
 * Does not extend AuthCredential, as the library's class does.
 */
public class PhoneAuthCredential {
    private final String verificationId;
    private final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }

    public String getSmsCode() {
        return smsCode;
    }
}
