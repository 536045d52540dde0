// Stand-in for the ArangoDB server used by the project's tests and local runs: the AQL parser.
// It reads only the AQL the project sends (see README of this module); anything else is an error.
package com.jetbrains.jbr.stubs.arangodb

/** An error the server reports as an ArangoDB error body: HTTP status, errorNum and message. */
class ArangoError(val status: Int, val errorNum: Int, message: String) : RuntimeException(message)

internal fun parseError(message: String) = ArangoError(400, 1501, "AQL: $message")

// ---- syntax tree ----

internal sealed class Expr
internal class Literal(val value: Any?) : Expr()
internal class BindParam(val name: String) : Expr()
internal class VarRef(val name: String) : Expr()
internal class CollectionRef(val name: String) : Expr()
internal class Attribute(val target: Expr, val name: String) : Expr()
internal class IndexAccess(val target: Expr, val index: Expr) : Expr()
internal class ArrayExpr(val items: List<Expr>) : Expr()
internal class ObjectExpr(val entries: List<Pair<String, Expr>>) : Expr()
internal class Unary(val op: String, val operand: Expr) : Expr()
internal class Binary(val op: String, val left: Expr, val right: Expr) : Expr()
internal class Call(val name: String, val args: List<Expr>) : Expr()
/** A parenthesised query; [constant] when it reads no outer variable, so one run serves all rows. */
internal class Subquery(val query: Query, val constant: Boolean) : Expr()

internal sealed class Statement
internal class ForStmt(val variable: String, val source: Expr) : Statement()
internal class FilterStmt(val condition: Expr) : Statement()
internal class LetStmt(val variable: String, val value: Expr) : Statement()
internal class SortStmt(val keys: List<Pair<Expr, Boolean>>) : Statement()
internal class LimitStmt(val offset: Expr?, val count: Expr) : Statement()
internal class CollectCountStmt(val variable: String) : Statement()
internal class ReturnStmt(val distinct: Boolean, val value: Expr) : Statement()
internal class UpdateStmt(val document: Expr, val collection: String) : Statement()
internal class RemoveStmt(val document: Expr, val collection: String) : Statement()
internal class UpsertStmt(val search: Expr, val insert: Expr, val update: Expr, val collection: String) : Statement()

internal class Query(val statements: List<Statement>, val modifies: Boolean)

// ---- tokens ----

private enum class Kind { NAME, NUMBER, STRING, BIND, PUNCT, EOF }

private class Token(val kind: Kind, val text: String, val value: Any?, val pos: Int)

private val PUNCTS = listOf("==", "!=", "<=", ">=", "<", ">", "=", "(", ")", "[", "]", "{", "}", ",", ":", ".", "+", "-")

private val KEYWORDS = setOf(
    "FOR", "RETURN", "FILTER", "SEARCH", "SORT", "LIMIT", "LET", "COLLECT", "WINDOW", "WITH", "INTO",
    "KEEP", "AGGREGATE", "INSERT", "UPDATE", "REPLACE", "REMOVE", "UPSERT", "NULL", "TRUE", "FALSE",
    "DISTINCT", "IN", "NOT", "AND", "OR", "LIKE", "ALL", "ANY", "NONE", "ASC", "DESC", "GRAPH",
    "OUTBOUND", "INBOUND", "SHORTEST_PATH", "K_SHORTEST_PATHS", "PRUNE",
)

/** Function name to allowed argument counts. */
private val FUNCTIONS = mapOf(
    "LENGTH" to 1..1, "MAX" to 1..1, "INTERSECTION" to 2..Int.MAX_VALUE,
    "CONTAINS" to 2..3, "STARTS_WITH" to 2..2, "DATE_NOW" to 0..0,
)

