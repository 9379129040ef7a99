// Stand-in for Firebase Realtime Database (not served here): the in-memory tree never fails, so
// no error is ever made; the type exists for ValueEventListener.onCancelled.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
