// Stand-in for Firebase Realtime Database's FirebaseDatabase (that library is not served here):
// a database host that is not rebuilt; it hands out references that nothing here reads or writes.
package com.google.firebase.database;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        // Unlike Firebase, needs no FirebaseApp.
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference();
    }
}
