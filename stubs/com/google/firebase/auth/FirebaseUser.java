// Stand-in for Firebase Auth's FirebaseUser: a user signed in by phone; the same phone always gives the same uid.
package com.google.firebase.auth;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseUser {
    private final String phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getUid() {
        // The uid is derived from the phone number, where the library's uid is assigned by the
        // server.
        return UUID.nameUUIDFromBytes(phoneNumber.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
