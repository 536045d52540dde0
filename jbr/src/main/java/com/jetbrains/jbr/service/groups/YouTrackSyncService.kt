/*
 * Syncs stored report groups with the states of their linked tracker issues. processGroups loads
 * the groups from RefinedGroupStore and fetches each linked issue's custom fields over HTTP
 * through getIssueMetadata. It then maps the issue state to a GroupStatus and writes it back when
 * it differs. For groups already marked fixed, trackRegressionByJbrBuilds parses the issue's
 * fixed-in build names, keeps the newest build per major version and logs how many of the group's
 * reports come from that build or later. One HTTP client is shared by all requests for the life of
 * the service.
 */
package com.jetbrains.jbr.service.groups

import com.jetbrains.jbr.freeze.Utils
import com.jetbrains.jbr.database.store.RefinedGroupStore
import com.jetbrains.reports.model.group.GroupStatus
import com.jetbrains.reports.model.group.UserReportsGroupV2
import org.apache.http.client.methods.HttpGet
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * Apart from the HTTP client, nothing is kept between runs: each processGroups call re-reads the
 * groups from the store.
 */
class YouTrackSyncService (private val refinedGroupStore: RefinedGroupStore) {
    private val client: CloseableHttpClient = HttpClientBuilder.create().build()

    fun processGroups() {
        val groups = refinedGroupStore.getGroups()
        // Groups with a null or empty issue id, or with DELETED status, are skipped, and the !!
        // below relies on the first filter.
        groups.filter { it.youtrackIssue != null }
            .filter { it.youtrackIssue!!.isNotEmpty() && it.status != GroupStatus.DELETED.value }
            .forEach { group ->
                val metadata = getIssueMetadata(group.youtrackIssue!!)
                // A null result means the fetch failed or the issue had no State field, so the
                // group is left unchanged.
                if (metadata != null) {
                    val groupStatus = getStatusByYouTrackState(metadata)
                    if (group.status != groupStatus.value) {
                        logger.info("Group ${group._id}, ${group.title} is changing status ${group.status} -> $groupStatus")
                        // Only the store is updated; the in-memory group keeps its old status for
                        // the check below.
                        refinedGroupStore.updateGroupStatus(group._key!!, groupStatus)
                    }
                    // This check reads the status as loaded, so a group switched to FIXED in this
                    // pass is examined on the next run.
                    if (group.status == GroupStatus.FIXED.value && metadata.fixedInJBRBuilds.isNotEmpty()) {
                        trackRegressionByJbrBuilds(group, metadata)
                    }
                }
            }
    }

    /**
     * Matching is exact and case-sensitive, so any unlisted state, such as "Submitted", falls to
     * OPEN, and the five non-fix closure states all map to THIRD_PARTY.
     */
    private fun getStatusByYouTrackState(metadata: IssueMetadata): GroupStatus {
        return when (metadata.state) {
            "Reopened" -> GroupStatus.REOPENED
            "Fixed" -> GroupStatus.FIXED
            "Obsolete", "Third-Party problem", "As designed", "Hardware bug", "Won't fix" -> GroupStatus.THIRD_PARTY
            else -> GroupStatus.OPEN
        }
    }

