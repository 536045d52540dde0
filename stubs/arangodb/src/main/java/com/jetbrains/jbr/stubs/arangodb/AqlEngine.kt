// Stand-in for the ArangoDB server used by the project's tests and local runs: runs a parsed AQL
// query against the in-memory documents, with AQL's value semantics.
package com.jetbrains.jbr.stubs.arangodb

import com.fasterxml.jackson.databind.ObjectMapper
import java.util.IdentityHashMap
import kotlin.math.abs
import kotlin.math.floor

/** AQL values are null, Boolean, Number, String, List and Map, as Jackson reads JSON. */
internal object AqlValues {
    private val json = ObjectMapper()

    /** Type order of AQL comparisons: null < bool < number < string < array < object. */
    private fun rank(v: Any?): Int = when (v) {
        null -> 0; is Boolean -> 1; is Number -> 2; is String -> 3; is List<*> -> 4; is Map<*, *> -> 5
        else -> error("not an AQL value: ${v::class}")
    }

    fun compare(a: Any?, b: Any?): Int {
        val ra = rank(a)
        val rb = rank(b)
        if (ra != rb) return ra.compareTo(rb)
        return when (a) {
            null -> 0
            is Boolean -> a.compareTo(b as Boolean)
            is Number -> { val x = a.toDouble(); val y = (b as Number).toDouble(); if (x < y) -1 else if (x > y) 1 else 0 }
            is String -> a.compareTo(b as String)
            is List<*> -> {
                val other = b as List<*>
                for (i in 0 until maxOf(a.size, other.size)) {
                    val c = compare(a.getOrNull(i), other.getOrNull(i))
                    if (c != 0) return c
                }
                0
            }
            else -> {
                val x = a as Map<*, *>
                val y = b as Map<*, *>
                for (k in (x.keys + y.keys).map { it as String }.sorted()) {
                    val c = compare(x[k], y[k])
                    if (c != 0) return c
                }
                0
            }
        }
    }

    fun truthy(v: Any?): Boolean = when (v) {
        null -> false
        is Boolean -> v
        is Number -> v.toDouble() != 0.0
        is String -> v.isNotEmpty()
        else -> true
    }

    fun toNumber(v: Any?): Double = when (v) {
        null -> 0.0
        is Boolean -> if (v) 1.0 else 0.0
        is Number -> v.toDouble()
        is String -> v.trim().toDoubleOrNull() ?: 0.0
        is List<*> -> if (v.size == 1) toNumber(v[0]) else 0.0
        else -> 0.0
    }

    /** Integral results come back as Long, as ArangoDB writes them without a fraction; NaN and infinities become null. */
    fun number(d: Double): Any? = when {
        !d.isFinite() -> null
        d == floor(d) && abs(d) < 9.007199254740992E15 -> d.toLong()
        else -> d
    }

    fun toText(v: Any?): String = when (v) {
        null -> ""
        is String -> v
        is Number -> number(v.toDouble()).toString()
        is Boolean -> v.toString()
        else -> json.writeValueAsString(v)
    }

    /** A string equal for values that AQL's == finds equal (1 and 1.0, objects in any key order). */
    fun canonical(v: Any?): String = when (v) {
        is Number -> "n" + number(v.toDouble())
        is String -> json.writeValueAsString(v)
        is List<*> -> v.joinToString(",", "[", "]") { canonical(it) }
        is Map<*, *> -> v.entries.sortedBy { it.key as String }.joinToString(",", "{", "}") { json.writeValueAsString(it.key) + ":" + canonical(it.value) }
        else -> v.toString()
    }
}

/** Variables of one row: a chain from the innermost binding outwards. */
internal class Env(val name: String, val value: Any?, val parent: Env?)

private fun Env?.lookup(name: String): Any? {
    var e = this
    while (e != null) {
        if (e.name == name) return e.value
        e = e.parent
    }
    throw ArangoError(500, 4, "variable '$name' is not bound")
}

/** One execution of a query in one database; [writes] counts the documents it changed. */
internal class AqlRun(private val store: Store, private val database: String, private val binds: Map<String, Any?>) {
    var writes = 0
        private set
    private val constantSubqueries = IdentityHashMap<Subquery, List<Any?>>()
    private val membership = IdentityHashMap<List<*>, Set<String>>()

    private fun collection(name: String) = store.collection(database, name)

