/*
 * Holds the string names of the document collections, edge collections and one named graph that
 * the stores put into their AQL text. The stores interpolate these constants into query strings,
 * so changing a value changes which stored collection every such query reads or writes.
 */
package com.jetbrains.jbr.database

object DBCollections {
    const val CLUSTER_BOOKMARKS = "clusterBookmarks"
    /**
     * The constant name and the stored name differ: ClusterStore keeps its ReportsGroup documents
     * under "reportGroups" through this constant.
     */
    const val CLUSTERS = "reportGroups"
    const val REPORTS = "reports"
    const val FEATURES = "features"
    const val SUMMARY = "summary"
    const val READ_CLUSTERS = "readReportGroups"
    /**
     * An edge collection whose _from holds a group _id such as "reportGroups/abc" and whose _to
     * holds a feature _id; ClusterStore filters it by both ends and by an excluded flag.
     */
    const val CLUSTERS_TO_FEATURES_EDGE = "groupToFeatures"

    const val REFINED_GROUPS_COLLECTION_NAME = "userReportGroups"
    const val REFINED_GROUP_TO_FEATURE_EDGE_NAME = "userGroupToFeature"
    /**
     * This and REFINED_GROUP_UPDATES hold the same string, so both name one collection.
     */
    const val REFINED_GROUPS_UPDATES_COLLECTION_NAME = "refinedGroupUpdates"
    const val REFINED_GROUPS_TO_VERSIONS_EDGE_NAME = "userReportGroupsToVersions"
    const val REFINED_GROUP_UPDATES = "refinedGroupUpdates"
    const val REFINED_GROUP_FILTERS = "refinedGroupFilters"

    const val MACOS_CRASH_METADATA_COLLECTION_NAME = "macOsCrashMetadata"
    const val MACOS_CRASH_REPORTS_COLLECTION_NAME = "macOsCrashReports"
    const val VERSIONS_COLLECTION_NAME = "versions"
    const val PRODUCT_VERSIONS_COLLECTION_NAME = "productVersions"
    const val FRAMES_COLLECTION_NAME = "frames"
    const val FRAME_TO_FEATURES_EDGE_NAME = "frameToFeatures"
    const val THREADS_COLLECTION_NAME = "threads"
    /**
     * This is a graph name, not a collection, unlike the constants around it.
     */
    const val FEATURE_TO_THREAD_GRAPH_NAME = "FeatureToThreadName"
    const val FEATURE_TO_THREAD_EDGE_NAME = "featureToThread"

    const val JBR_ERR_COLLECTION_NAME = "jbrErr"
    const val JBR_ERR_JAVA_FRAMES_COLLECTION_NAME = "jbrErrJavaFrames"
    const val JBR_ERR_JAVA_FRAMES_TO_FEATURES_EDGE_NAME = "jbrErrJavaFramesToFeatures"
    const val JBR_ERR_NS_FRAMES_COLLECTION_NAME = "jbrErrNsFrames"
    const val JBR_ERR_NS_FRAMES_TO_FEATURES_EDGE_NAME = "jbrErrNsFramesToFeatures"

    const val USERS = "users"

    const val SEARCH_TASK = "searchTask"
    const val PAGE_COLLECTION_NAME = "savedSearchPage"
    const val SEARCH_TASK_TO_PAGES_EDGE_NAME = "searchTaskToPages"
    const val PAGE_TO_FEATURES_EDGE_NAME = "pageToFeatures"
    const val SEARCH_TASK_TO_REFINED_GROUP_EDGE_NAME = "searchTaskToRefinedGroups"

    const val EVENTS_COLLECTION_NAME = "events"
    const val FEATURE_TO_EVENTS_EDGE_NAME = "eventToFeature"

    const val FREEZE_INFO_COLLECTION_NAME = "freezeInfo"
    const val FREEZE_STACK_FRAMES_COLLECTION_NAME = "freezeStackFrames"
    const val FREEZE_FRAME_TO_FREEZE_EDGE_NAME = "frameToFreeze"
}
