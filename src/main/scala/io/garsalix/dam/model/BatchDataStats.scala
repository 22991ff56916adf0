/*
 * Pairs a timestamp with a DataStats; compact copies this, compacting only the entity.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class BatchDataStats (
  timestamp: Long,
  entity: DataStats
  ) extends ApiModel[BatchDataStats] {
  override lazy val compact: BatchDataStats = this.copy(
    entity = entity.compact
  )
}
