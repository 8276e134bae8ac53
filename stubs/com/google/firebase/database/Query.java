// Stand-in for Firebase Realtime Database's Query, and the in-memory tree behind it: one per process.
// A write never changes a stored map: it copies the maps along its path, so a snapshot stays as it was read.
// Listeners are called on the main looper, as the real client calls them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {
    private static Object root;
    private static final List<Map.Entry<Query, ValueEventListener>> listeners = new ArrayList<>();

    final List<String> path;
    private final String orderBy;
    private final Double startAt;

    Query(List<String> path, String orderBy, Double startAt) {
        this.path = path;
        this.orderBy = orderBy;
        this.startAt = startAt;
    }

    public Query orderByChild(String key) {
        return new Query(path, key, startAt);
    }

    public Query startAt(double value) {
        return new Query(path, orderBy, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Map.Entry<Query, ValueEventListener> registration = new AbstractMap.SimpleEntry<>(this, listener);
        listeners.add(registration);
        deliver(registration);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        deliver(new AbstractMap.SimpleEntry<>(this, listener));
    }

    public void removeEventListener(ValueEventListener listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            Map.Entry<Query, ValueEventListener> registration = listeners.get(i);
            if (registration.getValue() == listener && registration.getKey().path.equals(path)) {
                listeners.remove(i);
            }
        }
    }

    /**
     * Writes each value at its path (an increment adds to the number stored there), then tells every listener at,
     * above or under one of those paths.
     */
    static void write(Map<List<String>, Object> values) {
        for (Map.Entry<List<String>, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof ServerValue) {
                Object stored = new Query(entry.getKey(), null, null).snapshot().getValue();
                value = (stored instanceof Number ? ((Number) stored).doubleValue() : 0) + ((ServerValue) value).delta;
            }
            root = put(root, entry.getKey(), 0, toTree(value));
        }
        for (Map.Entry<Query, ValueEventListener> registration : new ArrayList<>(listeners)) {
            for (List<String> changed : values.keySet()) {
                if (startsWith(changed, registration.getKey().path) || startsWith(registration.getKey().path, changed)) {
                    deliver(registration);
                    break;
                }
            }
        }
    }

    private static boolean startsWith(List<String> path, List<String> prefix) {
        return path.size() >= prefix.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    private static void deliver(final Map.Entry<Query, ValueEventListener> registration) {
        final DataSnapshot snapshot = registration.getKey().snapshot();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                registration.getValue().onDataChange(snapshot);
            }
        });
    }

    private DataSnapshot snapshot() {
        Object value = root;
        for (String part : path) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(part) : null;
        }
        if (orderBy != null && value instanceof Map) {
            List<DataSnapshot> children = new ArrayList<>();
            for (DataSnapshot child : new DataSnapshot(null, value).getChildren()) {
                Object order = child.child(orderBy).getValue();
                // Children whose orderBy value is missing or not a number are dropped, even with
                // no startAt; the library keeps them, sorting nulls and booleans before the
                // numbers, and strings and maps after them.
                if (order instanceof Number && (startAt == null || ((Number) order).doubleValue() >= startAt)) {
                    children.add(child);
                }
            }
            Collections.sort(children, new Comparator<DataSnapshot>() {
                @Override
                public int compare(DataSnapshot a, DataSnapshot b) {
                    return Double.compare(((Number) a.child(orderBy).getValue()).doubleValue(),
                            ((Number) b.child(orderBy).getValue()).doubleValue());
                }
            });
            Map<String, Object> ordered = new LinkedHashMap<>();
            for (DataSnapshot child : children) {
                ordered.put(child.getKey(), child.getValue());
            }
            value = ordered;
        }
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), value);
    }

    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        Map<String, Object> copy = new TreeMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                copy.put((String) entry.getKey(), entry.getValue());
            }
        }
        Object child = put(copy.get(path.get(index)), path, index + 1, value);
        if (child == null) copy.remove(path.get(index));
        else copy.put(path.get(index), child);
        return copy.isEmpty() ? null : copy;
    }

    /** Turns a value into the tree's own kinds: a Map or a POJO (by its public fields) into a map of children. */
    private static Object toTree(Object value) {
        if (value == null || value instanceof Boolean || value instanceof String) return value;
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (number == Math.rint(number) && !Double.isInfinite(number)) return ((Number) value).longValue();
            return number;
        }
        Map<String, Object> children = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.put(String.valueOf(entry.getKey()), toTree(entry.getValue()));
            }
        } else {
            // Only public non-static fields are read, while the library also reads public getters
            // and honours @Exclude; a List, which the library stores as children 0, 1, 2, has no
            // public fields here, so it is written as null.
            for (java.lang.reflect.Field field : value.getClass().getFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
                try {
                    children.put(field.getName(), toTree(field.get(value)));
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        children.values().removeAll(Collections.singleton(null));
        return children.isEmpty() ? null : children;
    }
}
