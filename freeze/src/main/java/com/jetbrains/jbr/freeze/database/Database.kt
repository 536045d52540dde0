/*
 * Opens an ArangoDB client over HTTP with JSON from a DBConfig and exposes the handle for its one
 * database. A Jackson serde, given the same Kotlin module settings as Utils.jsonMapper, converts
 * stored documents to and from Kotlin classes.
 */
package com.jetbrains.jbr.freeze.database

import com.arangodb.ArangoDB
import com.arangodb.ArangoDatabase
import com.arangodb.Compression
import com.arangodb.ContentType
import com.arangodb.Protocol
import com.arangodb.model.DocumentCreateOptions
import com.arangodb.model.OverwriteMode
import com.arangodb.serde.jackson.JacksonSerde
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinFeature
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.jetbrains.jbr.freeze.config.DBConfig

class Database(dbConfig: DBConfig) {

    private val kotlinModule = KotlinModule.Builder()
        .withReflectionCacheSize(512)
        .configure(KotlinFeature.NullToEmptyCollection, true)
        .configure(KotlinFeature.NullToEmptyMap, true)
        .configure(KotlinFeature.NullIsSameAsDefault, false)
        .configure(KotlinFeature.StrictNullChecks, false)
        .build()

    /**
     * Registers the Kotlin, Jdk8 and java.time modules on the driver's own mapper, so documents
     * read from the database follow the same null rules as Utils.jsonMapper.
     */
    private val serde = JacksonSerde.of(ContentType.JSON).configure { mapper ->
        mapper.registerModule(kotlinModule)
        mapper.registerModule(Jdk8Module())
        mapper.registerModule(JavaTimeModule())
    }

    /**
     * Pool size, TLS and credentials all come from dbConfig, and GZIP compression is turned on.
     */
    private val arangoDB: ArangoDB = ArangoDB.Builder()
        .protocol(Protocol.HTTP_JSON)
        .serde(serde)
        .host(dbConfig.host, dbConfig.port)
        .useSsl(dbConfig.useSSL)
        .maxConnections(dbConfig.maxConnections)
        .user(dbConfig.user)
        .password(dbConfig.password)
        .compression(Compression.GZIP)
        .build()

    private val db: ArangoDatabase = arangoDB.db(dbConfig.database)

    fun db(): ArangoDatabase {
        return db
    }

    companion object {
        /**
         * Shared create options: writing a document whose key already exists updates that document
         * instead of failing.
         */
        val defaultWriteOpts = DocumentCreateOptions().overwriteMode(OverwriteMode.update)
    }
}
