/*
 * Links the group keyed groupId to the issue id youtrackIssue.
 */
package com.jetbrains.entity.request

data class CreateYoutrackRequest(
    val groupId: String,
    val youtrackIssue: String,
)