    /**
     * Names are parsed by shape: "jbr21.3.7" gives JBRBuild(21, 3, 7) and "3.7" gives JBRBuild(17,
     * 3, 7), while names of any other shape or with non-numeric parts are dropped silently.
     */
    private fun trackRegressionByJbrBuilds(group: UserReportsGroupV2, metadata: IssueMetadata) {
        logger.info("Check regression for ${group._id}, YT: ${group.youtrackIssue}")
        val builds = mutableListOf<JBRBuild>()
        for (it in metadata.fixedInJBRBuilds) {
            // "jbrX.Y.Z" names carry the major version; plain "Y.Z" names are taken as JBR 17
            if (it.startsWith("jbr")) {
                val versionPart = it.substring(3)
                val versionItems = versionPart.split(".")
                if (versionItems.size == 3) {
                    val major = versionItems[0].toIntOrNull()
                    val buildMajor = versionItems[1].toIntOrNull()
                    val buildMinor = versionItems[2].toIntOrNull()
                    if (major != null && buildMajor != null && buildMinor != null) {
                        builds.add(JBRBuild(major, buildMajor, buildMinor))
                    }
                }
            } else {
                val versionItems = it.split(".")
                if (versionItems.size == 2) {
                    val major = 17
                    val buildMajor = versionItems[0].toIntOrNull()
                    val buildMinor = versionItems[1].toIntOrNull()
                    if (buildMajor != null && buildMinor != null) {
                        builds.add(JBRBuild(major, buildMajor, buildMinor))
                    }
                }
            }
        }
        logger.info("JBRBuilds: $builds")

        if (builds.isEmpty()) {
            return
        }

        // One build is kept per major: from (17,3,7), (17,5,2) and (17,5,9) the highest buildMajor
        // is 5 and its highest buildMinor is 9, so (17,5,9) is kept; maxBy never sees an empty
        // list, since each major comes from builds.
        val latestFixedBuilds = mutableListOf<JBRBuild>()
        builds.map { it.major }.distinct().forEach { major ->
            val majorBuilds = builds.filter { it.major == major }
            val buildMajorMax = majorBuilds.maxBy { it.buildMajor }.buildMajor
            val latestBuild = majorBuilds.filter { it.buildMajor == buildMajorMax }.maxBy { it.buildMinor }
            latestFixedBuilds.add(latestBuild)
        }

        logger.info("Latest builds: $latestFixedBuilds")

        val features = refinedGroupStore.getReports(group._id!!)
        for (build in latestFixedBuilds) {
            logger.info("Check build $build")
            // A report matches when it has the same major and a build at or after the fixed one:
            // against (17,5,9), 17.5.10 and 17.6.0 match, 17.5.8 does not, and reports with a -1
            // part are excluded.
            val featureIds = features.filter {
                    it.verMajor == build.major &&
                    it.verBuildMajor != -1 &&
                    it.verBuildMinor != -1 &&
                    ((it.verBuildMajor == build.buildMajor && it.verBuildMinor >= build.buildMinor) ||
                    it.verBuildMajor > build.buildMajor)
            }.map { it._key }.toList()
            logger.info("Found ${featureIds.size} for build $build")
            logger.info("")
        }
    }

    /**
     * The query asks only for custom-field data, and IssueMetadata is returned only when a State
     * value is found; any exception, including a missing name node, is logged and turned into
     * null.
     */
    private fun getIssueMetadata(issueId: String): IssueMetadata? {
        return try {
            val request = HttpGet("$TRACKER_URL/api/issues/$issueId?fields=customFields(id,projectCustomField(id,field(id,name)),value(buildLink,fullName,id,isResolved,login,name,text))")
            val response = client.execute(request)
            val entity = response.entity.content.bufferedReader().use { it.readText() }

            val json = Utils.jsonMapper.readTree(entity)
            // A missing or non-array customFields node yields null.
            val customFields = json.get("customFields") ?: return null
            if (!customFields.isArray) return null

            var state: String? = null
            val jbrBuilds = mutableListOf<String>()

            for (i in 0 until customFields.size()) {
                val customField = customFields[i]
                // Entries lacking projectCustomField, field or value are skipped.
                val projectCustomField = customField.get("projectCustomField") ?: continue
                val field = projectCustomField.get("field") ?: continue
                val value = customField.get("value") ?: continue

                val fieldName = field.get("name").asText()
                // Each build entry's name is collected in order, and a non-array value for this
                // field is ignored.
                if (fieldName == "Fixed in JBR builds") {
                    if (!value.isArray) continue
                    for (v in 0 until value.size()) {
                        val build = value[v]
                        val buildName = build.get("name").asText()
                        jbrBuilds.add(buildName)
                    }
                }
                if (fieldName == "State") {
                    // If several State fields appear, the last one wins.
                    state = value.get("name")?.asText()
                }
            }

            if (state != null) {
                IssueMetadata(state, jbrBuilds)
            } else {
                null
            }
        } catch (e: Exception) {
            logger.error("Unable to get YouTrack status", e)
            null
        }
    }

    /**
     * state holds the raw tracker state name, and fixedInJBRBuilds may be empty.
     */
    data class IssueMetadata(val state: String, val fixedInJBRBuilds: List<String>)
    /**
     * Versions are compared part by part as integers, not as strings.
     */
    data class JBRBuild(val major: Int, val buildMajor: Int, val buildMinor: Int)

    companion object {
        private val logger: Logger = LogManager.getLogger(YouTrackSyncService::class.java)
        // The issue tracker base URL; TRACKER_URL overrides it.
        private val TRACKER_URL = System.getenv("TRACKER_URL") ?: "https://issues.example"
    }
}
