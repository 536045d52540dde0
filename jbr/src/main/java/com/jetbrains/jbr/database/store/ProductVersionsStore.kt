/*
 * Loads every document of the productVersions collection as IntellijJbrDependency entries, with no
 * filtering or sorting.
 */
package com.jetbrains.jbr.database.store

import com.arangodb.ArangoDatabase
import com.jetbrains.jbr.service.processing.data.IntellijJbrDependency

class ProductVersionsStore(private val db: ArangoDatabase) {

    fun getIntellijJbrDependencies(): List<IntellijJbrDependency> {
        return db.query("for f in productVersions return f", IntellijJbrDependency::class.java).toList()
    }

}
