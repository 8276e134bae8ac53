// Stand-in for Firebase Auth, a plain sign-in service without a server: it signs in with a code
// that PhoneAuthProvider issued; the signed-in user lives as long as the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        PhoneAuthCredential issued = PhoneAuthProvider.issued.get(credential.verificationId);
        if (issued == null || !issued.smsCode.equals(credential.smsCode)) {
            // The library fails here with FirebaseAuthInvalidCredentialsException; this stub gives
            // a plain FirebaseException.
            return Tasks.forException(new FirebaseException("The verification code is invalid"));
        }
        currentUser = new FirebaseUser(issued.phoneNumber);
        return Tasks.forResult(null);
    }
}
