/*
 * Holds one register entry as BigInteger, which accepts integers of any size; symbolLocation and
 * symbol may be null.
 */
package com.jetbrains.jbr.service.processing.model

import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls
import java.math.BigInteger

data class MacOSThreadRegistersState(
  val value: BigInteger,
  @JsonSetter(nulls = Nulls.SKIP) val symbolLocation: BigInteger?,
  @JsonSetter(nulls = Nulls.SKIP) val symbol: String?
)
