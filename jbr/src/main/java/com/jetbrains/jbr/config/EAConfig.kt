/*
 * Carries an EA server URL, API token and assignee IDs.
 */
package com.jetbrains.jbr.config

data class EAConfig(
    val serverUrl: String,
    val apiToken: String,
    val assignees: List<Int>,
)
