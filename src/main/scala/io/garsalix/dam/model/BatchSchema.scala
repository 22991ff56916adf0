/*
 * Pairs a Schema entity with a Long timestamp.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class BatchSchema(
    timestamp: Long
,   entity: io.garsalix.dam.model.Schema
) extends ApiModel[BatchSchema]{

  /**
   * Built once when first read; the timestamp carries over.
   */
  lazy val compact : BatchSchema = this.copy(entity = entity.compact)
}
