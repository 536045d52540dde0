/*
 * Binds one thread entry: frames and id are required, while Nulls.SKIP lets queue, threadState,
 * triggered and name take JSON null as if absent.
 */
package com.jetbrains.jbr.service.processing.model

import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls

data class MacOSThread(
  val frames: List<MacOSFrame>,
  val id: Long,
  @JsonSetter(nulls = Nulls.SKIP) val queue: String?,
  @JsonSetter(nulls = Nulls.SKIP) val threadState: MacOSThreadState?,
  @JsonSetter(nulls = Nulls.SKIP) val triggered: Boolean?,
  @JsonSetter(nulls = Nulls.SKIP) val name: String?
)
