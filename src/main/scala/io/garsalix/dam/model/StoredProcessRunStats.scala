/*
 * Pairs a ProcessRunStats with a guid string and Long timestamp; compact returns the same
 * instance.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel
case class StoredProcessRunStats(guid: String, timestamp: Long, entity: ProcessRunStats) extends ApiModel[StoredProcessRunStats] {
  override lazy val compact = this
}
