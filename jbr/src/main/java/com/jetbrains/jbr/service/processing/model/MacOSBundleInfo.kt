/*
 * Holds a bundle's identifier and version strings, each nullable; Nulls.SKIP makes Jackson skip an
 * explicit JSON null instead of assigning it.
 */
package com.jetbrains.jbr.service.processing.model

import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls

data class MacOSBundleInfo(
    @JsonSetter(nulls = Nulls.SKIP) val CFBundleIdentifier: String?,
    @JsonSetter(nulls = Nulls.SKIP) val CFBundleShortVersionString: String?,
    @JsonSetter(nulls = Nulls.SKIP) val CFBundleVersion: String?,
)
