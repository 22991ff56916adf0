/*
 * Pairs a timestamp with a DataSource; compact copies this, compacting only the entity.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class BatchDataSource (
  timestamp: Long,
  entity: DataSource
  ) extends ApiModel[BatchDataSource] {
  override lazy val compact: BatchDataSource = this.copy(
    entity = entity.compact
  )
}
