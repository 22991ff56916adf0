package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class BatchCodeVersion (
                      // The expected latest {{{Timestamp}}} of the entities in the batch
                      timestamp: Long,
                      entity: CodeVersion
                    ) extends ApiModel[BatchCodeVersion] {

  /**
   * Compacts the nested entity through copy; the timestamp keeps its original value.
   */
  lazy val compact = this.copy(entity = this.entity.compact)

}
