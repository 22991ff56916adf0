/*
 * Pairs a PhysicalLocation entity with a Long timestamp as an ApiModel.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class BatchPhysicalLocation(timestamp: Long, entity: io.garsalix.dam.model.PhysicalLocation)
    extends ApiModel[BatchPhysicalLocation] {
  /**
   * Evaluated once on first use and cached; the timestamp stays unchanged.
   */
  lazy val compact = copy(entity = entity.compact)
}
