// Stand-in for Firebase Realtime Database's DataSnapshot: a node of the in-memory tree as it was when read.
// Values are Boolean, String, Long (integral numbers), Double, or a Map of children.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Keys are not checked here; the library throws DatabaseException for a path containing '.',
     * '#', '$', '[' or ']'.
     */
    public DataSnapshot child(String path) {
        String childKey = key;
        Object childValue = value;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            childKey = part;
            childValue = childValue instanceof Map ? ((Map<?, ?>) childValue).get(part) : null;
        }
        return new DataSnapshot(childKey, childValue);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }
}
