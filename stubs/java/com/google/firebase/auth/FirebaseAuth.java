// Stand-in for Firebase Authentication (not served here): holds the signed-in user in memory.
package com.google.firebase.auth;

/**
 * One instance per process. Nobody is signed in at start; {@link #signInWithUid} (a stand-in
 * member, since the app itself never signs in) makes a user current, {@link #signOut} clears it.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    /** Callback the app declares for auth changes (it never registers one). */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Stand-in only: makes a user with this uid the current user. */
    public void signInWithUid(String uid) {
        currentUser = new FirebaseUser(uid);
    }

    public void signOut() {
        currentUser = null;
    }
}
