// Stand-in for Firebase Cloud Storage (not served here): a bucket and path into the in-memory store.
package com.google.firebase.storage;

import java.io.FileNotFoundException;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String bucket;
    /** Without leading or trailing '/'; "" for the bucket root. */
    private final String path;

    StorageReference(FirebaseStorage storage, String bucket, String path) {
        this.storage = storage;
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (!part.isEmpty()) {
                if (joined.length() > 0) {
                    joined.append('/');
                }
                joined.append(part);
            }
        }
        return new StorageReference(storage, bucket, joined.toString());
    }

    /** The path inside the bucket, starting with '/' (FirebaseImageLoader uses it as cache id). */
    public String getPath() {
        return "/" + path;
    }

    /** Stores a copy of the bytes at once; the returned task has already succeeded. */
    public UploadTask putBytes(byte[] bytes) {
        storage.put(key(), bytes);
        return new UploadTask(new UploadTask.TaskSnapshot());
    }

    /** Read by FirebaseImageLoader; fails with FileNotFoundException when nothing is stored here. */
    public StreamDownloadTask getStream() {
        byte[] bytes = storage.get(key());
        if (bytes == null) {
            return new StreamDownloadTask(new FileNotFoundException("No object at gs://" + key()));
        }
        return new StreamDownloadTask(new StreamDownloadTask.TaskSnapshot(bytes));
    }

    private String key() {
        return bucket + "/" + path;
    }
}
