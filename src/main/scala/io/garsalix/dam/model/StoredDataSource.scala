/*
 * Wraps a DataSource with guid and timestamp; compact is this same instance.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class StoredDataSource(
 guid: String
 , timestamp: Long
 , entity: DataSource
  )  extends ApiModel[StoredDataSource]
{
  override lazy val compact = this
}
