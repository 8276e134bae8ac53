// Stand-in for Firebase Auth's PhoneAuthCredential: a verification id with the code typed for it.
package com.google.firebase.auth;

public class PhoneAuthCredential {
    final String verificationId;
    final String smsCode;
    final String phoneNumber;

    PhoneAuthCredential(String verificationId, String smsCode, String phoneNumber) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
        this.phoneNumber = phoneNumber;
    }
}
