/*
 * Pairs a ProcessLineage entity with a Long timestamp as an ApiModel.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class BatchProcessLineage(timestamp: Long, entity: io.garsalix.dam.model.ProcessLineage)
    extends ApiModel[BatchProcessLineage] {
  /**
   * Lazy, so entity.compact runs at most once per instance.
   */
  lazy val compact = copy(entity = entity.compact)
}
