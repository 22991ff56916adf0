/*
 * Pairs a SchemaFieldTag entity with a Long timestamp.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class BatchSchemaFieldTag(
    timestamp: Long
,   entity: io.garsalix.dam.model.SchemaFieldTag
) extends ApiModel[BatchSchemaFieldTag]{

  /**
   * Computed once on first access; only the entity is replaced.
   */
  lazy val compact : BatchSchemaFieldTag = this.copy(entity = entity.compact)
}
