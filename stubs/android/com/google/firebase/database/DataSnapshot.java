// Stand-in for com.google.firebase.database.DataSnapshot (firebase-database): the value read at one path.
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** The value, or null when the path holds none. */
    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(value);
    }
}
