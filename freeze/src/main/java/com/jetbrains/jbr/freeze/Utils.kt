/*
 * Builds one shared Jackson ObjectMapper for JSON, set up for Kotlin data classes, Optional types
 * and java.time values.
 */
package com.jetbrains.jbr.freeze

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinFeature
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

object Utils {
    /**
     * A JSON null in a collection or map field becomes an empty one, a null does not fall back to
     * a parameter default, and null elements inside collections are not rejected.
     */
    private val kotlinModule = KotlinModule.Builder()
            .withReflectionCacheSize(512)
            .configure(KotlinFeature.NullToEmptyCollection, true)
            .configure(KotlinFeature.NullToEmptyMap, true)
            .configure(KotlinFeature.NullIsSameAsDefault, false)
            .configure(KotlinFeature.StrictNullChecks, false)
            .build()

    /**
     * Unknown JSON fields are ignored when reading, and written output is pretty-printed.
     */
    val jsonMapper: ObjectMapper = jacksonObjectMapper()
            .registerModule(kotlinModule)
            .registerModule(Jdk8Module())
            .registerModule(JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.INDENT_OUTPUT, true)
}
