package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class BatchCodeBase (
                      // The expected latest {{{Timestamp}}} of the entities in the batch
                      timestamp: Long,
                      entity: CodeBase
                    ) extends ApiModel[BatchCodeBase] {

  /**
   * Only the nested entity is compacted; timestamp is copied over unchanged.
   */
  lazy val compact = this.copy(entity = this.entity.compact)

}
