/*
 * Stores users under their external id. Inserting with replace mode overwrites an existing user
 * with the same key, so repeated calls act as updates.
 */
package com.jetbrains.jbr.database.store

import com.arangodb.ArangoDatabase
import com.arangodb.model.DocumentCreateOptions
import com.arangodb.model.OverwriteMode
import com.jetbrains.reports.model.common.User

class UsersStore(private val db: ArangoDatabase) {
    fun createOrUpdateUser(id: String, username: String): User {
        // id becomes both _key and username, and the username argument goes into name.
        val userEntry = User(username = id, name = username, _id = "users/$id", _key = id)
        db.collection("users").insertDocument(userEntry, DocumentCreateOptions().overwriteMode(OverwriteMode.replace))
        return userEntry
    }

    fun getById(id: String): User? {
        return db.collection("users").getDocument(id, User::class.java)
    }
}