    fun run(query: Query, outer: Env?): List<Any?> {
        var rows: List<Env?> = listOf(outer)
        for (st in query.statements) {
            rows = when (st) {
                is ForStmt -> rows.flatMap { env ->
                    val source = eval(st.source, env) as? List<*>
                        ?: throw ArangoError(400, 1563, "collection or array expected as operand to FOR loop")
                    source.map { Env(st.variable, it, env) }
                }
                is FilterStmt -> rows.filter { AqlValues.truthy(eval(st.condition, it)) }
                is LetStmt -> rows.map { Env(st.variable, eval(st.value, it), it) }
                is SortStmt -> rows.map { env -> env to st.keys.map { eval(it.first, env) } }
                    .sortedWith { a, b ->
                        st.keys.indices.asSequence()
                            .map { i -> AqlValues.compare(a.second[i], b.second[i]).let { if (st.keys[i].second) it else -it } }
                            .firstOrNull { it != 0 } ?: 0
                    }
                    .map { it.first }
                is LimitStmt -> {
                    val offset = st.offset?.let { limitValue(it, outer) } ?: 0
                    rows.drop(offset).take(limitValue(st.count, outer))
                }
                is CollectCountStmt -> listOf(Env(st.variable, rows.size.toLong(), outer))
                is ReturnStmt -> {
                    val values = rows.map { eval(st.value, it) }
                    return if (st.distinct) values.distinctBy { AqlValues.canonical(it) } else values
                }
                is UpdateStmt -> rows.onEach { env ->
                    val doc = eval(st.document, env) as? Map<*, *> ?: throw ArangoError(400, 1227, "invalid document type")
                    @Suppress("UNCHECKED_CAST")
                    collection(st.collection).update(keyOf(doc), doc as Doc)
                    writes++
                }
                is RemoveStmt -> rows.onEach { env ->
                    collection(st.collection).remove(keyOf(eval(st.document, env)))
                    writes++
                }
                is UpsertStmt -> rows.map { env -> Env("NEW", upsert(st, env), env) }
            }
        }
        return emptyList()
    }

    /** UPSERT: updates the first document matching every search attribute, or inserts; returns NEW. */
    private fun upsert(st: UpsertStmt, env: Env?): Doc {
        val search = eval(st.search, env) as? Map<*, *> ?: throw ArangoError(400, 1227, "invalid document type")
        val coll = collection(st.collection)
        val found = coll.docs.values.firstOrNull { doc -> search.all { (k, v) -> AqlValues.compare(doc[k as String], v) == 0 } }
        writes++
        @Suppress("UNCHECKED_CAST")
        return if (found != null) {
            val patch = eval(st.update, env) as? Map<*, *> ?: throw ArangoError(400, 1227, "invalid document type")
            coll.update(found["_key"] as String, patch as Doc).first
        } else {
            val doc = eval(st.insert, env) as? Map<*, *> ?: throw ArangoError(400, 1227, "invalid document type")
            coll.insert(doc as Doc, null).first
        }
    }

    private fun keyOf(doc: Any?): String = when (doc) {
        is String -> doc
        is Map<*, *> -> doc["_key"] as? String ?: throw ArangoError(400, 1221, "illegal document key")
        else -> throw ArangoError(400, 1227, "invalid document type")
    }

    private fun limitValue(e: Expr, env: Env?): Int {
        val v = eval(e, env)
        if (v !is Number || v.toDouble() < 0) throw ArangoError(400, 1501, "AQL: LIMIT value must be a non-negative number")
        return minOf(v.toLong(), Int.MAX_VALUE.toLong()).toInt()
    }

    fun eval(e: Expr, env: Env?): Any? = when (e) {
        is Literal -> e.value
        is BindParam -> binds[e.name]
        is VarRef -> env.lookup(e.name)
        is CollectionRef -> ArrayList(collection(e.name).docs.values)
        is Attribute -> (eval(e.target, env) as? Map<*, *>)?.get(e.name)
        is IndexAccess -> {
            val target = eval(e.target, env)
            val index = eval(e.index, env)
            when {
                target is List<*> && index is Number -> {
                    val i = index.toLong().let { if (it < 0) it + target.size else it } // negative counts from the end
                    if (i >= 0 && i < target.size) target[i.toInt()] else null
                }
                target is Map<*, *> && index is String -> target[index]
                else -> null
            }
        }
        is ArrayExpr -> e.items.map { eval(it, env) }
        is ObjectExpr -> e.entries.associateTo(LinkedHashMap()) { (k, v) -> k to eval(v, env) }
        is Unary -> when (e.op) {
            "NOT" -> !AqlValues.truthy(eval(e.operand, env))
            "-" -> AqlValues.number(-AqlValues.toNumber(eval(e.operand, env)))
            else -> AqlValues.number(AqlValues.toNumber(eval(e.operand, env)))
        }
        is Binary -> binary(e, env)
        is Call -> call(e.name, e.args.map { eval(it, env) })
        is Subquery -> if (e.constant) constantSubqueries.getOrPut(e) { run(e.query, env) } else run(e.query, env)
    }

