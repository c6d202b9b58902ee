// Stand-in for the Firebase Authentication client's AuthResult (not served by any registry here).
package com.google.firebase.auth

class AuthResult internal constructor(val user: FirebaseUser?)
