/*
 * Bundles a report with its optional raw byte payloads, a scrambled-crash flag and file
 * attachments into one value. Equality and hashing are overridden because the generated data-class
 * versions would compare the ByteArray fields by identity.
 */
package com.jetbrains.jbr.service.processing.data

import com.jetbrains.reports.model.ea.DiogenReport

data class ReportContext(
        val eaReport: DiogenReport,
        val crashLog: ByteArray? = null,
        val scrambledCrash: Boolean,
        val jbrErr: ByteArray? = null,
        val processCrash: ByteArray? = null,
        val attachments: List<FileAttachment> = emptyList()
) {
        // Byte arrays are compared and hashed by content
        override fun equals(other: Any?): Boolean {
                if (this === other) return true
                // Needs the exact same runtime class, so null or any other type returns false.
                if (javaClass != other?.javaClass) return false

                other as ReportContext

                if (eaReport != other.eaReport) return false
                // A null array only matches a null array, and a non-null one needs a non-null peer
                // with the same bytes, so null and an empty array differ.
                if (crashLog != null) {
                        if (other.crashLog == null) return false
                        if (!crashLog.contentEquals(other.crashLog)) return false
                } else if (other.crashLog != null) return false
                if (scrambledCrash != other.scrambledCrash) return false
                if (jbrErr != null) {
                        if (other.jbrErr == null) return false
                        if (!jbrErr.contentEquals(other.jbrErr)) return false
                } else if (other.jbrErr != null) return false
                if (processCrash != null) {
                        if (other.processCrash == null) return false
                        if (!processCrash.contentEquals(other.processCrash)) return false
                } else if (other.processCrash != null) return false
                // The list compares element by element using each FileAttachment's own equals.
                if (attachments != other.attachments) return false

                return true
        }

        override fun hashCode(): Int {
                var result = eaReport.hashCode()
                // Null arrays add 0, which keeps the hash in step with equals. For example, with
                // crashLog null this step gives 31 * eaReport.hashCode().
                result = 31 * result + (crashLog?.contentHashCode() ?: 0)
                result = 31 * result + scrambledCrash.hashCode()
                result = 31 * result + (jbrErr?.contentHashCode() ?: 0)
                result = 31 * result + (processCrash?.contentHashCode() ?: 0)
                result = 31 * result + attachments.hashCode()
                return result
        }
}
