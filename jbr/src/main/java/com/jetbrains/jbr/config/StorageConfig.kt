/*
 * Holds the seven S3 bucket names that report files go to, each read from its own environment
 * variable with a built-in default. loadConfig is the only builder shown here: it calls loadValue
 * once per field, in constructor order.
 */
package com.jetbrains.jbr.config

data class StorageConfig(
    val crashLogBucket: String,
    val jbrErrBucket: String,
    val processCrashBucket: String,
    val otherJbrReportFilesBucketName: String,
    val jbrFreezeCommon: String,
    val jbrFreezeStackTraces: String,
    val jbrFreezeJfr: String
) {

    companion object {
        private const val CRASH_LOGS_S3_STORAGE = "CRASH_LOGS_S3_STORAGE"
        private const val JBR_ERR_S3_STORAGE = "JBR_ERR_S3_STORAGE"
        private const val PROCESS_CRASH_S3_STORAGE = "PROCESS_CRASH_S3_STORAGE"
        /**
         * The environment variable name differs from the constant's name, so this bucket is
         * overridden by setting OTHER_SETTINGS_S3_STORAGE.
         */
        private const val OTHER_FILES_S3_STORAGE = "OTHER_SETTINGS_S3_STORAGE"
        private const val JBR_FREEZE_COMMON = "JBR_FREEZE_COMMON"
        private const val JBR_FREEZE_STACKTRACES = "JBR_FREEZE_STACKTRACES"
        private const val JBR_FREEZE_JFR = "JBR_FREEZE_JFR"
        private const val DEFAULT_CRASH_LOGS_BUCKET_NAME = "jbr-crash-logs"
        private const val DEFAULT_JBR_ERR_BUCKET_NAME = "jbr-err-logs"
        private const val DEFAULT_PROCESS_CRASH_BUCKET_NAME = "jbr-process-crash-files"
        private const val DEFAULT_JBR_OTHER_FILES_BUCKET_NAME = "jbr-other-report-files"
        private const val DEFAULT_JBR_FREEZE_COMMON = "jbr-freeze-common"
        private const val DEFAULT_JBR_FREEZE_STACKTRACES = "jbr-freeze-stacktraces"
        private const val DEFAULT_JBR_FREEZE_JFR = "jbr-freeze-jfr"

        /**
         * Unset, empty or whitespace-only values fall back to the default; other values are
         * trimmed, so " my-bucket " becomes "my-bucket".
         */
        private fun loadValue(key: String, defaultValue: String): String {
            val value = System.getenv(key)
            if (value == null || value.trim().isEmpty()) {
                return defaultValue
            }
            return value.trim()
        }

        fun loadConfig(): StorageConfig {
            // Arguments are positional and every field is a String, so swapping two lines still
            // compiles but sends files to the wrong bucket; keep this order matched to the
            // property order.
            return StorageConfig(
                loadValue(CRASH_LOGS_S3_STORAGE, DEFAULT_CRASH_LOGS_BUCKET_NAME),
                loadValue(JBR_ERR_S3_STORAGE, DEFAULT_JBR_ERR_BUCKET_NAME),
                loadValue(PROCESS_CRASH_S3_STORAGE, DEFAULT_PROCESS_CRASH_BUCKET_NAME),
                loadValue(OTHER_FILES_S3_STORAGE, DEFAULT_JBR_OTHER_FILES_BUCKET_NAME),
                loadValue(JBR_FREEZE_COMMON, DEFAULT_JBR_FREEZE_COMMON),
                loadValue(JBR_FREEZE_STACKTRACES, DEFAULT_JBR_FREEZE_STACKTRACES),
                loadValue(JBR_FREEZE_JFR, DEFAULT_JBR_FREEZE_JFR)
            )
        }
    }
}
