/*
 * Describes one crash report as a flat, typed record and turns the miner's loosely typed feature
 * vector into it. The defaults make every field optional when JSON is read. The @get:JsonProperty
 * annotations keep the "is" prefix that Jackson would otherwise drop from Kotlin boolean getters,
 * so written names match the constructor names. fromFeatureVector takes the key, date, product,
 * version, bundled build number and availability flags as parameters. It reads every other field
 * from the map through four local converters, which give the same unknown values as the defaults.
 */
package com.jetbrains.reports.model.report

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.jetbrains.jbr.freeze.model.Persistable

/**
 * The stored features of one report (`features` collection), keyed by the report id. Field names
 * are the ones the query DSL and the AQL read. Unknown numbers are -1 and unknown text is empty.
 * [status] is only written by FeaturesStore.updateFeatureStatus(es), so it is left out of the JSON
 * while null and an upsert of the features keeps the stored one.
 */
data class Features(
    @JsonInclude(JsonInclude.Include.NON_NULL)
    override val _key: String? = null,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    override val _id: String? = null,
    val reportedAt: Long = 0,
    val productName: String = "",
    val productVersion: String = "",
    @get:JsonProperty("isFullLogAvailable") val isFullLogAvailable: Boolean = false,
    @get:JsonProperty("isJbrErrAvailable") val isJbrErrAvailable: Boolean = false,
    @get:JsonProperty("isProcessCrashAvailable") val isProcessCrashAvailable: Boolean = false,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val status: Int? = null,
    val bundledJbrBuildNumber: String = "N/A",
    val verMajor: Int = -1,
    val verBuildMajor: Int = -1,
    val verBuildMinor: Int = -1,
    val verFull: String = "",
    @get:JsonProperty("isJBR") val isJBR: Boolean = false,
    val hasJCEF: Boolean = false,
    val stackHasJCEF: Boolean = false,
    val hasAgent: Boolean = false,
    val hasOOME: Boolean = false,
    @get:JsonProperty("isLibraryPathOverridden") val isLibraryPathOverridden: Boolean = false,
    val arch: String = "",
    val osName: String = "",
    val osKind: String = "",
    val signalName: String = "",
    val signalCode: String = "",
    val reason: String = "",
    val sourceLocation: String = "",
    val uptimeMinutes: Long = -1,
    val compiledMethod: String = "",
    val exceptions: String = "",
    val heapFree: Int = -1,
    val systemIsVirtual: Boolean = false,
    val systemIsOverloaded: Boolean = false,
    val systemCpuCount: Int = -1,
    val systemMemFree: Int = -1,
    val systemMemFreePercent: Int = -1,
    val systemSwapFreePercent: Int = -1,
    val systemMemTotal: Long = -1,
    val systemSwapFree: Long = -1,
    val systemSwapTotal: Long = -1,
    val threadName: String = "",
    val threadIsNative: Boolean = false,
    val threadIsCompiler: Boolean = false,
    val stackFunName: String = "",
    val stackFunKind: String = "",
    val stackFunModule: String = "",
    val stackFunCompiledBy: String = "",
    val threadsCount: Int = -1,
    val threadsStacksSize: Long = -1,
) : Persistable() {
    companion object {
        /**
         * Builds the features of report [key] from the miner's feature vector, whose keys are the
         * field names above.
         */
        fun fromFeatureVector(
            features: Map<String, Any?>,
            key: String,
            dateMs: Long,
            isFullLogAvailable: Boolean,
            isJbrErrAvailable: Boolean,
            isProcessCrashAvailable: Boolean,
            product: String,
            version: String,
            bundledJbrBuildNumber: String,
        ): Features {
            // Stringifies any present value, so a number 11 becomes "11"; a missing key and a null
            // value both give "".
            fun text(name: String) = features[name]?.toString() ?: ""
            // Accepts any Number and truncates it, so 17.0 or 17L both give 17. A missing or null
            // entry gives -1, but a value of another type, such as the string "17", throws
            // ClassCastException.
            fun int(name: String) = (features[name] as Number?)?.toInt() ?: -1
            // Follows the same rules as int, widened to Long, for the fields declared Long such as
            // systemMemTotal and uptimeMinutes.
            fun long(name: String) = (features[name] as Number?)?.toLong() ?: -1L
            // Only a real Boolean counts: a missing or null entry gives false, and anything else,
            // such as the text "true", throws ClassCastException.
            fun bool(name: String) = features[name] as Boolean? ?: false
            // _id and status stay null, so a new report is written without either. The map's own
            // entries for the parameter-backed fields, such as isFullLogAvailable or productName,
            // are never read. Any key the map lacks falls back to the unknown value.
            return Features(
                _key = key,
                reportedAt = dateMs,
                productName = product,
                productVersion = version,
                isFullLogAvailable = isFullLogAvailable,
                isJbrErrAvailable = isJbrErrAvailable,
                isProcessCrashAvailable = isProcessCrashAvailable,
                bundledJbrBuildNumber = bundledJbrBuildNumber,
                verMajor = int("verMajor"),
                verBuildMajor = int("verBuildMajor"),
                verBuildMinor = int("verBuildMinor"),
                verFull = text("verFull"),
                isJBR = bool("isJBR"),
                hasJCEF = bool("hasJCEF"),
                stackHasJCEF = bool("stackHasJCEF"),
                hasAgent = bool("hasAgent"),
                hasOOME = bool("hasOOME"),
                isLibraryPathOverridden = bool("isLibraryPathOverridden"),
                arch = text("arch"),
                osName = text("osName"),
                osKind = text("osKind"),
                signalName = text("signalName"),
                signalCode = text("signalCode"),
                reason = text("reason"),
                sourceLocation = text("sourceLocation"),
                uptimeMinutes = long("uptimeMinutes"),
                compiledMethod = text("compiledMethod"),
                exceptions = text("exceptions"),
                heapFree = int("heapFree"),
                systemIsVirtual = bool("systemIsVirtual"),
                systemIsOverloaded = bool("systemIsOverloaded"),
                systemCpuCount = int("systemCpuCount"),
                systemMemFree = int("systemMemFree"),
                systemMemFreePercent = int("systemMemFreePercent"),
                systemSwapFreePercent = int("systemSwapFreePercent"),
                systemMemTotal = long("systemMemTotal"),
                systemSwapFree = long("systemSwapFree"),
                systemSwapTotal = long("systemSwapTotal"),
                threadName = text("threadName"),
                threadIsNative = bool("threadIsNative"),
                threadIsCompiler = bool("threadIsCompiler"),
                stackFunName = text("stackFunName"),
                stackFunKind = text("stackFunKind"),
                stackFunModule = text("stackFunModule"),
                stackFunCompiledBy = text("stackFunCompiledBy"),
                threadsCount = int("threadsCount"),
                threadsStacksSize = long("threadsStacksSize"),
            )
        }
    }
}
