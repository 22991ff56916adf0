/*
 * Wraps a Model with a string guid and a Long timestamp.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

/**
 * StoredModel
 */
case class StoredModel (
  guid: String,
  timestamp: Long,
  entity: Model) extends ApiModel[StoredModel]
  {
    /**
     * Compact form is this same instance, unchanged.
     */
    lazy val compact: StoredModel = this
  }
