// Stand-in for the Firebase Authentication client (com.google.firebase:firebase-auth, not served by any
// registry here): accounts created through it are kept in memory in this process and passwords are checked.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.UUID

/**
 * Sign-in state is not persisted and is lost when the process ends, and every task is already
 * finished when it is returned. Failures are plain Exception, unlike the real client, which raises
 * FirebaseAuthException subclasses.
 */
class FirebaseAuth private constructor() {
    private class Account(val user: FirebaseUser, val password: String)

    private val accounts = HashMap<String, Account>()

    var currentUser: FirebaseUser? = null
        private set

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email.lowercase()]
        return when {
            account == null -> failed("There is no user record corresponding to this identifier. The user may have been deleted.")
            account.password != password -> failed("The password is invalid or the user does not have a password.")
            else -> signedIn(account.user)
        }
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (accounts.containsKey(email.lowercase())) {
            return failed("The email address is already in use by another account.")
        }
        val user = FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email)
        accounts[email.lowercase()] = Account(user, password)
        return signedIn(user)
    }

    fun signOut() {
        currentUser = null
    }

    private fun signedIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return TaskCompletionSource<AuthResult>().apply { setResult(AuthResult(user)) }.task
    }

    private fun failed(message: String): Task<AuthResult> =
        TaskCompletionSource<AuthResult>().apply { setException(Exception(message)) }.task

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
