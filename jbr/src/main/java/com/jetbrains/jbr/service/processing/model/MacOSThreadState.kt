/*
 * Groups one thread's register state from JSON; list and map fields default to empty when the JSON
 * value is null.
 */
package com.jetbrains.jbr.service.processing.model

import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls
import java.math.BigInteger

data class MacOSThreadState(
  @JsonSetter(nulls = Nulls.DEFAULT) val x: List<MacOSThreadRegistersState> = emptyList(),
  @JsonSetter(nulls = Nulls.SKIP) val flavor: String?,
  @JsonSetter(nulls = Nulls.DEFAULT) val lr: Map<String, BigInteger> = emptyMap(),
  @JsonSetter(nulls = Nulls.DEFAULT) val cpsr: Map<String, BigInteger> = emptyMap(),
  @JsonSetter(nulls = Nulls.DEFAULT) val fp: Map<String, BigInteger> = emptyMap(),
  @JsonSetter(nulls = Nulls.DEFAULT) val sp: Map<String, BigInteger> = emptyMap(),
  @JsonSetter(nulls = Nulls.SKIP) val esr: MacOSEsrRegister?,
  @JsonSetter(nulls = Nulls.DEFAULT) val pc: Map<String, BigInteger> = emptyMap(),
  @JsonSetter(nulls = Nulls.DEFAULT) val far: Map<String, BigInteger> = emptyMap()
)
