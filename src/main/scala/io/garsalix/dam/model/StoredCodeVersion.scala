/*
 * Wraps a CodeVersion with a guid and timestamp; compact returns itself unchanged.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class StoredCodeVersion(
 guid: String
 , timestamp: Long
 , entity: CodeVersion
  )  extends ApiModel[StoredCodeVersion]
{
  override lazy val compact = this
}
