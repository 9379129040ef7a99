// Stand-in for Firebase Cloud Storage (not served here): the finished download of getStream,
// awaited by FirebaseImageLoader (firebase-ui-storage) with Tasks.await.
package com.google.firebase.storage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class StreamDownloadTask extends StorageTask<StreamDownloadTask.TaskSnapshot> {

    public static class TaskSnapshot {
        private final byte[] bytes;

        TaskSnapshot(byte[] bytes) {
            this.bytes = bytes;
        }

        /** A new stream over the stored bytes. */
        public InputStream getStream() {
            return new ByteArrayInputStream(bytes);
        }
    }

    StreamDownloadTask(TaskSnapshot snapshot) {
        super(snapshot);
    }

    StreamDownloadTask(Exception failure) {
        super(failure);
    }
}
