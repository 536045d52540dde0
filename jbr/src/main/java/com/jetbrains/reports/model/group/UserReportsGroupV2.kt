/*
 * Holds one refined group as an immutable value and derives new values from it instead of changing
 * it. RefinedGroupsCommon builds a group through the secondary constructor.
 * recalculateWithFeatures rebuilds it through that same helper from every report, and
 * updateWithNewFeatures folds further reports into the stored sets, counts and version range. toV1
 * cuts the result down to the short form. Only recalculateWithFeatures needs a key: it throws a
 * NullPointerException when _key is null.
 */
package com.jetbrains.reports.model.group

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.jetbrains.jbr.service.groups.RefinedGroupsCommon
import com.jetbrains.reports.model.report.Features

/**
 * A refined (user-defined) group in `userReportGroups`. The properties carry the stored field
 * names that the AQL reads (`title`, `createdBy`, `youtrackIssue`, `groupFilter`, `originalQuery`,
 * `status`); the secondary constructor takes the names RefinedGroupsCommon builds it with.
 * [groupFilter] is the AQL returning the group's report ids, [originalQuery] the DSL text it came
 * from, and [sinceVersion]/[untilVersion] the lowest and highest fully known version of its reports
 * ("<empty>" without reports).
 */
data class UserReportsGroupV2 @JsonCreator constructor(
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val _key: String? = null,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val _id: String? = null,
    val title: String,
    val createdBy: String,
    val dateCreate: Long,
    val verMajor: Set<Int>,
    val jbr: Set<Boolean>,
    val verBuild: Set<String>,
    val sinceVersion: String,
    val untilVersion: String,
    val daysNew: Long,
    val osType: Set<String>,
    val osName: Set<String>,
    val intel: Int,
    val arm: Int,
    val reportsCount: Int,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val youtrackIssue: String?,
    val comment: String,
    val status: Int,
    val groupFilter: String,
    val hasJCEF: Set<Boolean>,
    val hasAgent: Set<Boolean>,
    val hasOOME: Set<Boolean>,
    @get:JsonProperty("isVirtual") @param:JsonProperty("isVirtual") val isVirtual: Set<Boolean>,
    @get:JsonProperty("isOverloaded") @param:JsonProperty("isOverloaded") val isOverloaded: Set<Boolean>,
    val terminatedBySignalName: Set<String>,
    val terminatedBySignalCode: Set<String>,
    val reason: Set<String>,
    val causedByNative: Set<Boolean>,
    val causedByCompiler: Set<Boolean>,
    val stackHasJCEF: Set<Boolean>,
    val sourceLocation: Set<String>,
    val methodName: Set<String>,
    val methodName2: Set<String>,
    val packageName: Set<String>,
    val className: Set<String>,
    val threadName: Set<String>,
    val originalQuery: String,
) {
    /**
     * Maps the builder's argument names onto the stored fields by position: hash becomes _key and
     * _id stays null. name becomes title, author becomes createdBy, and verExactMin and
     * verExactMax become the version bounds. jira becomes youtrackIssue, filter becomes
     * groupFilter and searchQuery becomes originalQuery. Because the delegation is positional and
     * many parameters share a type, reordering either parameter list swaps values instead of
     * failing to compile.
     */
    constructor(
        name: String,
        author: String,
        dateCreate: Long,
        verMajor: Set<Int>,
        jbr: Set<Boolean>,
        verBuild: Set<String>,
        verExactMin: String,
        verExactMax: String,
        daysNew: Long,
        osType: Set<String>,
        osName: Set<String>,
        intel: Int,
        arm: Int,
        reportsCount: Int,
        jira: String?,
        comment: String,
        status: Int,
        filter: String,
        hasJCEF: Set<Boolean>,
        hasAgent: Set<Boolean>,
        hasOOME: Set<Boolean>,
        isVirtual: Set<Boolean>,
        isOverloaded: Set<Boolean>,
        terminatedBySignalName: Set<String>,
        terminatedBySignalCode: Set<String>,
        reason: Set<String>,
        causedByNative: Set<Boolean>,
        causedByCompiler: Set<Boolean>,
        stackHasJCEF: Set<Boolean>,
        sourceLocation: Set<String>,
        methodName: Set<String>,
        methodName2: Set<String>,
        packageName: Set<String>,
        className: Set<String>,
        threadName: Set<String>,
        searchQuery: String,
        hash: String,
    ) : this(
        hash, null, name, author, dateCreate, verMajor, jbr, verBuild, verExactMin, verExactMax, daysNew,
        osType, osName, intel, arm, reportsCount, jira, comment, status, filter, hasJCEF, hasAgent, hasOOME,
        isVirtual, isOverloaded, terminatedBySignalName, terminatedBySignalCode, reason, causedByNative,
        causedByCompiler, stackHasJCEF, sourceLocation, methodName, methodName2, packageName, className,
        threadName, searchQuery,
    )

    /**
     * The group rebuilt from all of its [features] (non-empty), keeping its key, id, author,
     * creation date, title, comment, issue, status, filter and query.
     */
    fun recalculateWithFeatures(features: List<Features>): UserReportsGroupV2 =
        RefinedGroupsCommon.fillGroupByFeatures(_key!!, title, createdBy, features, youtrackIssue, comment, groupFilter, originalQuery)
            .copy(_id = _id, dateCreate = dateCreate, status = status)

    /**
     * The group with [features] added to it: counts grow by them, the sets take their values and
     * the version range widens to their fully known versions.
     */
    fun updateWithNewFeatures(features: List<Features>): UserReportsGroupV2 {
        // Returning early here also keeps features.maxOf below from throwing
        // NoSuchElementException on an empty list; the group keeps its counts and range unchanged.
        if (features.isEmpty()) return this
        // Collects the candidate bounds: each new report whose three version parts are all known,
        // plus the current since and until unless they hold EMPTY_VERSION. Take a group 17.1087.9
        // to 17.1087.11 that receives a report at 17.1087.10 and one with verMajor -1: the list
        // becomes 17.1087.10, 17.1087.9, 17.1087.11.
        val versions = features
            .filter { it.verMajor != -1 && it.verBuildMajor != -1 && it.verBuildMinor != -1 }
            .map { JBRVersion(it.verMajor, it.verBuildMajor, it.verBuildMinor) } +
            listOf(sinceVersion, untilVersion).filter { it != EMPTY_VERSION }.map { JBRVersion.valueOf(it) }
        // Same order as RefinedGroupsCommon.fillGroupByFeatures
        val min = versions.minByOrNull { it.major * 1000000 + it.buildMajor * 100 + it.buildMinor }
        // Ranks versions by major*1000000 + buildMajor*100 + buildMinor, so 17.1087.9 scores
        // 17108709 and 17.1087.11 scores 17108711, and the range stays 17.1087.9 to 17.1087.11.
        // When no version is known at all, min and max are null and the old strings are kept.
        val max = versions.maxByOrNull { it.major * 1000000 + it.buildMajor * 100 + it.buildMinor }
        // Set fields take the union, so values already present are not counted twice.
        // reportsCount, intel and arm add up; intel and arm count only an arch of exactly "INTEL"
        // or "ARM". Unknown versions still enter verMajor as -1 and verBuild as "-1.-1" even
        // though the range skips them. daysNew becomes the latest reportedAt seen.
        return copy(
            verMajor = verMajor + features.map { it.verMajor },
            jbr = jbr + features.map { it.isJBR },
            verBuild = verBuild + features.map { "${it.verBuildMajor}.${it.verBuildMinor}" },
            sinceVersion = min?.let { "${it.major}.${it.buildMajor}.${it.buildMinor}" } ?: sinceVersion,
            untilVersion = max?.let { "${it.major}.${it.buildMajor}.${it.buildMinor}" } ?: untilVersion,
            daysNew = maxOf(daysNew, features.maxOf { it.reportedAt }),
            osType = osType + features.map { it.osKind },
            osName = osName + features.map { it.osName },
            intel = intel + features.count { it.arch == "INTEL" },
            arm = arm + features.count { it.arch == "ARM" },
            reportsCount = reportsCount + features.size,
            hasJCEF = hasJCEF + features.map { it.hasJCEF },
            hasAgent = hasAgent + features.map { it.hasAgent },
            hasOOME = hasOOME + features.map { it.hasOOME },
            isVirtual = isVirtual + features.map { it.systemIsVirtual },
            isOverloaded = isOverloaded + features.map { it.systemIsOverloaded },
            terminatedBySignalName = terminatedBySignalName + features.map { it.signalName },
            terminatedBySignalCode = terminatedBySignalCode + features.map { it.signalCode },
            reason = reason + features.map { it.reason },
            causedByNative = causedByNative + features.map { it.threadIsNative },
            causedByCompiler = causedByCompiler + features.map { it.threadIsCompiler },
            stackHasJCEF = stackHasJCEF + features.map { it.stackHasJCEF },
            sourceLocation = sourceLocation + features.map { it.sourceLocation },
            methodName = methodName + features.map { it.stackFunName },
            methodName2 = methodName2 + features.map { it.stackFunKind },
            packageName = packageName + features.map { it.stackFunModule },
            className = className + features.map { it.stackFunCompiledBy },
            threadName = threadName + features.map { it.threadName },
        )
    }

    /**
     * Keeps only the key, title, author, date, comment, issue, status, count, version range and
     * query; the filter AQL and every value set are dropped.
     */
    fun toV1(): UserReportsGroup = UserReportsGroup(
        _key, title, createdBy, dateCreate, comment, youtrackIssue, status, reportsCount, sinceVersion, untilVersion, originalQuery
    )

    companion object {
        // Stored in sinceVersion and untilVersion when no version is known; it is never a
        // parseable version, so updateWithNewFeatures filters it out before calling
        // JBRVersion.valueOf.
        private const val EMPTY_VERSION = "<empty>"
    }
}
