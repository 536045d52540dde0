/*
 * Saves a report's events and links each one to the report's features document through
 * eventToFeature edges.
 */
package com.jetbrains.jbr.database.store

import com.arangodb.ArangoDatabase
import com.jetbrains.reports.model.report.Edge
import com.jetbrains.reports.model.report.Event

class EventsStore(private val db: ArangoDatabase) {

    fun storeEventsForReport(reportKey: String, events: List<Event>) {
        // Report ids take the form features/<key>, matching the features collection.
        val reportId = "features/$reportKey"
        val storedEventIds = events.map { event -> db.collection("events").insertDocument(event).id }
        val edges = storedEventIds.map { eventId ->
            Edge(eventId, reportId)
        }
        db.collection("eventToFeature").insertDocuments(edges)
    }

}
