/*
 * Stand-in for the Firebase Realtime Database (not served by any registry, and its server can't
 * be had): a small working database in memory. The tree holds maps (TreeMap, so children come in
 * key order) with String, Long, Double and Boolean leaves; an empty map is no node at all. Writes
 * take effect at once; listeners hear of them later, on the main looper, as Firebase delivers
 * events.
 */
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    // As on a device, where one process runs one application, the tree and the listeners belong
    // to the running Application. Under Robolectric each test gets a fresh Application, so each
    // test starts with an empty database, and listeners of earlier tests never fire. Only the
    // current application's state is held, so the activities of finished tests can be collected;
    // with no application there is one shared state.
    private static Application owner;
    private static FirebaseDatabase instance;

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        Application application = ActivityThread.currentApplication();
        if (instance == null || application != owner) {
            owner = application;
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    Object read(String path) {
        Object node = root;
        for (String key : keys(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    // Writes each value (already in tree form) at its path, then tells the listeners.
    void write(Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            root = with(root, keys(entry.getKey()), 0, entry.getValue());
        }
        for (Registration registration : new ArrayList<>(registrations)) {
            registration.refresh();
        }
    }

    void listen(Query query, Object listener) {
        Registration registration = new Registration(query, listener);
        registrations.add(registration);
        registration.refresh();
    }

    void readOnce(Query query, ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(query.ref(), query.value(read(query.path)));
        post(() -> listener.onDataChange(snapshot));
    }

    // Through a reference (or any query in key order without a filter) the listener goes from
    // every query at that path; through another query only from the same query.
    void unlisten(Query query, Object listener) {
        registrations.removeIf(registration -> registration.listener == listener
                && registration.query.path.equals(query.path)
                && (query.isDefault() || query.sameAs(registration.query)));
    }

    // The keys along a path such as "Poems/___backup"; empty ones (from "/" at either end) are skipped.
    static String[] keys(String path) {
        return Arrays.stream(path.split("/")).filter(key -> !key.isEmpty()).toArray(String[]::new);
    }

    // A copy of node with value at the given keys; nodes that end up empty are dropped.
    private static Object with(Object node, String[] keys, int index, Object value) {
        if (index == keys.length) {
            return value;
        }
        Map<String, Object> copy = new TreeMap<>();
        if (node instanceof Map) {
            copy.putAll(asMap(node));
        }
        Object child = with(copy.get(keys[index]), keys, index + 1, value);
        if (child == null) {
            copy.remove(keys[index]);
        } else {
            copy.put(keys[index], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    // A copy of value in tree form: integral numbers become Long, others Double; maps and objects
    // (through their public getters, getUser_name -> user_name) become maps; nulls are left out.
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (!(value instanceof Double || value instanceof Float)) {
                return ((Number) value).longValue();
            }
            boolean integral = number == Math.rint(number) && Math.abs(number) < 9e18;
            return integral ? (Object) (long) number : (Object) number;
        }
        Map<String, Object> node = new TreeMap<>();
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    // Non-String map keys are turned into strings here, where Firebase refuses
                    // them.
                    node.put(String.valueOf(entry.getKey()), toTree(entry.getValue()));
                }
            } else {
                // Only get-prefixed getters are read, so "is" getters are ignored and a List
                // leaves nothing. Firebase reads both kinds of getter and public fields, and it
                // stores lists.
                for (Method method : value.getClass().getMethods()) {
                    if (isAccessor(method, "get", 0) && !method.getName().equals("getClass")) {
                        node.put(property(method), toTree(method.invoke(value)));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't store " + value.getClass().getName(), e);
        }
        node.values().removeIf(Objects::isNull);
        return node.isEmpty() ? null : node;
    }

    static boolean isAccessor(Method method, String prefix, int parameters) {
        return method.getName().startsWith(prefix) && method.getName().length() > prefix.length()
                && method.getParameterCount() == parameters && !Modifier.isStatic(method.getModifiers());
    }

    // The property of a getter or setter: its name less the prefix, first letter lower-cased.
    static String property(Method method) {
        String name = method.getName().substring(3);
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // A listener on a query, with what it has been told so far.
    private final class Registration {

        final Query query;
        final Object listener;
        private Object shown;
        private boolean told;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }

        // Tells the listener what changed in the query's result since it was last told.
        void refresh() {
            Object node = read(query.path);
            if (listener instanceof ValueEventListener) {
                Object value = query.value(node);
                if (!told || !Objects.equals(value, shown)) {
                    DataSnapshot snapshot = new DataSnapshot(query.ref(), value);
                    deliver(() -> ((ValueEventListener) listener).onDataChange(snapshot));
                }
                shown = value;
                told = true;
                return;
            }
            ChildEventListener childListener = (ChildEventListener) listener;
            Map<String, Object> before = asMap(shown);
            Map<String, Object> now = query.children(node);
            for (Map.Entry<String, Object> entry : before.entrySet()) {
                if (!now.containsKey(entry.getKey())) {
                    DataSnapshot snapshot = snapshot(entry);
                    deliver(() -> childListener.onChildRemoved(snapshot));
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> entry : now.entrySet()) {
                Object old = before.get(entry.getKey());
                DataSnapshot snapshot = snapshot(entry);
                String previousChildName = previous;
                if (old == null) {
                    deliver(() -> childListener.onChildAdded(snapshot, previousChildName));
                } else if (!old.equals(entry.getValue())) {
                    deliver(() -> childListener.onChildChanged(snapshot, previousChildName));
                }
                previous = entry.getKey();
            }
            shown = now;
        }

        private DataSnapshot snapshot(Map.Entry<String, Object> child) {
            return new DataSnapshot(query.ref().child(child.getKey()), child.getValue());
        }

        // Events for a listener that has been removed meanwhile are dropped.
        private void deliver(Runnable event) {
            post(() -> {
                if (registrations.contains(this)) {
                    event.run();
                }
            });
        }
    }
}