private fun tokenize(text: String): List<Token> {
    val tokens = mutableListOf<Token>()
    var i = 0
    fun fail(at: Int): Nothing = throw parseError("syntax error, unexpected character near '${text.substring(at).take(20)}' at position ${position(text, at)}")
    while (i < text.length) {
        val c = text[i]
        when {
            c.isWhitespace() -> i++
            c.isLetter() || c == '_' -> {
                val start = i
                while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '_')) i++
                tokens += Token(Kind.NAME, text.substring(start, i), null, start)
            }
            c.isDigit() -> {
                val m = Regex("""\d+(\.\d+)?([eE][+-]?\d+)?""").matchAt(text, i)!!
                val s = m.value
                val value: Any = if (m.groups[1] == null && m.groups[2] == null) s.toLongOrNull() ?: s.toDouble() else s.toDouble()
                tokens += Token(Kind.NUMBER, s, value, i)
                i += s.length
            }
            c == '"' || c == '\'' -> {
                val start = i++
                val sb = StringBuilder()
                while (true) {
                    if (i >= text.length) throw parseError("syntax error, unterminated string at position ${position(text, start)}")
                    val ch = text[i++]
                    if (ch == c) break
                    if (ch != '\\') { sb.append(ch); continue }
                    if (i >= text.length) fail(start)
                    when (val e = text[i++]) {
                        'n' -> sb.append('\n'); 't' -> sb.append('\t'); 'r' -> sb.append('\r')
                        'b' -> sb.append('\b'); 'f' -> sb.append('\u000c')
                        'u' -> {
                            val hex = text.substring(i, minOf(i + 4, text.length))
                            sb.append(hex.toIntOrNull(16)?.toChar() ?: fail(i)); i += 4
                        }
                        else -> sb.append(e) // \\ \" \' and any other escaped character stand for themselves
                    }
                }
                tokens += Token(Kind.STRING, text.substring(start, i), sb.toString(), start)
            }
            c == '@' -> {
                val start = i++
                while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '_')) i++
                if (i == start + 1) fail(start) // includes @@collection, which the project never sends
                tokens += Token(Kind.BIND, text.substring(start, i), text.substring(start + 1, i), start)
            }
            else -> {
                val p = PUNCTS.firstOrNull { text.startsWith(it, i) } ?: fail(i)
                tokens += Token(Kind.PUNCT, p, null, i)
                i += p.length
            }
        }
    }
    tokens += Token(Kind.EOF, "end of query", null, text.length)
    return tokens
}

private fun position(text: String, offset: Int): String {
    val before = text.substring(0, offset)
    return "${before.count { it == '\n' } + 1}:${offset - before.lastIndexOf('\n')}"
}

/** Parses one AQL query; bind parameter names it uses end up in [bindParams]. */
internal class AqlParser(private val text: String) {
    private val tokens = tokenize(text)
    private var p = 0
    val bindParams = linkedSetOf<String>()

    private class Scope(val parent: Scope?, val level: Int) { val vars = mutableSetOf<String>() }
    private class SubqueryFrame(val level: Int) { var correlated = false }

    private var scope = Scope(null, 0)
    /** While set, a top-level IN ends the expression: `UPDATE doc IN coll`. Brackets clear it again. */
    private var inEndsExpression = false
    private val frames = ArrayDeque<SubqueryFrame>()

    fun parse(): Query {
        val q = parseQuery()
        if (peek().kind != Kind.EOF) unexpected()
        return q
    }

    // ---- token helpers ----

    private fun peek(offset: Int = 0) = tokens[minOf(p + offset, tokens.lastIndex)]
    private fun next() = tokens[p++]
    private fun isKeyword(t: Token, kw: String) = t.kind == Kind.NAME && t.text.equals(kw, ignoreCase = true)
    private fun atKeyword(kw: String) = isKeyword(peek(), kw)
    private fun atPunct(s: String) = peek().kind == Kind.PUNCT && peek().text == s
    private fun acceptKeyword(kw: String) = atKeyword(kw).also { if (it) p++ }
    private fun acceptPunct(s: String) = atPunct(s).also { if (it) p++ }
    private fun expectKeyword(kw: String) { if (!acceptKeyword(kw)) unexpected() }
    private fun expectPunct(s: String) { if (!acceptPunct(s)) unexpected() }

    private fun unexpected(): Nothing {
        val t = peek()
        val what = when (t.kind) {
            Kind.EOF -> "end of query"
            Kind.NAME -> if (t.text.uppercase() in KEYWORDS) "${t.text.uppercase()} keyword" else "identifier"
            Kind.NUMBER -> "number"; Kind.STRING -> "quoted string"; Kind.BIND -> "bind parameter"
            Kind.PUNCT -> "'${t.text}'"
        }
        throw parseError("syntax error, unexpected $what near '${text.substring(t.pos).take(30)}' at position ${position(text, t.pos)} (while parsing)")
    }

    private fun unsupported(what: String): Nothing =
        throw parseError("$what is not supported by this ArangoDB stand-in, near '${text.substring(peek().pos).take(30)}' at position ${position(text, peek().pos)}")

    private fun name(): String {
        val t = peek()
        if (t.kind != Kind.NAME || t.text.uppercase() in KEYWORDS) unexpected()
        p++
        return t.text
    }

    // ---- scopes ----

    private fun declare(name: String) {
        var s: Scope? = scope
        while (s != null) {
            if (name in s.vars) throw ArangoError(400, 1511, "AQL: variable '$name' is assigned multiple times")
            s = s.parent
        }
        scope.vars += name
    }

