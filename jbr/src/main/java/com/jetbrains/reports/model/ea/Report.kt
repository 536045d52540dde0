package com.jetbrains.reports.model.ea

import com.jetbrains.jbr.freeze.model.Persistable

/**
 * An exception-analyzer report as stored (`reports`), keyed by the report id. [crashLogKey] names
 * the stored crash log file, null when the report had none.
 */
data class Report(
    override val _key: String,
    val dateMs: Long,
    val product: String,
    val version: String,
    val crashLogKey: String?,
    val properties: Map<String, Any?> = emptyMap(),
) : Persistable()
