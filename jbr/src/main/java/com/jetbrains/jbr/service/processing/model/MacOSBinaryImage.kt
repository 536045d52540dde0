/*
 * Describes one binary image as Jackson reads it. The numeric base, the size and the uuid must be
 * given. The architecture, name, path, source and bundle strings default to empty.
 */
package com.jetbrains.jbr.service.processing.model

import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls

/**
 * Base, size and uuid have no defaults, so they cannot fall back to one when missing.
 */
data class MacOSBinaryImage(
    @JsonSetter(nulls = Nulls.DEFAULT) val arch: String = "",
    val base: Long,
    @JsonSetter(nulls = Nulls.DEFAULT) val name: String = "",
    @JsonSetter(nulls = Nulls.DEFAULT) val path: String = "",
    val size: Long,
    @JsonSetter(nulls = Nulls.DEFAULT) val source: String = "",
    val uuid: String,
    @JsonSetter(nulls = Nulls.DEFAULT) val CFBundleShortVersionString: String = "",
    @JsonSetter(nulls = Nulls.DEFAULT) val CFBundleIdentifier: String = "",
    @JsonSetter(nulls = Nulls.DEFAULT) val CFBundleVersion: String = "",
)