    private fun resolve(name: String): Boolean {
        var s: Scope? = scope
        while (s != null) {
            if (name in s.vars) {
                frames.filter { it.level > s!!.level }.forEach { it.correlated = true }
                return true
            }
            s = s.parent
        }
        return false
    }

    // ---- statements ----

    private fun parseQuery(): Query {
        val statements = mutableListOf<Statement>()
        while (true) {
            val t = peek()
            val kw = if (t.kind == Kind.NAME) t.text.uppercase() else ""
            val st = when (kw) {
                "FOR" -> { p++; val v = name(); expectKeyword("IN"); val src = forSource(); declare(v); ForStmt(v, src) }
                "FILTER" -> { p++; FilterStmt(expr()) }
                "LET" -> { p++; val v = name(); expectPunct("="); val e = expr(); declare(v); LetStmt(v, e) }
                "SORT" -> { p++; sortKeys() }
                "LIMIT" -> { p++; val a = expr(); if (acceptPunct(",")) LimitStmt(a, expr()) else LimitStmt(null, a) }
                "COLLECT" -> { p++; collect() }
                "RETURN" -> { p++; val d = acceptKeyword("DISTINCT"); ReturnStmt(d, expr()) }
                "UPDATE" -> { p++; val doc = docExpr(); if (atKeyword("WITH")) unsupported("UPDATE ... WITH"); UpdateStmt(doc, target()) }
                "REMOVE" -> { p++; val doc = docExpr(); RemoveStmt(doc, target()) }
                "UPSERT" -> { p++; upsert() }
                "INSERT", "REPLACE", "SEARCH", "WINDOW", "PRUNE" -> unsupported(kw)
                else -> if (statements.isNotEmpty() && (t.kind == Kind.EOF || atPunct(")"))) break else unexpected()
            }
            statements += st
            if (st is ReturnStmt) break
        }
        val last = statements.last()
        val modifies = statements.any { it is UpdateStmt || it is RemoveStmt || it is UpsertStmt }
        if (last !is ReturnStmt && last !is UpdateStmt && last !is RemoveStmt && last !is UpsertStmt)
            throw parseError("query must end with a RETURN or a data-modification operation")
        return Query(statements, modifies)
    }

    /** A bare name that is no variable is a collection; anything else is an expression. */
    private fun forSource(): Expr {
        val t = peek()
        if (t.kind == Kind.NAME && t.text.uppercase() !in KEYWORDS && !(peek(1).kind == Kind.PUNCT && peek(1).text == "(") && !resolve(t.text)) {
            p++
            return CollectionRef(t.text)
        }
        return expr()
    }

    private fun sortKeys(): SortStmt {
        val keys = mutableListOf<Pair<Expr, Boolean>>()
        do {
            val e = expr()
            val asc = if (acceptKeyword("DESC")) false else { acceptKeyword("ASC"); true }
            keys += e to asc
        } while (acceptPunct(","))
        return SortStmt(keys)
    }

    private fun collect(): Statement {
        if (!acceptKeyword("WITH")) unsupported("this COLLECT form")
        if (!(peek().kind == Kind.NAME && peek().text.equals("COUNT", ignoreCase = true))) unexpected()
        p++
        expectKeyword("INTO")
        val v = name()
        scope.vars.clear() // COLLECT hides the variables of its own query level
        declare(v)
        return CollectCountStmt(v)
    }

    private fun upsert(): Statement {
        val search = expr()
        expectKeyword("INSERT")
        val insert = expr()
        if (atKeyword("REPLACE")) unsupported("UPSERT ... REPLACE")
        expectKeyword("UPDATE")
        val update = docExpr()
        val coll = target()
        // Only NEW is declared, so a reference to OLD fails as an unknown variable. ArangoDB also
        // binds OLD to the matched document in an UPSERT.
        declare("NEW")
        return UpsertStmt(search, insert, update, coll)
    }

    /** `IN|INTO collection [OPTIONS {...}]`; the options change nothing here and are only checked to be an object. */
    private fun target(): String {
        if (!acceptKeyword("IN") && !acceptKeyword("INTO")) unexpected()
        val coll = name()
        if (peek().kind == Kind.NAME && peek().text.equals("OPTIONS", ignoreCase = true)) {
            p++
            if (!atPunct("{")) unexpected()
            primary()
        }
        return coll
    }

    // ---- expressions, lowest precedence first ----

    private fun expr(): Expr = orExpr()

    private fun docExpr(): Expr {
        inEndsExpression = true
        return expr().also { inEndsExpression = false }
    }

    private fun <T> bracketed(parse: () -> T): T {
        val saved = inEndsExpression
        inEndsExpression = false
        return parse().also { inEndsExpression = saved }
    }

