/*
 * Reads, inserts and updates documents of the features collection. Lookups go by key or by full id
 * (features/<key>) through AQL queries with a bound list parameter. Status updates patch only the
 * status field, so other fields of each matched document are kept.
 */
package com.jetbrains.jbr.database.store

import com.arangodb.ArangoDatabase
import com.jetbrains.jbr.database.Database
import com.jetbrains.reports.model.report.Features

class FeaturesStore(
    private val db: ArangoDatabase
) {
    fun getFeatures(key: String): Features? {
        return db.collection(COLLECTION_NAME).getDocument(key, Features::class.java)
    }

    fun saveFeaturesV3(features: Features) {
        db.collection(COLLECTION_NAME).insertDocument(features, Database.defaultWriteOpts)
    }

    /**
     * Keys with no document are simply absent from the result, and the result need not follow the
     * order of featureKeys.
     */
    fun getFeaturesByKeys(featureKeys: List<String>): List<Features> {
        val query = """
for f in $COLLECTION_NAME
    filter f._key in @keys
return f""".trimIndent()

        val bindVars = mapOf("keys" to featureKeys)
        val queryResult = db.query(query, Features::class.java, bindVars)
        return queryResult.toList()
    }

    /**
     * Same lookup as getFeaturesByKeys but matched on _id, so callers pass full ids such as
     * features/abc.
     */
    fun getFeaturesByIds(featureIds: List<String>): List<Features> {
        val query = """
for f in $COLLECTION_NAME
    filter f._id in @ids
return f""".trimIndent()

        val bindVars = mapOf("ids" to featureIds)
        val queryResult = db.query(query, Features::class.java, bindVars)
        return queryResult.toList()
    }

    fun updateFeatureStatus(featureKey: String, status: Int) {
        val query = """
            for f in $COLLECTION_NAME
                filter f._key == @key
                update { _key: f._key, status: $status }
                in $COLLECTION_NAME
        """.trimIndent()
        db.query(query, String::class.java, mapOf("key" to featureKey))
    }

    /**
     * An empty featureKeys list matches nothing, so no document changes.
     */
    fun updateFeaturesStatus(featureKeys: List<String>, status: Int) {
        val query = """
            for f in $COLLECTION_NAME
                filter f._key in @keys
                update { _key: f._key, status: $status }
                in $COLLECTION_NAME
        """.trimIndent()
        db.query(query, String::class.java, mapOf("keys" to featureKeys))
    }

    companion object {
        private const val COLLECTION_NAME = "features"
    }
}
