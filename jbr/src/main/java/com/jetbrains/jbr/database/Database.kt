/*
 * Opens one ArangoDB driver connection from DBConfig and hands out a handle to the configured
 * database. Jackson is set up for Kotlin classes and for Java 8 and java.time types, so the stores
 * can read documents straight into data classes. defaultWriteOpts is shared, stateless insert
 * configuration.
 */
package com.jetbrains.jbr.database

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
import com.jetbrains.jbr.config.DBConfig

class Database(dbConfig: DBConfig) {

    /**
     * A null JSON collection or map becomes empty. An explicit null does not fall back to a
     * constructor default, and null elements inside collections are not rejected.
     */
    private val kotlinModule = KotlinModule.Builder()
        .withReflectionCacheSize(512)
        .configure(KotlinFeature.NullToEmptyCollection, true)
        .configure(KotlinFeature.NullToEmptyMap, true)
        .configure(KotlinFeature.NullIsSameAsDefault, false)
        .configure(KotlinFeature.StrictNullChecks, false)
        .build()

    private val serde = JacksonSerde.of(ContentType.JSON).configure { mapper ->
        mapper.registerModule(kotlinModule); mapper.registerModule(Jdk8Module());  mapper.registerModule(JavaTimeModule())
    }

    /**
     * HTTP/2 with JSON bodies and gzip compression, with the connection pool capped at
     * dbConfig.maxConnections.
     */
    private val arangoDB = ArangoDB.Builder()
        .protocol(Protocol.HTTP2_JSON)
        .serde(serde)
        .host(dbConfig.host, dbConfig.port)
        .useSsl(dbConfig.useSSL)
        .maxConnections(dbConfig.maxConnections)
        .user(dbConfig.user)
        .password(dbConfig.password)
        .compression(Compression.GZIP)
        .build()

    /**
     * Built once, so every caller of db() shares this handle and the connection pool behind it.
     */
    private val db: ArangoDatabase = arangoDB.db(dbConfig.database)

    fun db(): ArangoDatabase = db

    companion object {
        /**
         * With OverwriteMode.update, an insert whose _key already exists patches that document
         * instead of failing with a key conflict.
         */
        val defaultWriteOpts = DocumentCreateOptions().overwriteMode(OverwriteMode.update)
    }
}
