/*
 * Holds termination details: byPid, code, flags and namespace are required, byProc may be null,
 * and a null indicator becomes empty.
 */
package com.jetbrains.jbr.service.processing.model

import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls

data class MacOSProcessTermination(
    val byPid: Long,
    @JsonSetter(nulls = Nulls.SKIP) val byProc: String?,
    val code: Long,
    val flags: Int,
    @JsonSetter(nulls = Nulls.DEFAULT) val indicator: String = "",
    val namespace: String
)
