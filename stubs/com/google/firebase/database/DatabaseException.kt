// Stand-in for the Firebase Realtime Database client's DatabaseException (not served by any registry here).
package com.google.firebase.database

class DatabaseException internal constructor(message: String) : RuntimeException(message)
