package com.jetbrains.jbr.service.processing.data

/**
 * Represents a file attached to a report.
 *
 * @property reportId The ID of the report the file belongs to.
 * @property name The name of the file.
 * @property content The raw content of the file.
 *
 */
data class FileAttachment(
    val reportId: String,
    val name: String,
    val content: ByteArray,
) {
    // Arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class match, so an instance of any other class never equals a FileAttachment.
        if (javaClass != other?.javaClass) return false

        other as FileAttachment

        if (reportId != other.reportId) return false
        if (name != other.name) return false
        if (!content.contentEquals(other.content)) return false

        return true
    }

    /**
     * Must hash content by value to agree with equals; the generated hash would use the array's
     * identity.
     */
    override fun hashCode(): Int {
        var result = reportId.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + content.contentHashCode()
        return result
    }
}
