/*
 * Base class for models that carry optional _key, _id and _rev values.
 */
package com.jetbrains.jbr.freeze.model

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * Each field defaults to null, and NON_NULL keeps Jackson from writing any field that is still
 * null.
 */
open class Persistable(
  @JsonInclude(JsonInclude.Include.NON_NULL)
  open val _key: String? = null,
  @JsonInclude(JsonInclude.Include.NON_NULL)
  open val _id: String? = null,
  @JsonInclude(JsonInclude.Include.NON_NULL)
  val _rev: String? = null
)
