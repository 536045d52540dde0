/*
 * Reads and inserts FreezeInfo documents in the freezeInfo collection, either one at a time by key
 * or as a batch.
 */
package com.jetbrains.jbr.database.store

import com.arangodb.ArangoDatabase
import com.jetbrains.jbr.freeze.model.FreezeInfo

class FreezeInfoStore(private val db: ArangoDatabase) {

    fun getFreezeInfo(key: String): FreezeInfo? {
        return db.collection("freezeInfo").getDocument(key, FreezeInfo::class.java)
    }

    fun putFreezeInfo(freezeInfo: FreezeInfo) {
        db.collection("freezeInfo").insertDocument(freezeInfo)
    }

    fun putFreezeInfos(list: List<FreezeInfo>) {
        // Inserts the whole list in one request.
        db.collection("freezeInfo").insertDocuments(list)
    }

}
