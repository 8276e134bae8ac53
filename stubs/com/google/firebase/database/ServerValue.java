// Stand-in for Firebase Realtime Database's ServerValue: increment(delta) adds delta to the number stored where it
// is written, at the moment of the write (see Query.write); a place without a number gets delta.
package com.google.firebase.database;

public class ServerValue {
    final double delta;

    private ServerValue(double delta) {
        this.delta = delta;
    }

    /**
     * The increment counts only as a path's whole written value: nested inside a map it is stored
     * as null, unlike the library.
     */
    public static Object increment(double delta) {
        return new ServerValue(delta);
    }
}
