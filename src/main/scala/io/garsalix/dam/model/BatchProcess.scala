/*
 * Pairs a Process entity with a Long timestamp as an ApiModel.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class BatchProcess(timestamp: Long, entity: io.garsalix.dam.model.Process)
    extends ApiModel[BatchProcess] {
  /**
   * Cached after first access; only the entity is replaced.
   */
  lazy val compact = copy(entity = entity.compact)
}
