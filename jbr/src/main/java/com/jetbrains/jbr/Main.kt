/*
 * Runs the service's jobs from the command line: main reads the command and its arguments, loads
 * the database settings, hands both to App.run and prints the JSON of the returned value. App
 * keeps each store and service in a lazy property, so a command builds only what its branch
 * touches, and one store instance is shared by every service that takes it. run maps each command
 * name to one call, reads positional arguments through the int, bool and json helpers and turns a
 * Unit result into "done". The exit status is 0 on success, 1 when anything throws and 2 when no
 * command is given.
 */
package com.jetbrains.jbr

import com.jetbrains.entity.request.CreateCommentRequest
import com.jetbrains.entity.request.CreateTitleRequest
import com.jetbrains.entity.request.CreateUserDefinedGroupRequestV3
import com.jetbrains.entity.request.CreateYoutrackRequest
import com.jetbrains.entity.request.SearchQueryRequest
import com.jetbrains.entity.request.SearchRequest
import com.jetbrains.entity.request.UpdateUserDefinedGroupRequestV3
import com.jetbrains.jbr.config.DBConfig
import com.jetbrains.jbr.config.DatabaseSettings
import com.jetbrains.jbr.config.EASettings
import com.jetbrains.jbr.config.StorageConfig
import com.jetbrains.jbr.database.Database
import com.jetbrains.jbr.database.store.ClusterStore
import com.jetbrains.jbr.database.store.FeaturesStore
import com.jetbrains.jbr.database.store.FrameStore
import com.jetbrains.jbr.database.store.FreezeInfoStore
import com.jetbrains.jbr.database.store.FreezeStackFrameStore
import com.jetbrains.jbr.database.store.LogSummaryStore
import com.jetbrains.jbr.database.store.MacOSReportsStore
import com.jetbrains.jbr.database.store.ReadClusterStore
import com.jetbrains.jbr.database.store.RefinedGroupStore
import com.jetbrains.jbr.database.store.ReportsStore
import com.jetbrains.jbr.database.store.SavedSearchesStore
import com.jetbrains.jbr.database.store.ThreadsStore
import com.jetbrains.jbr.database.store.UsersStore
import com.jetbrains.jbr.database.store.VersionStore
import com.jetbrains.jbr.dsl.freeze.FreezeParser
import com.jetbrains.jbr.freeze.Utils
import com.jetbrains.jbr.freeze.model.FreezeInfo
import com.jetbrains.jbr.freeze.query.QueryResult
import com.jetbrains.jbr.service.ea.ExceptionAnalyzerService
import com.jetbrains.jbr.service.freezes.FreezesService
import com.jetbrains.jbr.service.groups.ClusteredReportGroupsService
import com.jetbrains.jbr.service.groups.RefinedGroupFilterService
import com.jetbrains.jbr.service.groups.RefinedGroupsProcessor
import com.jetbrains.jbr.service.groups.RefinedGroupsService
import com.jetbrains.jbr.service.groups.RefinedGroupsServiceV3
import com.jetbrains.jbr.service.groups.ReportGroupsUpdateService
import com.jetbrains.jbr.service.groups.YouTrackSyncService
import com.jetbrains.jbr.service.migration.FramesRecalculation
import com.jetbrains.jbr.service.processing.IssueProcessor
import com.jetbrains.jbr.service.processing.MacOSCrashProcessor
import com.jetbrains.jbr.service.queue.QueryQueueService
import com.jetbrains.jbr.service.reports.FramesService
import com.jetbrains.jbr.service.reports.MacOSProcessCrashService
import com.jetbrains.jbr.service.reports.ReportsService
import com.jetbrains.jbr.service.search.SearchService
import com.jetbrains.jbr.service.storage.S3StorageService
import com.jetbrains.jbr.service.users.BookmarksService
import com.jetbrains.jbr.service.users.UserInteractionService
import com.jetbrains.jbr.service.versions.VersionsService
import com.jetbrains.reports.model.freeze.StackTraceElement
import com.jetbrains.reports.model.report.Edge
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.system.exitProcess

/**
 * The program's start: `<command> [arguments]` runs one job with the settings of the environment
 * and prints what it returns as JSON.
 */
