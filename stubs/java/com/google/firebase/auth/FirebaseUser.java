// Stand-in for Firebase Authentication's user (not served here): just the uid.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        if (uid == null || uid.isEmpty()) {
            throw new IllegalArgumentException("uid must not be empty");
        }
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
