/*
 * Pairs a timestamp with a LineageRun; compact is built once, on first use, replacing only the
 * entity with entity.compact.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class BatchLineageRun(timestamp: Long, entity: LineageRun) extends ApiModel[BatchLineageRun] {
  lazy val compact = this.copy( entity = this.entity.compact)
}
