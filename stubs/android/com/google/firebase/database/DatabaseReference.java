// Stand-in for com.google.firebase.database.DatabaseReference (firebase-database): a path whose value is
// read from the SharedPreferences file "firebase_database" (key = path, e.g. "url").
package com.google.firebase.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class DatabaseReference {
    private final Context context;
    private final String path;

    DatabaseReference(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(context, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /** Reads the value once and delivers it on the main thread, as the real client does. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Object value = context.getSharedPreferences("firebase_database", Context.MODE_PRIVATE).getAll().get(path);
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(new DataSnapshot(value)));
    }
}
