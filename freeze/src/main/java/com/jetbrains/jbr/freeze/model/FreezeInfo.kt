/*
 * Holds one freeze report as a flat record: the product and runtime it came from, which extra data
 * is available, thread flags, sampling figures and how the IDE ended, serialized with Jackson.
 */
package com.jetbrains.jbr.freeze.model

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * Calls Persistable() with no arguments, so _rev stays null; _id and _key are overridden here,
 * which puts them in the generated equals, hashCode and copy while _rev is left out.
 */
data class FreezeInfo(
  val reportedAt: Long,
  val product: String,
  val productVersion: String,
  val javaVersion: String,
  val javaVMVendor: String,

  val osName: String,

  val isThreadDumpAvailable: Boolean,
  val isReportFileAvailable: Boolean,
  val isJFRAvailable: Boolean,
  val isMessageAvailable: Boolean,

  val isEDT: Boolean,
  val isBGT: Boolean,
  val isKotlinK2: Boolean,

  /* sampling-related: */
  val freezeTime: Int,
  val sampledTime: Int,
  val samplingRate: Int,
  val gcTime: Int,
  val classLoadingPercentage: Int,
  val cpuLoadPercentage: Int,

  /* death reasons */
  val isIDEKilled: Boolean,
  val isIDEClosed: Boolean,

  @JsonInclude(JsonInclude.Include.NON_NULL)
  override val _id: String? = null,
  @JsonInclude(JsonInclude.Include.NON_NULL)
  override val _key: String? = null
) : Persistable()
