/*
 * Pairs a ProcessRun entity with a Long timestamp as an ApiModel.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class BatchProcessRun(timestamp: Long, entity: io.garsalix.dam.model.ProcessRun)
    extends ApiModel[BatchProcessRun] {
  /**
   * Copy holding the compacted entity, with the timestamp carried over as is.
   */
  lazy val compact = copy(entity = entity.compact)
}