    private fun binary(e: Binary, env: Env?): Any? {
        val l = eval(e.left, env)
        // AND and OR short-circuit and give one of their operands, as in AQL
        if (e.op == "AND") return if (AqlValues.truthy(l)) eval(e.right, env) else l
        if (e.op == "OR") return if (AqlValues.truthy(l)) l else eval(e.right, env)
        val r = eval(e.right, env)
        // Arithmetic is limited to + and -; ArangoDB's *, / and % have no case here.
        return when (e.op) {
            "==" -> AqlValues.compare(l, r) == 0
            "!=" -> AqlValues.compare(l, r) != 0
            "<" -> AqlValues.compare(l, r) < 0
            "<=" -> AqlValues.compare(l, r) <= 0
            ">" -> AqlValues.compare(l, r) > 0
            ">=" -> AqlValues.compare(l, r) >= 0
            "IN" -> contains(r, l)
            "NOT IN" -> !contains(r, l)
            "+" -> AqlValues.number(AqlValues.toNumber(l) + AqlValues.toNumber(r))
            else -> AqlValues.number(AqlValues.toNumber(l) - AqlValues.toNumber(r))
        }
    }

    /** `value IN list`; false when the right side is no array. Long lists are hashed once per query. */
    private fun contains(list: Any?, value: Any?): Boolean {
        if (list !is List<*>) return false
        if (list.size < 16) return list.any { AqlValues.compare(it, value) == 0 }
        return AqlValues.canonical(value) in membership.getOrPut(list) { list.mapTo(HashSet()) { AqlValues.canonical(it) } }
    }

    /**
     * Only these six functions are evaluated. ArangoDB's many other AQL functions end in its
     * unknown-function error here.
     */
    private fun call(name: String, args: List<Any?>): Any? = when (name) {
        "LENGTH" -> when (val v = args[0]) {
            null -> 0L
            is List<*> -> v.size.toLong()
            is Map<*, *> -> v.size.toLong()
            is Boolean -> if (v) 1L else 0L
            else -> AqlValues.toText(v).codePointCount(0, AqlValues.toText(v).length).toLong()
        }
        "MAX" -> (args[0] as? List<*>)?.filterNotNull()?.maxWithOrNull(Comparator(AqlValues::compare))
        "INTERSECTION" -> if (args.any { it !is List<*> }) null else {
            val others = args.drop(1).map { list -> (list as List<*>).mapTo(HashSet()) { AqlValues.canonical(it) } }
            (args[0] as List<*>).filter { v -> others.all { AqlValues.canonical(v) in it } }.distinctBy { AqlValues.canonical(it) }
        }
        "CONTAINS" -> {
            val text = AqlValues.toText(args[0])
            val search = AqlValues.toText(args[1])
            if (AqlValues.truthy(args.getOrNull(2))) text.indexOf(search).toLong() else text.contains(search)
        }
        "STARTS_WITH" -> AqlValues.toText(args[0]).startsWith(AqlValues.toText(args[1]))
        "DATE_NOW" -> System.currentTimeMillis()
        else -> throw ArangoError(400, 1540, "AQL: usage of unknown function '$name()'")
    }
}

/** Parses and runs [text] with [binds] in [database]; returns the result values and the number of writes. */
internal fun runAql(store: Store, database: String, text: String, binds: Map<String, Any?>): Pair<List<Any?>, Int> {
    val parser = AqlParser(text)
    val query = parser.parse()
    parser.bindParams.firstOrNull { it !in binds }?.let {
        throw ArangoError(400, 1551, "AQL: no value specified for declared bind parameter '$it' (while parsing)")
    }
    binds.keys.firstOrNull { it !in parser.bindParams }?.let {
        throw ArangoError(400, 1552, "AQL: bind parameter '$it' was not declared in the query (while parsing)")
    }
    val run = AqlRun(store, database, binds)
    val result = run.run(query, null)
    return result to run.writes
}
