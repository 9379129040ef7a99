// Stand-in for Firebase Realtime Database (not served here): keeps the tree in memory.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One tree per process, made of HashMaps (inner nodes) and other objects (leaves). Empty maps and
 * null values are not kept, as in Firebase. Listener callbacks are posted to the main thread.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final HashMap<String, Object> root = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    // ---- used by DatabaseReference ----

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        // Segments are not checked here, but Firebase throws a DatabaseException for a path
        // containing '.', '#', '$', '[' or ']'.
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts;
    }

    /** Writes each (path, value); a null value removes. Then notifies listeners whose value changed. */
    void write(Map<List<String>, Object> writes) {
        List<Registration> affected = new ArrayList<>();
        List<Object> before = new ArrayList<>();
        synchronized (this) {
            for (Registration r : registrations) {
                for (List<String> path : writes.keySet()) {
                    if (isPrefix(r.path, path) || isPrefix(path, r.path)) {
                        affected.add(r);
                        before.add(read(r.path));
                        break;
                    }
                }
            }
            for (Map.Entry<List<String>, Object> w : writes.entrySet()) {
                put(w.getKey(), normalize(w.getValue()));
            }
            for (int i = 0; i < affected.size(); i++) {
                Registration r = affected.get(i);
                Object after = read(r.path);
                if (!Objects.equals(before.get(i), after)) {
                    post(r, after);
                }
            }
        }
    }

    void addValueEventListener(List<String> path, ValueEventListener listener) {
        Registration r = new Registration(path, listener, false);
        synchronized (this) {
            registrations.add(r);
            post(r, read(path));
        }
    }

    void addListenerForSingleValueEvent(List<String> path, ValueEventListener listener) {
        synchronized (this) {
            post(new Registration(path, listener, true), read(path));
        }
    }

    synchronized void removeEventListener(List<String> path, ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.listener == listener && r.path.equals(path)) {
                registrations.remove(i);
            }
        }
    }

    // ---- tree ----

    /** A deep copy of the node at path, or null. Call with the lock held. */
    private Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        if (node instanceof Map && ((Map<?, ?>) node).isEmpty()) {
            return null;
        }
        return deepCopy(node);
    }

    /** value is already normalized. Call with the lock held. */
    @SuppressWarnings("unchecked")
    private void put(List<String> path, Object value) {
        if (path.isEmpty()) {
            root.clear();
            if (value instanceof Map) {
                root.putAll((Map<String, Object>) value);
            }
            return;
        }
        List<HashMap<String, Object>> parents = new ArrayList<>();
        HashMap<String, Object> node = root;
        for (int i = 0; i < path.size() - 1; i++) {
            parents.add(node);
            Object next = node.get(path.get(i));
            if (!(next instanceof HashMap)) {
                if (value == null) {
                    return; // nothing there to remove
                }
                next = new HashMap<String, Object>();
                node.put(path.get(i), next);
            }
            node = (HashMap<String, Object>) next;
        }
        String last = path.get(path.size() - 1);
        if (value == null) {
            node.remove(last);
        } else {
            node.put(last, value);
        }
        // drop parents left empty
        for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
            parents.get(i).remove(path.get(i));
            node = parents.get(i);
        }
    }

    /** Copies maps (string keys), dropping null values and empty maps; an empty result is null. */
    private static Object normalize(Object value) {
        // Leaves are stored and returned as the very object given. An Integer comes back as an
        // Integer, a List as a List and a custom object as itself. Firebase instead turns whole
        // numbers into Long, lists into index-keyed children and objects into maps.
        if (!(value instanceof Map)) {
            return value;
        }
        HashMap<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            Object child = normalize(e.getValue());
            if (child != null) {
                copy.put(String.valueOf(e.getKey()), child);
            }
        }
        return copy.isEmpty() ? null : copy;
    }

    static Object deepCopy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        HashMap<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            copy.put((String) e.getKey(), deepCopy(e.getValue()));
        }
        return copy;
    }

    private static boolean isPrefix(List<String> prefix, List<String> path) {
        return prefix.size() <= path.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    /** value is a private copy; delivery is skipped if a persistent listener was removed meanwhile. */
    private void post(final Registration r, final Object value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!r.once) {
                    synchronized (FirebaseDatabase.this) {
                        if (!registrations.contains(r)) {
                            return;
                        }
                    }
                }
                r.listener.onDataChange(new DataSnapshot(value));
            }
        });
    }

    private static final class Registration {
        final List<String> path;
        final ValueEventListener listener;
        final boolean once;

        Registration(List<String> path, ValueEventListener listener, boolean once) {
            this.path = path;
            this.listener = listener;
            this.once = once;
        }
    }
}
