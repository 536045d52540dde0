package com.jetbrains.jbr.service.processing.data

/**
 * Represents a JBR dependency for IntelliJ.
 *
 * @property productName The name of the product that depends on JBR.
 * @property buildNumber The IntelliJ SDK version.
 * @property jdkBuild The JDK version which exactly JBR is based on.
 * @property runtimeBuild JBR runtime build information.
 *
 */

data class IntellijJbrDependency(
    val productName: String,
    val buildNumber: String,
    val jdkBuild: String,
    val runtimeBuild: String,
)