fun main(args: Array<String>) {
    // Without a command there is nothing to dispatch; the usage goes to stderr, and exit code 2
    // keeps this case apart from a failed job, which exits with 1.
    if (args.isEmpty()) {
        System.err.println("usage: <command> [arguments]\ncommands: ${App.COMMANDS.joinToString(", ")}")
        exitProcess(2)
    }
    // The try covers loading the settings as well as the job, so a bad configuration and a failing
    // command end in the same catch.
    val result = try {
        // args[0] picks the branch in run and the rest follow positionally; for example `group
        // abc` becomes run("group", ["abc"]).
        App(DatabaseSettings().loadDatabaseSettings()).run(args[0], args.drop(1))
    } catch (e: Throwable) {
        // The trace goes to stderr, so stdout gets no JSON at all when a job fails.
        e.printStackTrace()
        exitProcess(1)
    }
    // Unit results have already become "done" in run; a null result, such as filters-add for a
    // report key getFeatures does not find, prints as null.
    println(Utils.jsonMapper.writeValueAsString(result))
    // Exiting explicitly ends the JVM even if some non-daemon thread is still alive.
    exitProcess(0)
}

/**
 * Creates the stores and services the way their constructors ask, each on first use, and runs one
 * job per command.
 */
class App(private val dbConfig: DBConfig) {
    /**
     * Every store and most services share this one handle; because it is lazy, commands such as
     * macos-crash or the s3-* ones never open a database connection.
     */
    private val db by lazy { Database(dbConfig).db() }
    /**
     * Read on first use by the ingest and s3-* commands.
     */
    private val storageConfig by lazy { StorageConfig.loadConfig() }
    /**
     * Needed only by the ingest and ea-* branches below.
     */
    private val eaConfig by lazy { EASettings.loadEASettings() }

    /**
     * Each store exists once per App, so a service built later reuses the instance an earlier one
     * got; refinedGroupStore, for example, goes to reportsService, refinedGroups, refinedGroupsV3,
     * RefinedGroupsProcessor and YouTrackSyncService.
     */
    private val usersStore by lazy { UsersStore(db) }
    private val featuresStore by lazy { FeaturesStore(db) }
    private val clusterStore by lazy { ClusterStore(db) }
    private val refinedGroupStore by lazy { RefinedGroupStore(db) }
    private val savedSearchesStore by lazy { SavedSearchesStore(db) }
    private val frameStore by lazy { FrameStore(db) }

    private val reportsService by lazy {
        // LogSummaryStore and ThreadsStore are created inline here because no other branch of run
        // takes them.
        ReportsService(db, LogSummaryStore(db), refinedGroupStore, clusterStore, ThreadsStore(db), featuresStore, savedSearchesStore)
    }
    /**
     * Touching this property also builds reportsService and, through it, the database handle.
     */
    private val queryQueueService by lazy { QueryQueueService(reportsService, savedSearchesStore, usersStore) }
    private val versionsService by lazy { VersionsService(db) }
    /**
     * ReadClusterStore is made fresh here; clusterStore and featuresStore are the shared
     * instances.
     */
    private val clusters by lazy { ClusteredReportGroupsService(clusterStore, featuresStore, ReadClusterStore(db)) }
    private val refinedGroups by lazy {
        // VersionStore is created inline and is separate from versionsService, which works from db
        // on its own.
        RefinedGroupsService(db, usersStore, refinedGroupStore, clusterStore, featuresStore, VersionStore(db))
    }
    private val refinedGroupsV3 by lazy { RefinedGroupsServiceV3(featuresStore, clusterStore, refinedGroupStore) }
    private val filters by lazy { RefinedGroupFilterService(db) }
    /**
     * S3 access needs only storageConfig, not the database.
     */
    private val s3 by lazy { S3StorageService(storageConfig) }

