/*
 * Pairs a Project entity with a Long timestamp.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class BatchProject(
    timestamp: Long
,   entity: io.garsalix.dam.model.Project
) extends ApiModel[BatchProject]{

  /**
   * Built once when first read; the timestamp carries over.
   */
  lazy val compact : BatchProject = this.copy(entity = entity.compact)
}
