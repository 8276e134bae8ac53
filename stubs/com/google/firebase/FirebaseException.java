// Stand-in for Firebase's FirebaseException (no registry here serves Firebase): the error that the Auth stand-in fails with.
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