    private fun orExpr(): Expr {
        var l = andExpr()
        while (acceptKeyword("OR")) l = Binary("OR", l, andExpr())
        return l
    }

    private fun andExpr(): Expr {
        var l = equality()
        while (acceptKeyword("AND")) l = Binary("AND", l, equality())
        return l
    }

    private fun equality(): Expr {
        var l = inExpr()
        while (atPunct("==") || atPunct("!=")) l = Binary(next().text, l, inExpr())
        return l
    }

    private fun inExpr(): Expr {
        var l = relational()
        while (true) {
            l = when {
                !inEndsExpression && acceptKeyword("IN") -> Binary("IN", l, relational())
                atKeyword("NOT") && isKeyword(peek(1), "IN") -> { p += 2; Binary("NOT IN", l, relational()) }
                else -> return l
            }
        }
    }

    private fun relational(): Expr {
        var l = additive()
        while (atPunct("<") || atPunct("<=") || atPunct(">") || atPunct(">=")) l = Binary(next().text, l, additive())
        return l
    }

    private fun additive(): Expr {
        var l = unary()
        while (atPunct("+") || atPunct("-")) l = Binary(next().text, l, unary())
        return l
    }

    private fun unary(): Expr = when {
        acceptKeyword("NOT") -> Unary("NOT", unary())
        atPunct("-") || atPunct("+") -> Unary(next().text, unary())
        else -> postfix(primary())
    }

    private fun postfix(start: Expr): Expr {
        var e = start
        while (true) {
            e = when {
                acceptPunct(".") -> {
                    val t = next()
                    if (t.kind != Kind.NAME) { p--; unexpected() }
                    Attribute(e, t.text)
                }
                acceptPunct("[") -> IndexAccess(e, bracketed { expr() }).also { expectPunct("]") }
                else -> return e
            }
        }
    }

    private fun primary(): Expr {
        val t = peek()
        when (t.kind) {
            Kind.NUMBER, Kind.STRING -> { p++; return Literal(t.value) }
            Kind.BIND -> { p++; bindParams += t.value as String; return BindParam(t.value) }
            Kind.PUNCT -> when (t.text) {
                "(" -> { p++; return bracketed { parenthesised() } }
                "[" -> { p++; return ArrayExpr(bracketed { list("]") { expr() } }) }
                "{" -> { p++; return ObjectExpr(bracketed { list("}") { objectEntry() } }) }
                else -> unexpected()
            }
            Kind.NAME -> {
                when (t.text.uppercase()) {
                    "TRUE" -> { p++; return Literal(true) }
                    "FALSE" -> { p++; return Literal(false) }
                    "NULL" -> { p++; return Literal(null) }
                }
                if (peek(1).kind == Kind.PUNCT && peek(1).text == "(" && t.text.uppercase() !in KEYWORDS) {
                    p += 2
                    val fn = t.text.uppercase()
                    val args = bracketed { list(")") { expr() } }
                    val arity = FUNCTIONS[fn] ?: throw ArangoError(400, 1540, "AQL: usage of unknown function '$fn()'")
                    if (args.size !in arity) throw ArangoError(400, 1541, "AQL: invalid number of arguments for function '$fn()'")
                    return Call(fn, args)
                }
                val n = name()
                if (!resolve(n)) throw ArangoError(400, 1512, "AQL: unknown variable '$n'")
                return VarRef(n)
            }
            Kind.EOF -> unexpected()
        }
    }

    private fun parenthesised(): Expr {
        val t = peek()
        if (t.kind == Kind.NAME && t.text.uppercase() in setOf("FOR", "LET", "RETURN", "UPSERT", "UPDATE", "REMOVE", "INSERT", "REPLACE")) {
            val outer = scope
            scope = Scope(outer, outer.level + 1)
            val frame = SubqueryFrame(scope.level)
            frames.addLast(frame)
            val q = parseQuery()
            frames.removeLast()
            scope = outer
            expectPunct(")")
            return Subquery(q, !frame.correlated && !q.modifies)
        }
        val e = expr()
        expectPunct(")")
        return e
    }

    private fun objectEntry(): Pair<String, Expr> {
        val t = next()
        val key = when (t.kind) {
            Kind.NAME -> t.text
            Kind.STRING -> t.value as String
            else -> { p--; unexpected() }
        }
        expectPunct(":")
        return key to expr()
    }

    /** Comma-separated items up to [close]; a trailing comma is allowed. */
    private fun <T> list(close: String, item: () -> T): List<T> {
        val items = mutableListOf<T>()
        while (!acceptPunct(close)) {
            items += item()
            if (!acceptPunct(",")) { expectPunct(close); break }
        }
        return items
    }
}
