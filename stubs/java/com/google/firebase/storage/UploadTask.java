// Stand-in for Firebase Cloud Storage (not served here): the finished upload of putBytes.
package com.google.firebase.storage;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }

    UploadTask(TaskSnapshot snapshot) {
        super(snapshot);
    }
}