    /**
     * Arguments are positional, as listed in COMMANDS. A missing required one throws
     * IndexOutOfBoundsException, a non-numeric number throws NumberFormatException, and an unknown
     * command throws IllegalArgumentException; main turns all three into exit 1. Optional
     * arguments go through getOrNull, int or bool, so `search <query>` alone gets offset and limit
     * -1 and both flags false. Mind the order where the user comes first: queue-search and
     * group-update take userId at a[0] but pass it as the last argument of the call. groups takes
     * either no arguments or all three version numbers.
     */
    fun run(command: String, a: List<String>): Any? = when (command) {
        "ingest" -> IssueProcessor(db, eaConfig, storageConfig).processOnFileSystem()
        "ea-issues" -> ExceptionAnalyzerService(ReportsStore(db), eaConfig).fetchAssignedIssues()
        "ea-new-reports" -> ExceptionAnalyzerService(ReportsStore(db), eaConfig).filterNewReports(a[0].toInt())

        "search" -> reportsService.searchFeaturesExtended(
            SearchQueryRequest("cli", a[0]), a.int(1, -1), a.int(2, -1), a.bool(3), a.bool(4)
        )
        "report" -> reportsService.getExtendedReport(a[0].toInt())
        "queue-search" -> queryQueueService.sendSearchRequest(SearchRequest(a[1], a.bool(2), a.bool(3)), a[0])
        "run-queue" -> queryQueueService.runQueue()
        "search-result" -> reportsService.getSearchResult(a[0])
        "search-result-v2" -> reportsService.getSearchResultV2(a[0])
        "searches" -> SearchService(savedSearchesStore, usersStore).getSearches(a[0])

        "clusters" -> clusters.getReportGroups(a[0].toInt(), a[1].toInt(), a[2].toInt(), a[3])
        "cluster" -> clusters.getReportGroupV3(a[0])
        "cluster-chain" -> clusters.getReportsChain(a[0])
        "bookmarked-clusters" -> clusters.getBookmarkedClusters(a[0])
        "cluster-comment" -> clusters.setComment(CreateCommentRequest(a[0], a[1]))
        "recalculate-group-stats" -> ReportGroupsUpdateService(db, versionsService, clusterStore).recalculateGroupStats()

        "group-create" -> refinedGroups.createGroup(
            CreateUserDefinedGroupRequestV3(a[1], a.getOrNull(2), a.getOrNull(3), a.getOrNull(4)), a[0]
        )
        "group-update" -> refinedGroups.updateGroup(
            UpdateUserDefinedGroupRequestV3(a[1], a[2], a.getOrNull(3), a.getOrNull(4), a.getOrNull(5)), a[0]
        )
        "group-delete" -> refinedGroups.deleteGroup(a[0])
        "group" -> refinedGroups.getGroup(a[0])
        "groups" -> if (a.isEmpty()) refinedGroups.getGroups() else refinedGroups.getGroups(a[0].toInt(), a[1].toInt(), a[2].toInt())
        "group-comment" -> refinedGroups.setComment(CreateCommentRequest(a[0], a[1]))
        "group-title" -> refinedGroups.setTitle(CreateTitleRequest(a[0], a[1]))
        "group-youtrack" -> refinedGroups.setYoutrack(CreateYoutrackRequest(a[0], a[1]))
        "group-assign-cluster" -> refinedGroupsV3.assignClusterToTheGroup(a[0], a[1])
        "group-assign-report" -> refinedGroupsV3.assignReportToTheGroup(a[0], a[1])
        "used-versions" -> refinedGroupsV3.getUsedVersions()
        "update-groups" -> RefinedGroupsProcessor(db, refinedGroups, refinedGroupStore).updateGroups()
        "sync-exclusions" -> RefinedGroupsProcessor(db, refinedGroups, refinedGroupStore).syncExclusions()

        "filters" -> filters.getFilters()
        "filters-add" -> featuresStore.getFeatures(a[0])?.let { filters.addFiltersForReport(it) }
        "filters-fill" -> filters.fillFiltersForExistingReports()
        "youtrack-sync" -> YouTrackSyncService(refinedGroupStore).processGroups()

        "user-create" -> usersStore.createOrUpdateUser(a[0], a[1])
        "user" -> usersStore.getById(a[0])
        "bookmark-add" -> BookmarksService(db).addBookmark(a[0], a[1])
        "bookmark-remove" -> BookmarksService(db).removeBookmark(a[0], a[1])
        "mark-read" -> UserInteractionService(db).markReportGroupRead(a[0], a[1])
        "mark-unread" -> UserInteractionService(db).markReportGroupUnread(a[0], a[1])
        "reporter-users" -> UserInteractionService(db).getReporterUsers()

        "versions" -> versionsService.getVersions()
        "versions2" -> versionsService.getVersions2()
        "update-unprocessed-counters" -> versionsService.updateUnprocessedCounters()
        "version-create" -> versionsService.createVersionIfNotExist(a[0].toInt(), a[1].toInt(), a[2].toInt(), a.bool(3))

        "stack-trace" -> FramesService(frameStore).getStackTrace(a[0])
        "macos-text" -> MacOSProcessCrashService(MacOSReportsStore(db)).getTextRepresentation(a[0])
        "macos-crash" -> MacOSCrashProcessor.processCrash(Path.of(a[0]).readText())
        "s3-crash-log" -> s3.getCrashLog(a[0])?.decodeToString()
        "s3-jbr-err" -> s3.getJbrErr(a[0])?.decodeToString()
        "s3-process-crash" -> s3.getProcessCrash(a[0])?.decodeToString()
        "s3-jfr" -> s3.getJfr(a[0])
        "s3-freeze-stacktrace" -> s3.getFreezeStackTrace(a[0])?.decodeToString()
        "s3-freeze-common" -> s3.getFreezeCommonFile(a[0])?.decodeToString()

        "freeze-put" -> Utils.jsonMapper.readTree(Path.of(a[0]).readText()).let {
            // The file is parsed once into a tree. An array is converted to FreezeInfo objects and
            // stored in a single putFreezeInfos call; any other node is bound as one FreezeInfo.
            if (it.isArray) FreezeInfoStore(db).putFreezeInfos(Utils.jsonMapper.convertValue(it, Array<FreezeInfo>::class.java).toList())
            else FreezeInfoStore(db).putFreezeInfo(Utils.jsonMapper.treeToValue(it, FreezeInfo::class.java))
        }
        "freeze" -> FreezeInfoStore(db).getFreezeInfo(a[0])
        "freeze-frame-save" -> FreezeStackFrameStore(db).saveFrame(a.json(0, StackTraceElement::class.java))
        "freeze-frame-edges" -> FreezeStackFrameStore(db).saveFrameToFreezeEdges(a.json(0, Array<Edge>::class.java).toList())
        "freezes" -> FreezesService(db).getFreezes(a[0])
        "freeze-text" -> {
            // The freeze query runs through the freeze module's own DBConfig and Database types,
            // so the same connection settings are copied field by field into that type.
            val config = with(dbConfig) {
                com.jetbrains.jbr.freeze.config.DBConfig(host, port, user, password, database, maxConnections, useSSL)
            }
            // The freeze DSL text in a[0] is parsed, and getQuery yields the database query that
            // the next line runs.
            val query = FreezeParser(a[0]).parse().getQuery()
            // Only the first row of the cursor, mapped to QueryResult, is returned.
            com.jetbrains.jbr.freeze.database.Database(config).db().query(query, QueryResult::class.java).next()
        }
        "frames-recalculation" -> FramesRecalculation(db, Path.of(a[0])).run()
        else -> throw IllegalArgumentException("Unknown command: $command")
    }.let { if (it == Unit) "done" else it }

