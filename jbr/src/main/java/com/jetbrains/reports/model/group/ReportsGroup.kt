package com.jetbrains.reports.model.group

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.jetbrains.groups.processing.GroupProcessingUtils
import com.jetbrains.reports.model.report.Features
import java.util.UUID

/**
 * A cluster (`reportGroups`): the reports of one runtime build that share a [groupFilter]. The
 * groups of one filter across builds form a chain; [sinceVersion] and [untilVersion] are the
 * oldest and newest build of that chain, [reportsCountForPreviousBuilds] the reports of the older
 * builds. Groups sort by version (major, buildMajor, buildMinor).
 */
data class ReportsGroup(
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val _key: String? = null,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val _id: String? = null,
    val groupFilter: String,
    val majorVersion: Int,
    val buildMajor: Int,
    val buildMinor: Int,
    @get:JsonProperty("isJBR") val isJBR: Boolean,
    val automaticallyCreated: Boolean,
    val firstFrameOccurrence: Boolean = false,
    val lastReportedAt: Long = 0,
    val reportsCountForTheCurrentBuild: Int = 0,
    val reportsCountForPreviousBuilds: Int = 0,
    val reportsCountUnprocessed: Int = 0,
    val osNames: Set<String> = emptySet(),
    val archIntelCount: Int = 0,
    val archArmCount: Int = 0,
    val sinceVersion: String = "",
    val untilVersion: String = "",
    val stackFunName: String = "",
    val stackFunKind: String = "",
    val stackFunModule: String = "",
    val stackFunCompiledBy: String = "",
    val threadName: String = "",
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val comment: String? = null,
) : Comparable<ReportsGroup> {

    override fun compareTo(other: ReportsGroup): Int = versionOrder.compare(this, other)

    fun updateVersions(sinceVersion: String, untilVersion: String, reportsCountForPreviousBuilds: Int): ReportsGroup =
        copy(sinceVersion = sinceVersion, untilVersion = untilVersion, reportsCountForPreviousBuilds = reportsCountForPreviousBuilds)

    companion object {
        private val versionOrder = compareBy<ReportsGroup>({ it.majorVersion }, { it.buildMajor }, { it.buildMinor })

        /**
         * A new automatically created group holding just [feature], under a random key; its
         * version range is its own build until the chain is recalculated.
         */
        fun fromFeature(feature: Features, isFirstFrameOccurrence: Boolean): ReportsGroup {
            val version = "${feature.verMajor}.${feature.verBuildMajor}.${feature.verBuildMinor}"
            return ReportsGroup(
                _key = UUID.randomUUID().toString(),
                groupFilter = GroupProcessingUtils.getGroupFilter(feature),
                majorVersion = feature.verMajor,
                buildMajor = feature.verBuildMajor,
                buildMinor = feature.verBuildMinor,
                isJBR = feature.isJBR,
                automaticallyCreated = true,
                firstFrameOccurrence = isFirstFrameOccurrence,
                lastReportedAt = feature.reportedAt,
                reportsCountForTheCurrentBuild = 1,
                reportsCountUnprocessed = 1,
                osNames = setOf(feature.osName),
                archIntelCount = if (feature.arch == "INTEL") 1 else 0,
                archArmCount = if (feature.arch == "ARM") 1 else 0,
                sinceVersion = version,
                untilVersion = version,
                stackFunName = feature.stackFunName,
                stackFunKind = feature.stackFunKind,
                stackFunModule = feature.stackFunModule,
                stackFunCompiledBy = feature.stackFunCompiledBy,
                threadName = feature.threadName,
            )
        }
    }
}
