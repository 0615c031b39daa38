// Stand-in for com.google.firebase:firebase-database (no registry here serves it): only the members the app calls.
// Values come from the app's SharedPreferences file "firebase_database", one key per database path
// (e.g. "url"), so a test or a local setting can point them at this machine.
package com.google.firebase.database;

import android.content.Context;

import com.google.firebase.FirebaseApp;

public class FirebaseDatabase {
    private final Context context;

    private FirebaseDatabase(Context context) {
        this.context = context;
    }

    /** The database of the default FirebaseApp (throws when it is not initialised, like the real one). */
    public static FirebaseDatabase getInstance() {
        return new FirebaseDatabase(FirebaseApp.getInstance().getApplicationContext());
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(context, "");
    }
}
