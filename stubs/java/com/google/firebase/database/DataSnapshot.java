// Stand-in for Firebase Realtime Database (not served here): an immutable copy of one node.
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    /** value is already a private copy made by the database. */
    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    /**
     * A map node comes back as a fresh HashMap (deeply copied, nested nodes are HashMaps too), a
     * leaf as the stored object, a missing node as null.
     */
    public Object getValue() {
        return FirebaseDatabase.deepCopy(value);
    }
}
