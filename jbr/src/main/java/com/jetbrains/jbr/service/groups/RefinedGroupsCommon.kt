/*
 * Builds UserReportsGroupV2 records for report groups. One builder condenses a list of report
 * Features into per-attribute value sets, architecture counts and an exact version range. The
 * other builds the same record with empty sets, zero counts and placeholder version strings. Both
 * stamp the current time, mark the group OPEN, default a null title to "Untitled" and a null
 * comment to an empty string, and store groupKey as the hash. Neither holds state, so calls can
 * come in any order.
 */
package com.jetbrains.jbr.service.groups

import com.jetbrains.reports.model.group.GroupStatus
import com.jetbrains.reports.model.group.UserReportsGroupV2
import com.jetbrains.reports.model.report.Features
import java.time.Instant

object RefinedGroupsCommon {
  /**
   * At least one feature must have all three version parts set. Otherwise the filtered set is
   * empty and minBy throws NoSuchElementException. An empty list fails the same way, and also at
   * the last-element lookup that sets daysNew. So daysNew depends on list order: it is the
   * reportedAt of the final element.
   */
  fun fillGroupByFeatures(groupKey: String,
                          title: String?,
                          userKey: String,
                          features: List<Features>,
                          youtrackId: String?,
                          comment: String?,
                          groupFilter: String,
                          searchQuery: String
  ): UserReportsGroupV2 {
    // Only reports with a fully known version take part in the min/max version range
    val goodFeatures = features.filter { f -> f.verMajor != -1 && f.verBuildMajor != -1 && f.verBuildMinor != -1 }.toSet()
    // The version folds into one sortable number. For example, 17 with build 1000.5 gives
    // 17*1000000 + 1000*100 + 5 = 17100005. On ties, minBy and maxBy keep the first match in the
    // set's insertion order.
    val minFeatures = goodFeatures.minBy { f ->
      f.verMajor * 1000000 + f.verBuildMajor * 100 + f.verBuildMinor
    }
    val maxFeatures = goodFeatures.maxBy { f ->
      f.verMajor * 1000000 + f.verBuildMajor * 100 + f.verBuildMinor
    }
    // The attribute sets come from all features, not only the filtered ones, so verMajor can still
    // hold -1. The sets collapse duplicates, while reportsCount counts every report. Arch values
    // other than exactly "INTEL" or "ARM" are counted in neither intel nor arm.
    return UserReportsGroupV2(
      name = title ?: "Untitled",
      author = userKey,
      dateCreate = Instant.now().toEpochMilli(),
      verMajor = features.map(Features::verMajor).toSet(),
      jbr = features.map(Features::isJBR).toSet(),
      verBuild = features.map { f -> "${f.verBuildMajor}.${f.verBuildMinor}" }.toSet(),
      verExactMin = "${minFeatures.verMajor}.${minFeatures.verBuildMajor}.${minFeatures.verBuildMinor}",
      verExactMax = "${maxFeatures.verMajor}.${maxFeatures.verBuildMajor}.${maxFeatures.verBuildMinor}",
      daysNew = features[features.size - 1].reportedAt,
      osType = features.map(Features::osKind).toSet(),
      osName = features.map(Features::osName).toSet(),
      intel = features.count { f -> f.arch == "INTEL" },
      arm = features.count { f -> f.arch == "ARM" },
      reportsCount = features.size,
      jira = youtrackId,
      comment = comment ?: "",
      status = GroupStatus.OPEN.value,
      filter = groupFilter,
      hasJCEF = features.map { it.hasJCEF }.toSet(),
      hasAgent = features.map { it.hasAgent }.toSet(),
      hasOOME = features.map { it.hasOOME }.toSet(),
      isVirtual = features.map { it.systemIsVirtual }.toSet(),
      isOverloaded = features.map { it.systemIsOverloaded }.toSet(),
      terminatedBySignalName = features.map { it.signalName }.toSet(),
      terminatedBySignalCode = features.map { it.signalCode }.toSet(),
      reason = features.map { it.reason }.toSet(),
      causedByNative = features.map { it.threadIsNative }.toSet(),
      causedByCompiler = features.map { it.threadIsCompiler }.toSet(),
      stackHasJCEF = features.map { it.stackHasJCEF }.toSet(),
      sourceLocation = features.map { it.sourceLocation }.toSet(),
      methodName = features.map { it.stackFunName }.toSet(),
      methodName2  = features.map { it.stackFunKind }.toSet(),
      packageName = features.map { it.stackFunModule }.toSet(),
      className = features.map { it.stackFunCompiledBy }.toSet(),
      threadName = features.map { it.threadName }.toSet(),
      searchQuery = searchQuery,
      hash = groupKey,
    )
  }

  /**
   * Uses the same shared fields as fillGroupByFeatures, but needs no reports. The version range is
   * "<empty>", counts and daysNew are 0, and every attribute set is empty.
   */
  fun fillEmptyGroup(groupKey: String,
                     title: String?,
                     userKey: String,
                     youtrackId: String?,
                     comment: String?,
                     groupFilter: String,
                     searchQuery: String
                     ): UserReportsGroupV2 {
    return UserReportsGroupV2(
      name = title ?: "Untitled",
      author = userKey,
      dateCreate = Instant.now().toEpochMilli(),
      verMajor = setOf(),
      jbr = setOf(),
      verBuild = setOf(),
      verExactMin = "<empty>",
      verExactMax = "<empty>",
      daysNew = 0,
      osType = setOf(),
      osName = setOf(),
      intel = 0,
      arm = 0,
      reportsCount = 0,
      jira = youtrackId,
      comment = comment ?: "",
      status = GroupStatus.OPEN.value,
      filter = groupFilter,
      hasJCEF = setOf(),
      hasAgent = setOf(),
      hasOOME = setOf(),
      isVirtual = setOf(),
      isOverloaded = setOf(),
      terminatedBySignalName = setOf(),
      terminatedBySignalCode = setOf(),
      reason = setOf(),
      causedByNative = setOf(),
      causedByCompiler = setOf(),
      stackHasJCEF = setOf(),
      sourceLocation = setOf(),
      methodName = setOf(),
      methodName2  = setOf(),
      packageName = setOf(),
      className = setOf(),
      threadName = setOf(),
      searchQuery = searchQuery,
      hash = groupKey,
    )
  }
}
