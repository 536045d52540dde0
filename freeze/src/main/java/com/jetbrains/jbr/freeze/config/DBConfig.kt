/*
 * Holds database connection settings and builds REST URLs from them.
 */
package com.jetbrains.jbr.freeze.config

data class DBConfig(
    val host: String,
    val port: Int,
    val user: String,
    val password: String,
    val database: String,
    val maxConnections: Int = 16,
    val useSSL: Boolean = false
) {
    private val protocol: String = if (useSSL)
        "https"
    else
        "http"

    private val base = "${protocol}://${host}:${port}/_db/${database}"

    val authUrl: String
        get() = "${base}/_open/auth"

    fun getCollectionUrl(name: String): String {
        return "${base}/_api/document/${name}"
    }
}
