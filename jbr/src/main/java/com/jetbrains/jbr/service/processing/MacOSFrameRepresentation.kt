package com.jetbrains.jbr.service.processing

/**
ds_back: 0
anchor: 0x0
module: "libobjc.A.dylib"
nm: "-[NSObject(NSObject) _initWithContextInfo:]"
 */
data class MacOSFrameRepresentation(
    val frameNumber: String,
    val module: String,
    val offset: String,
    val functionAndOffset: String,
)
