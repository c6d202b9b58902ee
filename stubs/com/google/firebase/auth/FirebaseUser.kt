// Stand-in for the Firebase Authentication client's FirebaseUser (not served by any registry here).
package com.google.firebase.auth

class FirebaseUser internal constructor(val uid: String, val email: String?)
