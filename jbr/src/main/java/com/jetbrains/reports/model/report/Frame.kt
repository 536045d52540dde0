package com.jetbrains.reports.model.report

import com.fasterxml.jackson.annotation.JsonInclude
import com.jetbrains.jbr.freeze.model.Persistable

/**
 * One stored stack frame (`frames`), shared by every report whose stack holds it at the same
 * [order] (the depth from the stack's bottom). [kind] is the crash log's frame letter.
 */
data class Frame(
    val kind: Char,
    val function: String?,
    val functionOffset: Int,
    val module: String?,
    val moduleOffset: Int,
    val compiledBy: String?,
    val order: Int,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    override val _key: String? = null,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    override val _id: String? = null,
) : Persistable() {

    /** The form of the frame tree (FrameStorageService). */
    constructor(
        kind: Char,
        func: String?,
        funcOffset: Int,
        module: String?,
        moduleOffset: Int,
        compiler: String?,
        orderId: Int,
    ) : this(kind, func, funcOffset, module, moduleOffset, compiler, orderId, null, null)

    companion object {
        /** The form of the miner's stack frame, whose position is its [number]. */
        operator fun invoke(
            kind: Char,
            function: String?,
            functionOffset: Int,
            module: String?,
            moduleOffset: Int,
            compiledBy: String?,
            number: Int,
        ): Frame = Frame(kind, function, functionOffset, module, moduleOffset, compiledBy, number, null, null)

        /** The same key as [FrameNode.key] for the same frame fields. */
        fun getKey(frame: Frame): String = key(
            frame.kind, frame.function, frame.functionOffset, frame.module, frame.moduleOffset, frame.compiledBy, frame.order
        )

        internal fun key(
            kind: Char, function: String?, functionOffset: Int, module: String?, moduleOffset: Int, compiledBy: String?, order: Int,
        ): String = listOf(order, kind, function, functionOffset, module, moduleOffset, compiledBy).joinToString("|")
    }
}
