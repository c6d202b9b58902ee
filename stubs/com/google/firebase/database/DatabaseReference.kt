// Stand-in for the Firebase Realtime Database client's DatabaseReference (not served by any registry here).
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

/**
 * Writes apply at once and return tasks that are already finished, whereas the real client
 * finishes them only after the server confirms.
 */
class DatabaseReference internal constructor(db: FirebaseDatabase, path: List<String>) : Query(db, path) {
    val key: String?
        get() = path.lastOrNull()

    fun child(pathString: String): DatabaseReference = DatabaseReference(db, path + splitPath(pathString))

    fun setValue(value: Any?): Task<Void> {
        db.write(path, normalize(value))
        return done()
    }

    fun updateChildren(update: Map<String, Any?>): Task<Void> {
        update.forEach { (key, value) -> db.write(path + splitPath(key), normalize(value)) }
        return done()
    }

    private fun done(): Task<Void> = TaskCompletionSource<Void>().apply { setResult(null) }.task
}
