// Stand-in for Firebase Cloud Storage (not served here): base of its tasks. The in-memory store
// finishes every operation at once, so a task is complete when made; it is a real
// com.google.android.gms.tasks.Task that forwards to one made by Tasks.forResult/forException.
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Executor;

public abstract class StorageTask<R> extends Task<R> {
    private final Task<R> done;

    StorageTask(R result) {
        done = Tasks.forResult(result);
    }

    StorageTask(Exception failure) {
        done = Tasks.forException(failure);
    }

    /** Always false: the work is finished before the task is returned. */
    public boolean isInProgress() {
        return false;
    }

    /** Always false: a finished task cannot be cancelled. */
    public boolean cancel() {
        return false;
    }

    @Override
    public boolean isComplete() {
        return done.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return done.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return done.isCanceled();
    }

    @Override
    public R getResult() {
        return done.getResult();
    }

    @Override
    public <X extends Throwable> R getResult(Class<X> type) throws X {
        return done.getResult(type);
    }

    @Override
    public Exception getException() {
        return done.getException();
    }

    /** The listener runs on the main thread. */
    @Override
    public Task<R> addOnSuccessListener(OnSuccessListener<? super R> listener) {
        done.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public Task<R> addOnSuccessListener(Executor executor, OnSuccessListener<? super R> listener) {
        done.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public Task<R> addOnSuccessListener(Activity activity, OnSuccessListener<? super R> listener) {
        done.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public Task<R> addOnFailureListener(OnFailureListener listener) {
        done.addOnFailureListener(listener);
        return this;
    }

    @Override
    public Task<R> addOnFailureListener(Executor executor, OnFailureListener listener) {
        done.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public Task<R> addOnFailureListener(Activity activity, OnFailureListener listener) {
        done.addOnFailureListener(activity, listener);
        return this;
    }
}
