/*
 * Holds IPS metadata fields that Jackson reads and writes, and it can be stored as a Persistable.
 * Each aliased field accepts either its own property name or the snake_case key.
 */
package com.jetbrains.jbr.service.processing.model

import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls
import com.jetbrains.jbr.freeze.model.Persistable

data class IPSMetadata(
    @JsonAlias("app_name") val appName: String,
    val timestamp: String,
    @JsonAlias("app_version") val appVersion: String,
    @JsonAlias("slice_uuid") val sliceUUID: String,
    @JsonAlias("build_version") val buildVersion: String,
    val platform: Int,
    @JsonSetter(nulls = Nulls.DEFAULT)
    val bundleID: String = "",
    @JsonAlias("share_with_app_devs") val shareWithAppDevs: Int,
    @JsonAlias("is_first_party") val isFirstParty: Int,
    @JsonAlias("bug_type") val bugType: String,
    @JsonAlias("os_version") val osVersion: String,
    @JsonAlias("roots_installed") val rootsInstalled: Int,
    val name: String,
    @JsonAlias("incident_id") val incidentId: String,
    @JsonInclude(JsonInclude.Include.NON_NULL) override var _key: String?
) : Persistable()
