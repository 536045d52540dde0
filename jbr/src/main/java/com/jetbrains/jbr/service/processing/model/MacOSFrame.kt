/*
 * Holds one frame read by Jackson: imageIndex and imageOffset are required, while a JSON null for
 * symbol or symbolLocation is skipped, so they stay null.
 */
package com.jetbrains.jbr.service.processing.model

import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls
import java.math.BigInteger

data class MacOSFrame(
    val imageIndex: BigInteger,
    val imageOffset: BigInteger,
    @JsonSetter(nulls = Nulls.SKIP) val symbol: String?,
    @JsonSetter(nulls = Nulls.SKIP) val symbolLocation: BigInteger?,
) {
    /**
     * Copies each field unchanged into MacOSFrameData, adds the caller's order and leaves _key at
     * its null default.
     */
    fun toFrameData(order: Int) =
        MacOSFrameData(order, imageIndex, imageOffset, symbol, symbolLocation)
}
