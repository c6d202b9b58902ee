// Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database, not served by
// any registry here): the in-process tree's helpers - stored values, paths and Firebase's ordering.
@file:Suppress("UNCHECKED_CAST")

package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import java.util.TreeMap

// A node is a String, Long, Double, Boolean or a non-empty map of them; null means absent.
internal typealias Node = Map<String, Any?>

internal fun splitPath(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

internal fun List<String>.startsWith(prefix: List<String>) = size >= prefix.size && subList(0, prefix.size) == prefix

internal fun postMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

// Keys that are 32-bit integers come first, in numeric order, then all other keys as strings.
internal val KeyOrder = Comparator<String> { a, b ->
    val x = intKey(a)
    val y = intKey(b)
    when {
        x != null && y != null -> x.compareTo(y).takeIf { it != 0 } ?: a.compareTo(b)
        x != null -> -1
        y != null -> 1
        else -> a.compareTo(b)
    }
}

private val INT_KEY = Regex("-?\\d{1,10}")

private fun intKey(key: String): Int? = if (INT_KEY.matches(key)) key.toIntOrNull() else null

// orderByChild order: absent, false, true, numbers, strings, maps.
private fun rank(value: Any?) = when (value) {
    null -> 0
    false -> 1
    true -> 2
    is Number -> 3
    is String -> 4
    else -> 5
}

internal fun compareIndexValues(a: Any?, b: Any?): Int {
    val byRank = rank(a).compareTo(rank(b))
    return when {
        byRank != 0 -> byRank
        a is Number -> a.toDouble().compareTo((b as Number).toDouble())
        a is String -> a.compareTo(b as String)
        else -> 0
    }
}

internal fun normalize(value: Any?): Any? = when (value) {
    null, is String, is Boolean, is Long, is Double -> value
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toDouble()
    is Map<*, *> -> TreeMap<String, Any?>(KeyOrder).apply {
        value.forEach { (k, v) -> normalize(v)?.let { put(k.toString(), it) } }
    }.takeIf { it.isNotEmpty() }
    is List<*> -> normalize(value.withIndex().associate { (i, v) -> i.toString() to v })
    else -> throw DatabaseException("Failed to convert value of type ${value.javaClass.name}")
}

internal fun valueAt(node: Any?, path: List<String>): Any? = path.fold(node) { n, key -> (n as? Node)?.get(key) }

// Returns a new tree with value at path; the maps of the old tree are never changed.
internal fun withValue(node: Any?, path: List<String>, value: Any?): Any? {
    if (path.isEmpty()) return value
    val map = TreeMap<String, Any?>(KeyOrder)
    (node as? Node)?.let { map.putAll(it) }
    val child = withValue(map[path[0]], path.drop(1), value)
    if (child == null) map.remove(path[0]) else map[path[0]] = child
    return map.takeIf { it.isNotEmpty() }
}

// One attached listener: it is told what changed since the data it was last given.
internal class Registration(val query: Query, val listener: Any, private val once: Boolean = false) {
    var active = true
    private var delivered = false
    private var last: Any? = null

    fun refresh() {
        if (!active) return
        val now = query.read()
        if (delivered && now == last) return
        val before = last as? Node ?: emptyMap()
        last = now
        delivered = true
        when (listener) {
            is ValueEventListener -> {
                if (once) query.db.detach(this)
                listener.onDataChange(DataSnapshot(query.path.lastOrNull(), now))
            }
            is ChildEventListener -> {
                val after = now as? Node ?: emptyMap()
                (before.keys - after.keys).forEach { listener.onChildRemoved(DataSnapshot(it, before[it])) }
                var previous: String? = null
                for ((key, value) in after) {
                    if (key !in before) listener.onChildAdded(DataSnapshot(key, value), previous)
                    else if (before[key] != value) listener.onChildChanged(DataSnapshot(key, value), previous)
                    previous = key
                }
            }
        }
    }
}
