package com.jetbrains.reports.model.ea

/**
 * An exception-analyzer report as exported to `<id>.json`: its [properties] (e.g. "OS", "product",
 * "version") and the names of its [attachments] (e.g. "crash.txt").
 */
data class DiogenReport(
    val id: Int,
    val dateMs: Long,
    val properties: Map<String, Any?> = emptyMap(),
    val attachments: List<String> = emptyList(),
) {
    fun toReport(crashLogKey: String?): Report = Report(
        _key = id.toString(),
        dateMs = dateMs,
        product = property("product"),
        version = property("version"),
        crashLogKey = crashLogKey,
        properties = properties,
    )

    /** The property of that name in any case, "" when absent. */
    private fun property(name: String): String =
        properties.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.toString() ?: ""
}
