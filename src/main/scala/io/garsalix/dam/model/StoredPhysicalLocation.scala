/*
 * Wraps a PhysicalLocation with a string guid and a Long timestamp.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class StoredPhysicalLocation (
  guid: String,
  timestamp: Long,
  entity: PhysicalLocation
  ) extends ApiModel[StoredPhysicalLocation] {
  /**
   * Evaluated once, yielding this same instance unchanged.
   */
  lazy val compact = {
    this
  }
 }
