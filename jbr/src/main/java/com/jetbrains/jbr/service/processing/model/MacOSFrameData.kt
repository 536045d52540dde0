/*
 * Stored form of a frame: the MacOSFrame fields plus an order position, as a Persistable built by
 * MacOSFrame.toFrameData.
 */
package com.jetbrains.jbr.service.processing.model

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls
import com.jetbrains.jbr.freeze.model.Persistable
import java.math.BigInteger

/**
 * _key overrides the Persistable member and is left out of serialized output while null; null
 * symbol fields are skipped on input.
 */
data class MacOSFrameData(
    val order: Int,
    val imageIndex: BigInteger,
    val imageOffset: BigInteger,
    @JsonSetter(nulls = Nulls.SKIP) val symbol: String?,
    @JsonSetter(nulls = Nulls.SKIP) val symbolLocation: BigInteger?,
    @JsonInclude(JsonInclude.Include.NON_NULL) override val _key: String? = null
) : Persistable()
