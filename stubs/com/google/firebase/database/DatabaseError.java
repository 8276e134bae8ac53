// Stand-in for Firebase Realtime Database's DatabaseError: the in-memory tree never fails, so nothing creates one.
package com.google.firebase.database;

public class DatabaseError {
}
