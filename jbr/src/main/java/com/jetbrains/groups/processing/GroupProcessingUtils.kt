package com.jetbrains.groups.processing

import com.jetbrains.reports.model.report.Features

object GroupProcessingUtils {
    /**
     * The cluster key of a report: the same crash (OS, signal, VM source location and the top
     * frame of the crashed thread) gives the same key in every runtime build, so the groups of one
     * key across builds form a chain. The version is not part of it. Like the top-frame comparison
     * of ReportGroupsUpdateService, bare addresses ("0x…") and numbered modules ("(…1)") count as
     * one value.
     */
    fun getGroupFilter(feature: Features): String {
        val funName = if (feature.stackFunName.startsWith("0x")) "0x" else feature.stackFunName
        val module = feature.stackFunModule
        val funModule = if (module.startsWith('(') && module.last().isDigit()) "(#)" else module
        return listOf(
            feature.osName,
            feature.signalName,
            feature.sourceLocation,
            feature.stackFunKind,
            feature.stackFunCompiledBy,
            funModule,
            funName,
        ).joinToString("|")
    }
}
