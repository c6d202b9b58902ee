// Stand-in for the Firebase Realtime Database client's DatabaseError (not served by any registry here);
// the in-process database never cancels a listener, so none is made.
package com.google.firebase.database

class DatabaseError internal constructor(val code: Int, val message: String)
