/*
 * Wraps a ModelTraining with a timestamp; compact lazily copies it with entity.compact, timestamp
 * unchanged.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class BatchModelTraining(timestamp: Long, entity: ModelTraining) extends ApiModel[BatchModelTraining] {
  lazy val compact = this.copy( entity = this.entity.compact)
}
