// Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database, not served by
// any registry here): one in-process tree per database URL; listeners are called on the main looper.
package com.google.firebase.database

/**
 * Data lives only in memory, is never synced and is lost when the process ends. Reads of
 * .info/connected always give true, whereas the real client reports its actual server connection.
 */
class FirebaseDatabase private constructor() {
    private var root: Any? = null
    private val registrations = mutableListOf<Registration>()

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, splitPath(path))

    internal fun read(path: List<String>): Any? = if (path == INFO_CONNECTED) true else valueAt(root, path)

    internal fun write(path: List<String>, value: Any?) {
        root = withValue(root, path, value)
        registrations.filter { it.query.path.startsWith(path) || path.startsWith(it.query.path) }
            .forEach { postMain { it.refresh() } }
    }

    internal fun attach(registration: Registration) {
        registrations += registration
        postMain { registration.refresh() }
    }

    internal fun detach(registration: Registration) {
        registration.active = false
        registrations.remove(registration)
    }

    internal fun detach(path: List<String>, listener: Any) {
        registrations.filter { it.listener === listener && it.query.path == path }.forEach { detach(it) }
    }

    companion object {
        private val INFO_CONNECTED = listOf(".info", "connected")
        private val instances = HashMap<String, FirebaseDatabase>()

        @JvmStatic
        fun getInstance(url: String): FirebaseDatabase = instances.getOrPut(url) { FirebaseDatabase() }
    }
}
