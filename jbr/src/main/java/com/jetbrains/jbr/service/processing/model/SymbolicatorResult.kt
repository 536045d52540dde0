/*
 * Data class pairing nullable text and error; nothing here requires exactly one of them to be set.
 */
package com.jetbrains.jbr.service.processing.model

data class SymbolicatorResult(
        val text: String?,
        val error: String?
)
