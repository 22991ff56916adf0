/*
 * Timestamped Model wrapper whose lazy compact copy keeps the timestamp and substitutes
 * entity.compact.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class BatchModel(timestamp: Long, entity: Model) extends ApiModel[BatchModel] {
  lazy val compact = this.copy( entity = this.entity.compact)
}
