/*
 * Wraps a ModelMonitor with a string guid and a Long timestamp.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

/**
 * StoredModelMonitor
 */
case class StoredModelMonitor (
  guid: String,
  timestamp: Long,
  entity: ModelMonitor) extends ApiModel[StoredModelMonitor]
  {
    /**
     * Compact form is this same instance, unchanged.
     */
    lazy val compact: StoredModelMonitor = this
  }
