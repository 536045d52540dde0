// Stand-in for the ArangoDB server used by the project's tests and local runs: the in-memory
// documents. Databases and collections appear on first use; nothing is persisted.
package com.jetbrains.jbr.stubs.arangodb

internal typealias Doc = Map<String, Any?>

private val SYSTEM_ATTRIBUTES = setOf("_key", "_id", "_rev")

internal fun notFound() = ArangoError(404, 1202, "document not found")

/** Documents of one collection by _key, in insertion order. Stored documents are never mutated, only replaced. */
internal class Collection(val name: String, private val store: Store) {
    val docs = LinkedHashMap<String, Doc>()

    /** Inserts [body]; an existing _key is a conflict unless [overwriteMode] is update, replace or ignore. Returns (new, old). */
    fun insert(body: Doc, overwriteMode: String?): Pair<Doc, Doc?> {
        val key = if ("_key" in body) validKey(body["_key"]) else store.newKey { it in docs }
        val old = docs[key]
        val new = when {
            old == null -> stamp(key, body)
            overwriteMode == "update" -> stamp(key, merge(old, body))
            overwriteMode == "replace" -> stamp(key, body)
            overwriteMode == "ignore" -> return old to old
            else -> throw ArangoError(409, 1210, "unique constraint violated - in index primary of type primary over '_key'; conflicting key: $key")
        }
        docs[key] = new
        return new to old
    }

    /** Merges [patch] into the stored document [key] (nested objects merge, nulls are kept). Returns (new, old). */
    fun update(key: String, patch: Doc): Pair<Doc, Doc> {
        val old = docs[key] ?: throw notFound()
        val new = stamp(key, merge(old, patch))
        docs[key] = new
        return new to old
    }

    fun remove(key: String): Doc = docs.remove(key) ?: throw notFound()

    /** A document with _key, _id and a fresh _rev first, then the non-system attributes of [body]. */
    private fun stamp(key: String, body: Doc): Doc {
        val doc = linkedMapOf<String, Any?>("_key" to key, "_id" to "$name/$key", "_rev" to store.newRev())
        body.forEach { (k, v) -> if (k !in SYSTEM_ATTRIBUTES) doc[k] = v }
        return doc
    }

    private fun validKey(key: Any?): String {
        if (key !is String || key.isEmpty() || key.length > 254 || '/' in key) throw ArangoError(400, 1221, "illegal document key")
        return key
    }

    private fun merge(old: Doc, patch: Doc): Doc {
        val result = LinkedHashMap(old)
        patch.forEach { (k, v) ->
            val before = result[k]
            @Suppress("UNCHECKED_CAST")
            result[k] = if (v is Map<*, *> && before is Map<*, *>) merge(before as Doc, v as Doc) else v
        }
        return result
    }
}

/** All databases of the server: database name to collection name to collection. */
internal class Store {
    private val databases = HashMap<String, HashMap<String, Collection>>()
    private var lastKey = 0L
    private var lastRev = 0L

    fun collection(database: String, name: String): Collection =
        databases.getOrPut(database) { HashMap() }.getOrPut(name) { Collection(name, this) }

    /** Numeric keys counting up, like ArangoDB's traditional key generator, skipping keys [taken]. */
    fun newKey(taken: (String) -> Boolean): String {
        var key: String
        do key = (++lastKey).toString() while (taken(key))
        return key
    }

    fun newRev(): String = "_" + (++lastRev).toString(36)
}
