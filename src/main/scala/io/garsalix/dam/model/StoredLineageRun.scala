/*
 * Wraps a LineageRun with guid and timestamp; compact yields itself.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class StoredLineageRun(
 guid: String
 , timestamp: Long
 , entity: LineageRun
  )  extends ApiModel[StoredLineageRun]
{
  override lazy val compact = this
}