    /**
     * An absent index gives the default, but a present non-number throws; with ["q", "10"], int(1,
     * -1) is 10 and int(2, -1) is -1.
     */
    private fun List<String>.int(index: Int, default: Int) = getOrNull(index)?.toInt() ?: default
    /**
     * Only a value equal to "true", in any case, gives true; an absent value or "yes" gives false.
     */
    private fun List<String>.bool(index: Int) = getOrNull(index).toBoolean()
    /**
     * The argument is a file path, not inline JSON; the whole file is read and bound to type, for
     * example an array of edges for freeze-frame-edges.
     */
    private fun <T> List<String>.json(index: Int, type: Class<T>): T = Utils.jsonMapper.readValue(Path.of(this[index]).readText(), type)

    companion object {
        // Printed in the usage message; run does not read it, so a new command has to be added
        // both here and to the when in run.
        val COMMANDS = listOf(
            "ingest", "ea-issues", "ea-new-reports <issueId>",
            "search <query> [offset limit searchInRefinedGroups filterProcessedReports]", "report <id>",
            "queue-search <userId> <query> [searchInRefinedGroups filterProcessedReports]", "run-queue",
            "search-result <key>", "search-result-v2 <key>", "searches <userId>",
            "clusters <major> <buildMajor> <buildMinor> <userId>", "cluster <key>", "cluster-chain <key>",
            "bookmarked-clusters <userId>", "cluster-comment <key> <comment>", "recalculate-group-stats",
            "group-create <userId> <query> [title comment youtrackId]",
            "group-update <userId> <key> <query> [title comment youtrackId]", "group-delete <key>", "group <key>",
            "groups [major buildMajor buildMinor]", "group-comment <key> <comment>", "group-title <key> <title>",
            "group-youtrack <key> <issue>", "group-assign-cluster <clusterKey> <groupKey>",
            "group-assign-report <reportKey> <groupKey>", "used-versions", "update-groups", "sync-exclusions",
            "filters", "filters-add <reportKey>", "filters-fill", "youtrack-sync",
            "user-create <id> <name>", "user <id>", "bookmark-add <clusterKey> <userId>",
            "bookmark-remove <clusterKey> <userId>", "mark-read <groupKey> <userId>", "mark-unread <groupKey> <userId>",
            "reporter-users", "versions", "versions2", "update-unprocessed-counters",
            "version-create <major> <buildMajor> <buildMinor> <isJBR>",
            "stack-trace <reportKey>", "macos-text <reportKey>", "macos-crash <file>",
            "s3-crash-log|s3-jbr-err|s3-process-crash|s3-jfr|s3-freeze-stacktrace|s3-freeze-common <name>",
            "freeze-put <json file: one or an array>", "freeze <key>", "freeze-frame-save <json file>", "freeze-frame-edges <json file>",
            "freezes <query>", "freeze-text <query>", "frames-recalculation <dir>",
        )
    }
}
