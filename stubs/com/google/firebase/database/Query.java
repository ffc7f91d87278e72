/*
 * Stand-in for the Firebase Realtime Database's Query (not served by any registry): the children
 * of a path in key order or in the order of one child's value, optionally only those equal to a
 * value. Values order as Firebase orders them: missing first, then false, true, numbers (as
 * numbers, whatever their Java type), strings, then maps; ties by key.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {

    final FirebaseDatabase database;
    final String path;
    private final String orderBy;
    private final boolean filtered;
    private final Object equalValue;

    Query(FirebaseDatabase database, String path, String orderBy, boolean filtered, Object equalValue) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.filtered = filtered;
        this.equalValue = equalValue;
    }

    /**
     * Replaces any earlier ordering, whereas the real Query throws IllegalArgumentException when a
     * second orderBy call is made.
     */
    public Query orderByKey() {
        return new Query(database, path, null, filtered, equalValue);
    }

    /**
     * Likewise replaces an earlier ordering, where Firebase throws instead.
     */
    public Query orderByChild(String path) {
        return new Query(database, this.path, path, filtered, equalValue);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderBy, true, value);
    }

    public Query equalTo(double value) {
        return new Query(database, path, orderBy, true, FirebaseDatabase.toTree(value));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.listen(this, listener);
        return listener;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.readOnce(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unlisten(this, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(this, listener);
    }

    DatabaseReference ref() {
        return new DatabaseReference(database, path);
    }

    boolean isDefault() {
        return orderBy == null && !filtered;
    }

    boolean sameAs(Query other) {
        return Objects.equals(orderBy, other.orderBy) && filtered == other.filtered
                && Objects.equals(equalValue, other.equalValue);
    }

    // The matching children of node, in this query's order.
    Map<String, Object> children(Object node) {
        List<Map.Entry<String, Object>> entries = new ArrayList<>(FirebaseDatabase.asMap(node).entrySet());
        entries.removeIf(entry -> filtered && compare(orderValue(entry), equalValue) != 0);
        entries.sort((a, b) -> {
            int order = compare(orderValue(a), orderValue(b));
            return order != 0 ? order : a.getKey().compareTo(b.getKey());
        });
        Map<String, Object> children = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) {
            children.put(entry.getKey(), entry.getValue());
        }
        return children;
    }

    // What a value listener sees: the node itself, or only the matching children when filtered.
    Object value(Object node) {
        if (isDefault() || !(node instanceof Map)) {
            return node;
        }
        Map<String, Object> children = children(node);
        return children.isEmpty() ? null : children;
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        if (orderBy == null) {
            // Keys compare here as plain strings, so "10" sorts before "9"; Firebase puts keys
            // that parse as 32-bit integers first, in numeric order, then the other keys.
            return child.getKey();
        }
        Object value = child.getValue();
        for (String key : FirebaseDatabase.keys(orderBy)) {
            value = FirebaseDatabase.asMap(value).get(key);
        }
        return value;
    }

    private static int compare(Object a, Object b) {
        int order = Integer.compare(rank(a), rank(b));
        if (order != 0) {
            return order;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        }
        return value instanceof Number ? 3 : value instanceof String ? 4 : 5;
    }
}
