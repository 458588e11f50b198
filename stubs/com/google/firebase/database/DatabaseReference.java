// Stand-in for Firebase Realtime Database's DatabaseReference (that library is not served here).
package com.google.firebase.database;

public class DatabaseReference {

    DatabaseReference() {
    }
}
