/*
 * Timestamps a ModelMetrics entity; compact is evaluated once, copying with entity.compact in
 * place of entity.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class BatchModelMetrics(timestamp: Long, entity: ModelMetrics) extends ApiModel[BatchModelMetrics] {
  lazy val compact = this.copy( entity = this.entity.compact)
}
