/*
 * Pairs a register value with an optional description; JSON null descriptions are skipped.
 */
package com.jetbrains.jbr.service.processing.model

import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls
import java.math.BigInteger

data class MacOSEsrRegister(val value: BigInteger, @JsonSetter(nulls = Nulls.SKIP) val description: String?)
