/*
 * Pairs a ProcessRunStats entity with a Long timestamp.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class BatchProcessRunStats(
    timestamp: Long
,   entity: io.garsalix.dam.model.ProcessRunStats
) extends ApiModel[BatchProcessRunStats]{

  /**
   * Computed once on first access; only the entity is replaced.
   */
  lazy val compact : BatchProcessRunStats = this.copy(entity = entity.compact)
}
