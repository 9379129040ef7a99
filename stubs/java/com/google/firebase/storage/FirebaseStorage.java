// Stand-in for Firebase Cloud Storage (not served here): keeps uploaded bytes in memory by path.
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

/** One store per process; objects are keyed by bucket and path. */
public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private final Map<String, byte[]> objects = new HashMap<>();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** Accepts "gs://bucket" or "gs://bucket/some/path". */
    public StorageReference getReferenceFromUrl(String url) {
        if (url == null || !url.startsWith("gs://") || url.length() == "gs://".length()) {
            throw new IllegalArgumentException("Not a gs:// url: " + url);
        }
        String rest = url.substring("gs://".length());
        int slash = rest.indexOf('/');
        if (slash < 0) {
            return new StorageReference(this, rest, "");
        }
        return new StorageReference(this, rest.substring(0, slash), "").child(rest.substring(slash + 1));
    }

    synchronized void put(String key, byte[] bytes) {
        objects.put(key, bytes.clone());
    }

    /** A copy of the stored bytes, or null. */
    synchronized byte[] get(String key) {
        byte[] bytes = objects.get(key);
        return bytes == null ? null : bytes.clone();
    }
}
