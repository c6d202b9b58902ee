// Stand-in for the Firebase Realtime Database client's DataSnapshot (not served by any registry here):
// an unchanging view of the data at one location.
@file:Suppress("UNCHECKED_CAST")

package com.google.firebase.database

class DataSnapshot internal constructor(val key: String?, private val node: Any?) {
    val value: Any?
        get() = copy(node)

    val children: Iterable<DataSnapshot>
        get() = (node as? Node)?.map { (k, v) -> DataSnapshot(k, v) } ?: emptyList()

    val childrenCount: Long
        get() = (node as? Node)?.size?.toLong() ?: 0L

    fun exists(): Boolean = node != null

    fun hasChildren(): Boolean = node is Map<*, *>

    fun child(path: String): DataSnapshot {
        val segments = splitPath(path)
        return if (segments.isEmpty()) this else DataSnapshot(segments.last(), valueAt(node, segments))
    }

    // Like the real client: numbers convert between numeric types, anything else must already be of the type.
    fun <T : Any> getValue(valueType: Class<T>): T? {
        val v = value ?: return null
        val type = valueType.kotlin.javaObjectType
        val result: Any = when {
            type.isInstance(v) -> v
            v is Number && type == Int::class.javaObjectType -> v.toInt()
            v is Number && type == Long::class.javaObjectType -> v.toLong()
            v is Number && type == Double::class.javaObjectType -> v.toDouble()
            else -> throw DatabaseException("Failed to convert value of type ${v.javaClass.name} to ${type.simpleName}")
        }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    private fun copy(n: Any?): Any? =
        if (n is Map<*, *>) n.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, v) -> k.toString() to copy(v) } else n
}
