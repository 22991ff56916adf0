/*
 * Wraps a ModelTraining with a string guid and a Long timestamp.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

/**
 * StoredModelTraining
 */
case class StoredModelTraining (
  guid: String,
  timestamp: Long,
  entity: ModelTraining) extends ApiModel[StoredModelTraining]
  {
    /**
     * Compact form is this same instance, unchanged.
     */
    lazy val compact: StoredModelTraining = this
  }
