/*
 * Holds store fields read from JSON by Jackson; a null thirdParty falls back to its default
 * instead of failing the non-null Boolean.
 */
package com.jetbrains.jbr.service.processing.model

import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls

data class MacOSStoreInfo(
  @JsonSetter(nulls = Nulls.SKIP) val applicationVariant: String?,
  @JsonSetter(nulls = Nulls.SKIP) val deviceIdentifierForVendor: String?,
  @JsonSetter(nulls = Nulls.SKIP) val itemID: String?,
  @JsonSetter(nulls = Nulls.DEFAULT) val thirdParty: Boolean = false
)
