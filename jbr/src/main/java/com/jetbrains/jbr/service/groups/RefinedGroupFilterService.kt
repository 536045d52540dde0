/*
 * Keeps the refinedGroupFilters ArangoDB collection of (type, value) filter entries in step with
 * stored report features. addFiltersForReport runs per report: for qualifying reports it upserts
 * six values from one Features record, setting only type and value. fillFiltersForExistingReports
 * rebuilds the whole collection: it truncates it, loads every features document, counts the
 * distinct values for each of six types and bulk-inserts the results with those counts.
 */
package com.jetbrains.jbr.service.groups

import com.arangodb.ArangoDatabase
import com.jetbrains.reports.model.group.filter.RefinedGroupFilter
import com.jetbrains.reports.model.group.filter.RefinedGroupFilterType
import com.jetbrains.reports.model.report.Features
import org.apache.logging.log4j.LogManager

class RefinedGroupFilterService(
    private val db: ArangoDatabase
) {

    companion object {
        private val logger = LogManager.getLogger(RefinedGroupFilterService::class.java)
    }

    /**
     * Reads the whole collection and loads it into memory as a list, in no defined order.
     */
    fun getFilters(): List<RefinedGroupFilter> {
        val cursor = db.query(
            "for f in refinedGroupFilters return f",
            RefinedGroupFilter::class.java
        )
        return cursor.toList()
    }

    fun addFiltersForReport(feature: Features) {
        // Only JBR builds or major versions 17 and 21 get entries here; any other report adds
        // nothing.
        if (feature.isJBR || feature.verMajor == 17 || feature.verMajor == 21) {
            // Example: verMajor 21, verBuildMajor 3, verBuildMinor 7 gives "21.3.7", the same
            // format the bulk rebuild uses.
            val jbrVersion = "${feature.verMajor}.${feature.verBuildMajor}.${feature.verBuildMinor}"
            addFilterValueIfNotExist(RefinedGroupFilterType.JBR_VERSION, jbrVersion)
            addFilterValueIfNotExist(RefinedGroupFilterType.SOURCE_LOCATION, feature.sourceLocation)
            addFilterValueIfNotExist(RefinedGroupFilterType.SIGNAL_CODE, feature.signalCode)
            addFilterValueIfNotExist(RefinedGroupFilterType.SIGNAL_NAME, feature.signalName)
            addFilterValueIfNotExist(RefinedGroupFilterType.OS_KIND, feature.osKind)
            addFilterValueIfNotExist(RefinedGroupFilterType.OS_NAME, feature.osName)
        }
    }

    /**
     * The upsert matches on both type and value, so a pair that already exists is rewritten
     * unchanged rather than duplicated.
     */
    fun addFilterValueIfNotExist(type: RefinedGroupFilterType, value: String) {
        val query = """
                upsert {
                    type: @type, value: @value
                } insert {
                    type: @type, value: @value
                } update {
                    type: @type, value: @value                
                } in refinedGroupFilters
            """.trimIndent()
        val bindVars = mapOf("type" to type, "value" to value)
        // Void is the result type because the query returns no documents.
        db.query(query, Void::class.java, bindVars)
    }

    fun fillFiltersForExistingReports() {
        logger.info("Fill filters for existing reports")
        // Truncating first lets the inserted counts replace earlier entries; if a later step
        // throws, the collection stays empty.
        db.collection("refinedGroupFilters").truncate()
        logger.info("Getting features...")
        val cursor = db.query(
            "for f in features return f",
            Features::class.java
        )
        val features = cursor.toList()
        logger.info("Got features, size = ${features.size}")

        val filters = arrayListOf<RefinedGroupFilter>()
        // Unlike addFiltersForReport, this applies no JBR or version check, so every feature is
        // counted.
        filters.addAll(processByFilterType(RefinedGroupFilterType.JBR_VERSION, features) { "${it.verMajor}.${it.verBuildMajor}.${it.verBuildMinor}" })
        filters.addAll(processByFilterType(RefinedGroupFilterType.SOURCE_LOCATION, features) { it.sourceLocation })
        filters.addAll(processByFilterType(RefinedGroupFilterType.SIGNAL_CODE, features) { it.signalCode })
        filters.addAll(processByFilterType(RefinedGroupFilterType.SIGNAL_NAME, features) { it.signalName })
        // Example: osKind values linux, linux and mac give (OS_KIND, linux, 2) and (OS_KIND, mac,
        // 1).
        filters.addAll(processByFilterType(RefinedGroupFilterType.OS_KIND, features) { it.osKind })
        filters.addAll(processByFilterType(RefinedGroupFilterType.OS_NAME, features) { it.osName })

        logger.info("Saving filters...")
        // All six groups are written in one bulk insert.
        db.collection("refinedGroupFilters").insertDocuments(filters)
        logger.info("Saved filters")
    }

    // Builds one filter per distinct extracted value, counting how many features share it
    private fun processByFilterType(
        type: RefinedGroupFilterType,
        features: List<Features>,
        predicate: (Features) -> String
    ) =
        features
            .map { predicate(it) }
            .groupingBy { it }
            .eachCount()
            .map { (key, value) -> RefinedGroupFilter(type, key, value) }
}
