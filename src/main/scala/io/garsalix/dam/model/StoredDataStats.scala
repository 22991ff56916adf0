/*
 * Wraps DataStats with a guid and timestamp; compact is itself.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class StoredDataStats(
 guid: String
 , timestamp: Long
 , entity: DataStats
  )  extends ApiModel[StoredDataStats]
{
  override lazy val compact = this
}
