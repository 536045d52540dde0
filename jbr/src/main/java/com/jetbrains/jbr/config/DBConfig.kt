/*
 * Holds database connection settings and derives request URLs from one shared base of scheme,
 * host, port and database.
 */
package com.jetbrains.jbr.config

data class DBConfig(
    val host: String,
    val port: Int,
    val user: String,
    val password: String,
    val database: String,
    val maxConnections: Int = 16,
    val useSSL: Boolean = false,
) {
    private val protocol: String = if (useSSL) "https" else "http"
    private val base: String = "$protocol://$host:$port/_db/$database"

    fun getAuthUrl(): String = "$base/_open/auth"
    fun getCollectionUrl(name: String): String = "$base/_api/document/$name"
}
