/*
 * Returns the saved searches of a user by resolving the user id to the username that the searches
 * are stored under.
 */
package com.jetbrains.jbr.service.search

import com.jetbrains.entity.request.SearchTask
import com.jetbrains.jbr.database.store.SavedSearchesStore
import com.jetbrains.jbr.database.store.UsersStore

class SearchService(
        private val savedSearchesStore: SavedSearchesStore,
        private val usersStore: UsersStore,
) {
    fun getSearches(userId: String): List<SearchTask> {
        // An unknown user id yields an empty list.
        return usersStore.getById(userId)?.let {
            return savedSearchesStore.getSearches(it.username)
        } ?: emptyList()
    }
}
