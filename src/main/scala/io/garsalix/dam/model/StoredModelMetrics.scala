/*
 * Wraps a ModelMetrics with a string guid and a Long timestamp.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

/**
 * StoredModelMetrics
 */
case class StoredModelMetrics (
  guid: String,
  timestamp: Long,
  entity: ModelMetrics) extends ApiModel[StoredModelMetrics]
  {
    /**
     * Compact form is this same instance, unchanged.
     */
    lazy val compact: StoredModelMetrics = this
  }
