// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-memory tree of Query.
// Writes complete at once; their Tasks come from play-services-tasks.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path, null, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String part : pathString.split("/")) {
            if (!part.isEmpty()) childPath.add(part);
        }
        return new DatabaseReference(childPath);
    }

    public Task<Void> setValue(Object value) {
        write(Collections.singletonMap(path, value));
        return Tasks.forResult(null);
    }

    /**
     * Paths are written in the map's order, and a later one overwrites an earlier one; the library
     * throws DatabaseException when one path in an update is an ancestor of another.
     */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            values.put(child(entry.getKey()).path, entry.getValue());
        }
        write(values);
        return Tasks.forResult(null);
    }
}
