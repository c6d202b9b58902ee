// Stand-in for the Firebase Realtime Database client's Query (not served by any registry here): a location
// with an order (by key unless orderByChild) and optional inclusive bounds on it.
@file:Suppress("UNCHECKED_CAST")

package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

/**
 * Bounds here can only be strings, so with orderByChild a numeric child value always ranks below
 * any bound and is dropped by startAt. The real client also takes number and boolean bounds and
 * offers limits such as limitToFirst. Here get() reads only the local tree.
 */
open class Query internal constructor(
    internal val db: FirebaseDatabase,
    internal val path: List<String>,
    private val index: String? = null,
    private val start: String? = null,
    private val end: String? = null,
) {
    fun orderByChild(path: String): Query = Query(db, this.path, path, start, end)

    fun orderByKey(): Query = Query(db, path, null, start, end)

    fun startAt(value: String): Query = Query(db, path, index, value, end)

    fun endAt(value: String): Query = Query(db, path, index, start, value)

    fun equalTo(value: String): Query = Query(db, path, index, value, value)

    fun get(): Task<DataSnapshot> {
        val source = TaskCompletionSource<DataSnapshot>()
        postMain { source.setResult(DataSnapshot(path.lastOrNull(), read())) }
        return source.task
    }

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        db.attach(Registration(this, listener))
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        db.attach(Registration(this, listener, once = true))
    }

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        db.attach(Registration(this, listener))
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) = db.detach(path, listener)

    fun removeEventListener(listener: ChildEventListener) = db.detach(path, listener)

    // The data this query selects, its children in query order.
    internal fun read(): Any? {
        val node = db.read(path)
        if (index == null && start == null && end == null) return node
        val children = node as? Node ?: return null
        val indexValue = { e: Map.Entry<String, Any?> -> if (index == null) e.key else valueAt(e.value, splitPath(index)) }
        val compare = { a: Any?, b: String ->
            if (index == null) KeyOrder.compare(a as String, b) else compareIndexValues(a, b)
        }
        return children.entries
            .filter { e -> (start == null || compare(indexValue(e), start) >= 0) && (end == null || compare(indexValue(e), end) <= 0) }
            .sortedWith { a, b -> compareIndexValues(indexValue(a), indexValue(b)).takeIf { index != null && it != 0 } ?: KeyOrder.compare(a.key, b.key) }
            .associateTo(LinkedHashMap<String, Any?>()) { it.key to it.value }
            .takeIf { it.isNotEmpty() }
    }
}
